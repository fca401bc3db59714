package sigma2.android.cadastros_basicos;

import android.os.Bundle;

import retrofit2.Call;
import sigma2.android.model.Setor;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Registry form for sectors (SET_CODIGO): creates one, or edits the "model" row.
 */
public class ActivityCadastroSetor extends CadastroBasicoActivity {

    /** Set by ActivityCadastrosBasicosIndex before it opens the registry host. */
    public static boolean criaOuModifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monta("SET_CODIGO", "DEP_CODIGO");
        Setor setor = (Setor) model;
        if (setor != null) {
            preenche(setor.SET_CODIGO, setor.SET_DESCRI, setor.DEP_CODIGO);
        }
    }

    @Override
    Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao) {
        return editando
                ? RetrofitClient.connect().updateSetor(codigo, descricao, pai("DEP_CODIGO"))
                : RetrofitClient.connect().createSetor(codigo, descricao, pai("DEP_CODIGO"));
    }
}
