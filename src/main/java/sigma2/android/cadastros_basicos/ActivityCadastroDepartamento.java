package sigma2.android.cadastros_basicos;

import android.os.Bundle;

import retrofit2.Call;
import sigma2.android.model.Departamento;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Registry form for departments (DEP_CODIGO): creates one, or edits the "model" row.
 */
public class ActivityCadastroDepartamento extends CadastroBasicoActivity {

    /** Set by ActivityCadastrosBasicosIndex before it opens the registry host. */
    public static boolean criaOuModifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monta("DEP_CODIGO");
        Departamento departamento = (Departamento) model;
        if (departamento != null) {
            preenche(departamento.DEP_CODIGO, departamento.DEP_DESCRI);
        }
    }

    @Override
    Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao) {
        return editando
                ? RetrofitClient.connect().updateDepartamento(codigo, descricao)
                : RetrofitClient.connect().createDepartamento(codigo, descricao);
    }
}
