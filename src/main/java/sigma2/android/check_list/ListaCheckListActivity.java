/*
 * Shows the server's pending checklists in a ListView and hands the tapped Checklist to the
 * details screen. onCreate wires the views and the tap handler, and onResume calls
 * carregaCheckLists. That method shows the progress bar and enqueues the Retrofit request. Its
 * callback either reports the failure or installs a fresh adapter, and onRequestDone hides the
 * bar. The toolbar's up arrow acts like Back.
 */
package sigma2.android.check_list;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.Checklist;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Lists the pending checklists (/api/checklist/pendentes); a tap opens DetalhesCheckListActivity.
 * The list is reloaded on every resume, so a concluded checklist leaves it.
 */
public class ListaCheckListActivity extends AppCompatActivity {

    private ListView listView;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_check_list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loading = (ProgressBar) findViewById(R.id.loadingCheckList);
        listView = (ListView) findViewById(R.id.listCheckList);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, DetalhesCheckListActivity.class);
            // The Checklist travels as a Serializable extra under the key "model", which is the
            // key the details screen has to read.
            intent.putExtra("model", (Checklist) parent.getItemAtPosition(position));
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a new request, but the old adapter stays on screen until the new
        // response replaces it.
        carregaCheckLists();
    }

    private void carregaCheckLists() {
        loading.setVisibility(View.VISIBLE);
        RetrofitClient.connect().getChecklist().enqueue(new CustomCallbackHandler<SigmaResponse<List<Checklist>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Checklist>> response) {
                // A null body counts as a communication failure, and the list keeps whatever it
                // showed before.
                if (response == null) {
                    RetrofitClient.showCommunicationErrorMessage(context);
                    return null;
                }
                // On a server-side error the description is shown, and the error text is returned
                // to CustomCallbackHandler instead of null.
                if (!response.isSuccess()) {
                    RetrofitClient.showServerError(context, response.getErrorDescription());
                    return response.error;
                }
                // A new adapter per load replaces the whole list, and simple_list_item_1 shows
                // each Checklist through toString, e.g. "code - description".
                listView.setAdapter(new ArrayAdapter<>(ListaCheckListActivity.this, android.R.layout.simple_list_item_1, response.data));
                // The empty view is attached only after data arrives; with an empty list,
                // txtSemCheckList shows in place of the list.
                listView.setEmptyView(findViewById(R.id.txtSemCheckList));
                return null;
            }

            @Override
            protected void onRequestDone() {
                // This undoes the VISIBLE set at the start of carregaCheckLists.
                loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate arrives as android.R.id.home; it is handled as Back and
        // consumed by returning true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
