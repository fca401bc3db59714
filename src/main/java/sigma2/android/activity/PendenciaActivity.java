/*
 * Lists pendencies from the server, ten per page, through the shared list base, and returns the
 * tapped one's code and description when started for a result. It keeps the base's offline
 * handling, so without a connection it only says the list is online-only and closes.
 */
package sigma2.android.activity;

import android.os.Bundle;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.Pendencia;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Pendency picker of the finish-service dialog: returns the chosen pendency's code and
 * description (listed online only).
 */
public class PendenciaActivity extends ListEntityActivity {

    /**
     * Names of the server fields this picker reads and returns.
     */
    public static final String KEY_CODIGO = "PEND_CODIG", KEY_DESC = "PEND_DESCR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(getString(R.string.pendencias));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getPendencias("PEND_CODIG,PEND_DESCR", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Pendencia>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Pendencia>> response) {
                // With true, an empty first page outside a search closes the picker after the
                // notice.
                mostraPagina(response, true);
                return null;
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    @Override
    void onListItemClick(int position) {
        // Opened without a caller waiting for a result, a tap does nothing.
        if (getCallingActivity() == null)
            return;

        Pendencia item = (Pendencia) adapter.getItem(position);
        devolveEscolha(item.PEND_CODIG, item.PEND_DESCR);
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
