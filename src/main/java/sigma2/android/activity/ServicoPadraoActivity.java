/*
 * Lists standard services page by page, from the server with the code and description columns or
 * from the stored offline list. When started for a result, it returns the tapped row's code and
 * description to the caller. Update and delete are empty, so rows here can only be chosen.
 */
package sigma2.android.activity;

import android.os.Bundle;

import java.util.List;

import sigma2.android.SigmaApplication;
import sigma2.android.model.ServicoPadrao;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Standard service picker: returns the chosen service's code and description.
 */
public class ServicoPadraoActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "SER_P_CODI", KEY_DESC = "SERV_DESCR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        // The search text and where filter are passed unchanged, together with ascending order,
        // the literal 10 and the current page.
        RetrofitClient.connect().getServicoPadrao("SER_P_CODI,SERV_DESCR", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<ServicoPadrao>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<ServicoPadrao>> response) {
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
        carregaListaOffline("OFFLINE_LISTSERVPADRAO");
    }

    @Override
    void onListItemClick(int position) {
        // Without a calling activity there is nobody to receive the choice, so the tap is ignored.
        if (getCallingActivity() == null)
            return;

        ServicoPadrao item = (ServicoPadrao) adapter.getItem(position);
        devolveEscolha(item.SER_P_CODI, item.SERV_DESCR);
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
