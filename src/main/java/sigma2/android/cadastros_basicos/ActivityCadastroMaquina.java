/*
 * Machine registry screen on the shared form. onCreate adds four parent pickers and fills them
 * from an edited row, and salvar sends createMaquina or updateMaquina with the typed code, the
 * description and the picked parent codes.
 */
package sigma2.android.cadastros_basicos;

import android.os.Bundle;

import retrofit2.Call;
import sigma2.android.model.Maquina;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Registry form for machines (MAQ_CODIGO): creates one, or edits the "model" row.
 */
public class ActivityCadastroMaquina extends CadastroBasicoActivity {

    /** Set by ActivityCadastrosBasicosIndex before it opens the registry host. */
    public static boolean criaOuModifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run first: it finds the views that monta and preenche write to,
        // and it sets model and editando.
        super.onCreate(savedInstanceState);
        monta("MAQ_CODIGO", "CEL_CODIGO", "PROC_CODIG", "SET_CODIGO", "DEP_CODIGO");
        Maquina maquina = (Maquina) model;
        if (maquina != null) {
            // The parent codes go in the same order as the columns given to monta, so field 0 gets
            // CEL_CODIGO and field 3 gets DEP_CODIGO.
            preenche(maquina.MAQ_CODIGO, maquina.MAQ_DESCRI, maquina.CEL_CODIGO, maquina.PROC_CODIG, maquina.SET_CODIGO, maquina.DEP_CODIGO);
        }
    }

    @Override
    Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao) {
        // Any parent left unpicked comes back from pai as null.
        return editando
                ? RetrofitClient.connect().updateMaquina(codigo, descricao,
                        pai("CEL_CODIGO"), pai("PROC_CODIG"), pai("SET_CODIGO"), pai("DEP_CODIGO"))
                : RetrofitClient.connect().createMaquina(codigo, descricao,
                        pai("CEL_CODIGO"), pai("PROC_CODIG"), pai("SET_CODIGO"), pai("DEP_CODIGO"));
    }
}
