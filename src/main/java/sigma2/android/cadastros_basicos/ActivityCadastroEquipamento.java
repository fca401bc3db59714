/*
 * Registry form for equipment, with six parent fields from tag up to department. onCreate builds
 * the form through monta and, when a model row is present, fills it through preenche in the same
 * order. salvar then sends the code, the description and every parent value read back by pai to
 * the update endpoint when editando is set, or to the create endpoint otherwise.
 */
package sigma2.android.cadastros_basicos;

import android.os.Bundle;

import retrofit2.Call;
import sigma2.android.model.Equipamento;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Registry form for equipment (EQUI_CODIG): creates one, or edits the "model" row.
 */
public class ActivityCadastroEquipamento extends CadastroBasicoActivity {

    /** Set by ActivityCadastrosBasicosIndex before it opens the registry host. */
    public static boolean criaOuModifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        monta("EQUI_CODIG", "TAG_CODIGO", "MAQ_CODIGO", "CEL_CODIGO", "PROC_CODIG", "SET_CODIGO", "DEP_CODIGO");
        Equipamento equipamento = (Equipamento) model;
        if (equipamento != null) {
            // After code and description, the six parent values follow the same order as the keys
            // given to monta.
            preenche(equipamento.EQUI_CODIG, equipamento.EQUI_DESCR, equipamento.TAG_CODIGO,
                    equipamento.MAQ_CODIGO, equipamento.CEL_CODIGO, equipamento.PROC_CODIG, equipamento.SET_CODIGO, equipamento.DEP_CODIGO);
        }
    }

    @Override
    Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao) {
        // Both endpoints take the parents in the order tag, machine, cell, process, sector,
        // department, so swapping any of them would send a value under the wrong key.
        return editando
                ? RetrofitClient.connect().updateEquipamento(codigo, descricao,
                        pai("TAG_CODIGO"), pai("MAQ_CODIGO"), pai("CEL_CODIGO"), pai("PROC_CODIG"), pai("SET_CODIGO"), pai("DEP_CODIGO"))
                : RetrofitClient.connect().createEquipamento(codigo, descricao,
                        pai("TAG_CODIGO"), pai("MAQ_CODIGO"), pai("CEL_CODIGO"), pai("PROC_CODIG"), pai("SET_CODIGO"), pai("DEP_CODIGO"));
    }
}
