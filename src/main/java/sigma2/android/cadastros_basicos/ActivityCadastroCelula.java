/*
 * Registry form for a cell, with process and department as parent fields. onCreate builds the form
 * through monta and, when a model row is present, fills it through preenche in the same order.
 * salvar then sends the code, the description and both parent values to the update endpoint when
 * editando is set, or to the create endpoint otherwise.
 */
package sigma2.android.cadastros_basicos;

import android.os.Bundle;

import retrofit2.Call;
import sigma2.android.model.Celula;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Registry form for cells (CEL_CODIGO): creates one, or edits the "model" row.
 */
public class ActivityCadastroCelula extends CadastroBasicoActivity {

    /** Set by ActivityCadastrosBasicosIndex before it opens the registry host. */
    public static boolean criaOuModifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monta("CEL_CODIGO", "PROC_CODIG", "DEP_CODIGO");
        Celula celula = (Celula) model;
        if (celula != null) {
            // Values follow the order given to monta: code, description, then process and
            // department.
            preenche(celula.CEL_CODIGO, celula.CEL_DESCRICAO, celula.PROC_CODIG, celula.DEP_CODIGO);
        }
    }

    @Override
    Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao) {
        return editando
                ? RetrofitClient.connect().updateCelula(codigo, descricao, pai("PROC_CODIG"), pai("DEP_CODIGO"))
                : RetrofitClient.connect().createCelula(codigo, descricao, pai("PROC_CODIG"), pai("DEP_CODIGO"));
    }
}
