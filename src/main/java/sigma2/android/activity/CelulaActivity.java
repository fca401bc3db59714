/*
 * Lists cells from the server, optionally narrowed to one process, or from a locally stored
 * offline copy. A tap returns the chosen cell to the caller, and the row actions open the edit
 * form or delete the cell on the server. onCreate builds the where filter from the PROC_CODIG
 * extra, and selectLoadData fetches pages of twenty rows with that filter. Online and offline
 * loads share one adapter rule: create it on the first data, append afterwards. When the screen
 * was opened for a result and the first page is empty outside a search, it closes itself because
 * there is nothing to pick.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.CelulaAdapter;
import sigma2.android.cadastros_basicos.ActivityCadastroCelula;
import sigma2.android.model.Celula;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class CelulaActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "CEL_CODIGO", KEY_DESC = "CEL_DESCRICAO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Example: a PROC_CODIG extra of "12" gives where "PROC_CODIG:12"; without the extra the
        // filter is empty. It is set before super.onCreate, so any loading the superclass starts
        // there already sees it.
        if (getIntent() != null && getIntent().hasExtra("PROC_CODIG")) {
            where = "PROC_CODIG:" + getIntent().getStringExtra("PROC_CODIG");
        } else
            where = "";

        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }


    @Override
    void selectLoadData(String text) {

        super.changeStatusFilter();
        // PROC_CODIG is requested along with the list columns, and the page size here is twenty.
        RetrofitClient.connect().getCelulas("CEL_CODIGO,CEL_DESCRICAO,PROC_CODIG", text, where, "ASC", 20, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Celula>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Celula>> response) {
                CelulaActivity.this.changeStatusFilter();
                // Unlike the other list screens, onDataLoaded is signalled before the null check,
                // so it runs even when response is null.
                CelulaActivity.this.onDataLoaded();

                if (response != null) {
                    if (response.data.size() > 0) {
                        if (adapter == null) {
                            adapter = new CelulaAdapter(response.data, CelulaActivity.this);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(response.data);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        if (page == 1) {
                            Toast.makeText(CelulaActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();

                            // During a search an empty first page keeps the screen open so the
                            // user can change the text; a screen started with plain startActivity
                            // also stays open.
                            if (!isOnSearch && getCallingActivity() != null) {
                                finish();
                            }
                        }
                    }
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
        // The offline list is read from preferences under the OFFLINE_LISTCELULA key; it is a raw
        // List, so its element type is not checked before reaching the adapter.
        List lista = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTCELULA");

        // An empty list shows a dialog whose OK closes the screen; the method still goes on to
        // bind the empty list below.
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
            adapter = new CelulaAdapter(lista, CelulaActivity.this);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(lista);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void onListItemClick(int position) {
        // getCallingActivity is null when the screen was not started for a result, so a tap has no
        // one to return to and is ignored.
        if (getCallingActivity() == null)
            return;

        Celula celula = (Celula) adapter.getItem(position);

        Intent data = new Intent();
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, celula.CEL_CODIGO);
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, celula.CEL_DESCRICAO);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    void onClickUpdate(int position) {
        // The selected cell is passed to ActivityCadastroCelula as the "model" extra, which needs
        // Celula to be Serializable or Parcelable for putExtra.
        Celula model = (Celula) adapter.getItem(position);

        if (model != null) {
            Intent it = new Intent(this, ActivityCadastroCelula.class);
            it.putExtra("model", model);
            startActivity(it);
        }
    }

    @Override
    void onClickDelete(int position) {
        Celula model = (Celula) adapter.getItem(position);

        if (model != null) {
            // The row leaves the adapter only when the server reports success; otherwise the list
            // stays unchanged and no message is shown here.
            RetrofitClient.connect().deleteCelula(model.CEL_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                @Override
                protected String onSuccess(SigmaResponse response) {
                    if (response != null) {
                        if (response.isSuccess()) {
                            Toast.makeText(CelulaActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();
                            adapter.remove(model);
                            adapter.notifyDataSetChanged();
                        }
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
