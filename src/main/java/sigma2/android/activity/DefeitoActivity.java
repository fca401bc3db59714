/*
 * Lists defect records fetched page by page from the server and, when an item is tapped, returns
 * its code and description to the caller as an OK result and closes. Each search call asks for the
 * code and description columns sorted ascending, 10 rows per page. The first non-empty page
 * creates the adapter and later pages are appended to it. Editing and deleting do nothing on this
 * screen.
 */
package sigma2.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.adapter.DefeitoAdapter;
import sigma2.android.model.Defeito;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class DefeitoActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "DEF_CODIGO";
    public static final String KEY_DESC = "DEF_DESCRI";

    private boolean toResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(getString(R.string.defeito));
    }

    @Override
    void selectLoadData(String newText) {
        super.changeStatusFilter();

        // The fields are joined into "DEF_CODIGO,DEF_DESCRI". The empty string is the filter,
        // followed by the sort order, the page size and the current page number.
        RetrofitClient.connect().getDefeitos(KEY_CODIGO + "," + KEY_DESC, newText, "", "ASC", 10, page)
                .enqueue(new CustomCallbackHandler<SigmaResponse<List<Defeito>>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Defeito>> response) {
                        changeStatusFilter();

                        if (response != null){
                            // Only an empty first page shows the "no data" toast.
                            if (response.data.size() > 0){
                                // A null adapter marks the first page received. The adapter is
                                // created and attached only once, so further pages append rather
                                // than replace.
                                if (adapter == null) {
                                    adapter = new DefeitoAdapter(response.data, DefeitoActivity.this);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.addAll(response.data);
                                    adapter.notifyDataSetChanged();
                                }
                            }else if (page == 1) {
                                Toast.makeText(DefeitoActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                            }
                            // Runs for any non-null response, empty or not, after the list has
                            // been updated.
                            onDataLoaded();
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {

                    }
                });
    }

    @Override
    void onListItemClick(int position) {
        Defeito defeito = (Defeito) adapter.getItem(position);
        if (defeito != null) {
            Intent intent = new Intent();
            // The result keys are the ones from AberturaDeSSActivity, so the caller reads the pick
            // the same way as from the other picker screens here.
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, defeito.DEF_CODIGO);
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, defeito.DEF_DESCRI);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
