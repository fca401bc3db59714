/*
 * Lists priorities ten per page from the server and returns the tapped one's code and description
 * when started for a result. Unlike pickers that keep the base's offline handling, without a
 * connection it shows the priority list cached under "OFFLINE_LISTPRIORIDADES", which the base
 * filters by the search text.
 */
package sigma2.android.activity;

import android.os.Bundle;

import java.util.List;

import sigma2.android.SigmaApplication;
import sigma2.android.model.Prioridade;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Priority picker (the forms' PRIORIDADE field): returns the chosen priority's code and description.
 */
public class PrioridadeActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "PRI_CODIGO", KEY_DESC = "PRI_DESCRI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The label comes from SigmaApplication's entity labels, not from a string resource.
        setLabel(SigmaApplication.getEntityLabel("PRIORIDADE"));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getPrioridades("PRI_CODIGO,PRI_DESCRI", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Prioridade>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Prioridade>> response) {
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
        // An empty cached list asks the user to sync first and closes the picker on OK.
        carregaListaOffline("OFFLINE_LISTPRIORIDADES");
    }

    @Override
    void onListItemClick(int position) {
        // Opened without a caller waiting for a result, a tap does nothing.
        if (getCallingActivity() == null)
            return;

        Prioridade item = (Prioridade) adapter.getItem(position);
        devolveEscolha(item.PRI_CODIGO, item.PRI_DESCRI);
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
