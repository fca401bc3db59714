/*
 * Lists processes page by page, from the server or from a stored offline list, optionally limited
 * to one sector given in the SET_CODIGO extra. When another activity started this one for a
 * result, a tap returns the row's code and description through devolveEscolha. Otherwise taps are
 * ignored, and the row actions either open the process registry form or delete the process on the
 * server. The where filter is set before the base onCreate runs, and every later query sends it
 * unchanged.
 */
package sigma2.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.SigmaApplication;
import sigma2.android.cadastros_basicos.ActivityCadastroProcesso;
import sigma2.android.model.Processo;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Process picker (filtered by the sector given as "SET_CODIGO"); in the registry tabs its rows
 * are edited and deleted.
 */
public class ProcessoActivity extends ListEntityActivity {

    /**
     * Column names used as keys; KEY_CODIGO also picks the screen label in onCreate.
     */
    public static final String KEY_CODIGO = "PROC_CODIG", KEY_DESC = "PROC_DESCR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The filter is written as column:value, so an extra of 12 gives "SET_CODIGO:12"; without
        // the extra, where is left as it is.
        if (getIntent() != null && getIntent().hasExtra("SET_CODIGO")) {
            where = "SET_CODIGO:" + getIntent().getStringExtra("SET_CODIGO");
        }

        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getProcessos("PROC_CODIG,PROC_DESCR,SET_CODIGO", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Processo>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Processo>> response) {
                // The second argument is true only when this screen was started for a result, that
                // is, when it is acting as a picker.
                mostraPagina(response, getCallingActivity() != null);
                return null;
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    @Override
    void loadDataOffline() {
        carregaListaOffline("OFFLINE_LISTPROCESSOS");
    }

    @Override
    void onListItemClick(int position) {
        // When opened for browsing there is no caller to receive a choice, so the tap does
        // nothing.
        if (getCallingActivity() == null)
            return;

        Processo processo = (Processo) adapter.getItem(position);
        devolveEscolha(processo.PROC_CODIG, processo.PROC_DESCR);
    }

    @Override
    void onClickUpdate(int position) {
        Processo model = (Processo) adapter.getItem(position);

        if (model != null) {
            Intent it = new Intent(this, ActivityCadastroProcesso.class);
            it.putExtra("model", model);
            startActivity(it);
        }
    }

    @Override
    void onClickDelete(int position) {
        Processo model = (Processo) adapter.getItem(position);

        if (model != null) {
            RetrofitClient.connect().deleteProcesso(model.PROC_CODIG).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                @Override
                protected String onSuccess(SigmaResponse response) {
                    if (response != null && response.isSuccess()) {
                        Toast.makeText(ProcessoActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();
                        // On success the row is dropped from the adapter in place, without
                        // reloading the page.
                        adapter.remove(model);
                        adapter.notifyDataSetChanged();
                    }
                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }
    }
}
