package sigma2.android.activity;

import android.os.Bundle;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.Cad_paradafunc;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Stop reason picker of the unproductive time screen: returns the chosen reason's code and
 * description.
 */
public class Cad_ParadaFunciActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "PARADA_CODIGO", KEY_DESC = "DESCRIC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(getString(R.string.listaMotivosParada));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getCadParadaFunc("PARADA_CODIGO,DESCRIC", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Cad_paradafunc>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Cad_paradafunc>> response) {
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
        carregaListaOffline("OFFLINE_LISTPARADA");
    }

    @Override
    void onListItemClick(int position) {
        if (getCallingActivity() == null)
            return;

        Cad_paradafunc item = (Cad_paradafunc) adapter.getItem(position);
        devolveEscolha(String.valueOf(item.PARADA_CODIGO), item.DESCRIC);
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
