/*
 * Tag registry screen on the shared form, with five parent pickers from machine down to
 * department. salvar sends createTag or updateTag with the code, the description and each picked
 * parent.
 */
package sigma2.android.cadastros_basicos;

import android.os.Bundle;

import retrofit2.Call;
import sigma2.android.model.Tag;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Registry form for tags (TAG_CODIGO): creates one, or edits the "model" row.
 */
public class ActivityCadastroTag extends CadastroBasicoActivity {

    /** Set by ActivityCadastrosBasicosIndex before it opens the registry host. */
    public static boolean criaOuModifica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before monta, which relies on the views and the model that the base
        // onCreate sets up.
        super.onCreate(savedInstanceState);
        monta("TAG_CODIGO", "MAQ_CODIGO", "CEL_CODIGO", "PROC_CODIG", "SET_CODIGO", "DEP_CODIGO");
        Tag tag = (Tag) model;
        if (tag != null) {
            // The parents follow monta's order, so MAQ_CODIGO fills field 0 and DEP_CODIGO fills
            // field 4. A mismatch would put codes under the wrong labels.
            preenche(tag.TAG_CODIGO, tag.TAG_DESCRI, tag.MAQ_CODIGO, tag.CEL_CODIGO, tag.PROC_CODIG, tag.SET_CODIGO, tag.DEP_CODIGO);
        }
    }

    @Override
    Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao) {
        // The parents are read by column name, so this call does not depend on field order.
        // Unpicked parents are sent as null.
        return editando
                ? RetrofitClient.connect().updateTag(codigo, descricao,
                        pai("MAQ_CODIGO"), pai("CEL_CODIGO"), pai("PROC_CODIG"), pai("SET_CODIGO"), pai("DEP_CODIGO"))
                : RetrofitClient.connect().createTag(codigo, descricao,
                        pai("MAQ_CODIGO"), pai("CEL_CODIGO"), pai("PROC_CODIG"), pai("SET_CODIGO"), pai("DEP_CODIGO"));
    }
}
