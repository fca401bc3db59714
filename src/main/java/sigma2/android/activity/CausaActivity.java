/*
 * Shows a paged, searchable list of causes fetched from the server and returns the tapped one to
 * the calling screen. selectLoadData requests one page of code/description rows matching the
 * search text. It creates the CausaAdapter on the first non-empty page, appends later pages to it,
 * and then signals ListEntityActivity through onDataLoaded. A tap puts the code and description
 * into the result Intent under AberturaDeSSActivity's keys and closes the screen; delete and
 * update do nothing here.
 */
package sigma2.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.adapter.CausaAdapter;
import sigma2.android.model.Causa;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class CausaActivity extends ListEntityActivity {

    public static final String
            KEY_CODIGO = "CAU_CODIGO",
            KEY_DESC = "CAU_DESCRI";
    private boolean toResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(getString(R.string.causa));
    }

    @Override
    void selectLoadData(String text) {

        super.changeStatusFilter();
        // Asks only for the two columns the list shows, sorted ascending, ten rows per page at the
        // superclass's current page number.
        RetrofitClient.connect().getCausas("CAU_CODIGO,CAU_DESCRI", text, "", "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Causa>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Causa>> response) {
                CausaActivity.this.changeStatusFilter();

                if(response != null){
                    // An empty page after the first just means the list is complete, so the
                    // no-data message appears only when page 1 comes back empty.
                    if (response.data.size() > 0) {
                        if (adapter == null) {
                            adapter = new CausaAdapter(response.data,CausaActivity.this);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(response.data);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (page == 1) {
                        Toast.makeText(CausaActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                    }
                    // Runs for both full and empty pages, but not when response is null.
                    CausaActivity.this.onDataLoaded();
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
        Causa causa = (Causa) adapter.getItem(position);

        if (causa != null) {
            Intent data = new Intent();
            data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, causa.CAU_CODIGO);
            data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, causa.CAU_DESCRI);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    void onClickDelete(int position) {

    }

    @Override
    void onClickUpdate(int position) {

    }
}
