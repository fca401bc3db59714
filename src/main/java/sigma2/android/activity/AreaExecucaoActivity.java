package sigma2.android.activity;

import android.os.Bundle;

import java.util.List;

import sigma2.android.SigmaApplication;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Executing area picker: returns the chosen area's code and description.
 */
public class AreaExecucaoActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "AREA_CODIG", KEY_DESC = "AREA_DESCR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getAreasExecucao("AREA_CODIG,AREA_DESCR", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<AreaExecucao>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<AreaExecucao>> response) {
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
        carregaListaOffline("OFFLINE_LISTAREA");
    }

    @Override
    void onListItemClick(int position) {
        if (getCallingActivity() == null)
            return;

        AreaExecucao item = (AreaExecucao) adapter.getItem(position);
        devolveEscolha(item.AREA_CODIG, item.AREA_DESCR);
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
