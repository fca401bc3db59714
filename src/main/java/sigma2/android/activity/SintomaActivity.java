/*
 * Lists symptoms page by page, from the server with the code and description columns or from the
 * stored offline list. When started for a result, it returns the tapped row's code and description
 * to the caller. Update and delete are empty, so rows here can only be chosen.
 */
package sigma2.android.activity;

import android.os.Bundle;

import java.util.List;

import sigma2.android.SigmaApplication;
import sigma2.android.model.Sintoma;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Symptom picker: returns the chosen symptom's code and description.
 */
public class SintomaActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "SINT_CODIG", KEY_DESC = "SINT_DESCR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        // Search text and where go to the server unchanged, with ascending order, the literal 10
        // and the current page.
        RetrofitClient.connect().getSintomas("SINT_CODIG,SINT_DESCR", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Sintoma>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Sintoma>> response) {
                mostraPagina(response, true);
                return null;
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    @Override
    void loadDataOffline() {
        carregaListaOffline("OFFLINE_LISTSINTOMA");
    }

    @Override
    void onListItemClick(int position) {
        // With no calling activity nobody receives the choice, so the tap is ignored.
        if (getCallingActivity() == null)
            return;

        Sintoma item = (Sintoma) adapter.getItem(position);
        devolveEscolha(item.SINT_CODIG, item.SINT_DESCR);
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
