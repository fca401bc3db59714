/*
 * Lists sectors page by page, from the server or from a stored offline list, optionally limited to
 * one department given in the DEP_CODIGO extra. Started for a result, a tap returns the row's code
 * and description through devolveEscolha. Otherwise taps are ignored, and the row actions open the
 * sector registry form or delete the sector on the server, removing it from the list on success.
 * The where filter is set before the base onCreate and is reused by every query.
 */
package sigma2.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.SigmaApplication;
import sigma2.android.cadastros_basicos.ActivityCadastroSetor;
import sigma2.android.model.Setor;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Sector picker (filtered by the department given as "DEP_CODIGO"); in the registry tabs its rows
 * are edited and deleted.
 */
public class SetorActivity extends ListEntityActivity {

    /**
     * Column names used as keys; KEY_CODIGO also chooses the screen label.
     */
    public static final String KEY_CODIGO = "SET_CODIGO", KEY_DESC = "SET_DESCRI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The filter is column:value, so a department extra of 3 gives "DEP_CODIGO:3"; without the
        // extra, where is left as it is.
        if (getIntent() != null && getIntent().hasExtra("DEP_CODIGO")) {
            where = "DEP_CODIGO:" + getIntent().getStringExtra("DEP_CODIGO");
        }

        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getSetores("SET_CODIGO,SET_DESCRI,DEP_CODIGO", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Setor>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Setor>> response) {
                // The flag is true only when this screen was started for a result, so the page is
                // shown as a picker only in that case.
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
        carregaListaOffline("OFFLINE_LISTSETOR");
    }

    @Override
    void onListItemClick(int position) {
        // Opened for browsing, no caller waits for a result, so the tap is ignored.
        if (getCallingActivity() == null)
            return;

        Setor setor = (Setor) adapter.getItem(position);
        devolveEscolha(setor.SET_CODIGO, setor.SET_DESCRI);
    }

    @Override
    void onClickUpdate(int position) {
        Setor model = (Setor) adapter.getItem(position);

        if (model != null) {
            Intent it = new Intent(this, ActivityCadastroSetor.class);
            it.putExtra("model", model);
            startActivity(it);
        }
    }

    @Override
    void onClickDelete(int position) {
        Setor model = (Setor) adapter.getItem(position);

        if (model != null) {
            RetrofitClient.connect().deleteSetor(model.SET_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                @Override
                protected String onSuccess(SigmaResponse response) {
                    if (response != null && response.isSuccess()) {
                        Toast.makeText(SetorActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();
                        // The deleted row is removed locally instead of reloading the page.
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
