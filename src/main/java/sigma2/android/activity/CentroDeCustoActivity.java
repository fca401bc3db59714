/*
 * Offers cost centres for selection, loading them page by page from the server or, offline, from a
 * list kept in preferences. selectLoadData fetches ten code/description rows per page matching the
 * search text. It builds the CentroDeCustoAdapter on the first non-empty page, appends the rest,
 * and then calls onDataLoaded; loadDataOffline follows the same adapter rule with the stored list.
 * A tap returns the code and description to the calling screen under AberturaDeSSActivity's keys;
 * edit and delete are left empty.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.CentroDeCustoAdapter;
import sigma2.android.model.CentroDeCusto;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class CentroDeCustoActivity extends ListEntityActivity {

    public static final String
            KEY_CODIGO = "CC_CODIGO",
            KEY_DESC = "CC_DESCRIC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title comes from the application's label for the CC_CODIGO entity rather than from a
        // fixed string resource.
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String text) {

        super.changeStatusFilter();
        RetrofitClient.connect().getCentrosDeCusto("CC_CODIGO, CC_DESCRIC", text, "", "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<CentroDeCusto>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<CentroDeCusto>> response) {
                CentroDeCustoActivity.this.changeStatusFilter();

                if (response != null) {
                    // Only an empty first page means nothing is registered; an empty later page
                    // just ends the paging.
                    if (response.data.size() > 0) {
                        if (adapter == null) {
                            adapter = new CentroDeCustoAdapter(response.data, CentroDeCustoActivity.this);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(response.data);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (page == 1) {
                        Toast.makeText(CentroDeCustoActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                    }
                    CentroDeCustoActivity.this.onDataLoaded();
                }
                return null;
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    @Override
    void loadDataOffline() {
        // Stored under the OFFLINE_LISTCENTRODECUSTOS key. An empty list raises a dialog whose OK
        // closes the screen, yet the empty list is still bound below.
        List lista = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTCENTRODECUSTOS");

        if (lista.size() == 0) {
            new AlertDialog.Builder(this).setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
                        finish(); // go back
                    })
                    .show();
        }

        changeStatusFilter();
        onDataLoaded();

        if (adapter == null) {
            adapter = new CentroDeCustoAdapter(lista, CentroDeCustoActivity.this);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(lista);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void onClickDelete(int position) {

    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onListItemClick(int position) {

        // Without a calling activity there is no result to deliver, so taps are ignored.
        if (getCallingActivity() == null)
            return;

        CentroDeCusto centro = (CentroDeCusto) adapter.getItem(position);

        Intent data = new Intent();
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, centro.CC_CODIGO);
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, centro.CC_DESCRIC);
        setResult(RESULT_OK, data);
        finish();
    }
}
