/*
 * Process registry screen on the shared form, with sector as its only parent picker. salvar sends
 * createProcesso or updateProcesso, depending on editando.
 */
package sigma2.android.cadastros_basicos;

import android.os.Bundle;

import retrofit2.Call;
import sigma2.android.model.Processo;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Registry form for processes (PROC_CODIG): creates one, or edits the "model" row.
 */
public class ActivityCadastroProcesso extends CadastroBasicoActivity {

    /** Set by ActivityCadastrosBasicosIndex before it opens the registry host. */
    public static boolean criaOuModifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before monta, which relies on the views and the model that the base
        // onCreate sets up.
        super.onCreate(savedInstanceState);
        monta("PROC_CODIG", "SET_CODIGO");
        Processo processo = (Processo) model;
        if (processo != null) {
            // SET_CODIGO goes into parent field 0, the only column monta added.
            preenche(processo.PROC_CODIG, processo.PROC_DESCR, processo.SET_CODIGO);
        }
    }

    @Override
    Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao) {
        // pai returns null when no sector was picked.
        return editando
                ? RetrofitClient.connect().updateProcesso(codigo, descricao, pai("SET_CODIGO"))
                : RetrofitClient.connect().createProcesso(codigo, descricao, pai("SET_CODIGO"));
    }
}
