/*
 * Shows one asset's checklist items as a two-line list, where each item gets a status picked from
 * legends loaded in onCreate. A row's second line and background come from the legend whose code
 * equals the item's status, or show not inspected when none matches. enviar requires a status on
 * every item and posts CHECK_COD, CHECK_ID, CODIGO_TIPO and the items as one JSON string. Only on
 * success does it store the items and completed status in the preferences and close. The status
 * dialog changes the intent's item list in place, and the adapter reads that same list.
 */
package sigma2.android.check_list;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.Checklist;
import sigma2.android.model.ChecklistDetail;
import sigma2.android.model.Legenda;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Fills in one asset of a checklist: each item gets a status from the legends, the result goes to
 * /api/checklist/retorno, and the asset is marked done in the preferences (items JSON under
 * "CHECK_COD-CODIGO_TIPO", ATIVO_STATUS_COMPLETED under that key + "_STATUS").
 */
public class ItensCLActivity extends AppCompatActivity {

    private Checklist model;
    private ChecklistDetail.Ativo ativo;
    private ArrayList<ChecklistDetail.Item> itens;
    /**
     * This list starts empty and is filled once by carregaLegendas. Until then, every row reads
     * not inspected and the status dialog refuses to open.
     */
    private final ArrayList<Legenda> legendas = new ArrayList<>();

    private ArrayAdapter<ChecklistDetail.Item> adapter;
    private Button btnEnviar;
    private ProgressBar loading;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itens_cl);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // model, ativo and itens must all be in the intent; model and ativo are read right below
        // to build the title.
        model = (Checklist) getIntent().getSerializableExtra("model");
        ativo = (ChecklistDetail.Ativo) getIntent().getSerializableExtra("ativo");
        itens = (ArrayList<ChecklistDetail.Item>) getIntent().getSerializableExtra("itens");

        ((TextView) findViewById(R.id.txtItensCLTitulo)).setText(model.CHECK_COD + " - " + model.CHECK_DESC + "\n" + ativo);

        loading = (ProgressBar) findViewById(R.id.loadingItensCL);
        btnEnviar = (Button) findViewById(R.id.btnEnviarItensCL);
        btnEnviar.setOnClickListener(v -> enviar());

        // ArrayAdapter puts each item's toString into text1, and the override fills text2 and the
        // background from the matching legend.
        adapter = new ArrayAdapter<ChecklistDetail.Item>(this, android.R.layout.simple_list_item_2, android.R.id.text1, itens) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View linha = super.getView(position, convertView, parent);
                // This runs on every bind, so rows follow both status changes and a late legend
                // load.
                Legenda legenda = legendaDe(getItem(position));
                ((TextView) linha.findViewById(android.R.id.text2))
                        .setText(legenda == null ? getString(R.string.item_nao_inspecionado) : legenda.DESCRICAO);
                // A COR value must be a string Color.parseColor accepts, for example #RRGGBB. A
                // legend with no color leaves the row transparent.
                linha.setBackgroundColor(legenda == null || legenda.COR == null ? Color.TRANSPARENT : Color.parseColor(legenda.COR));
                return linha;
            }
        };
        ListView listView = (ListView) findViewById(R.id.listItensCL);
        listView.setAdapter(adapter);
        // The tapped item is taken from the same list the adapter shows, so the position matches.
        listView.setOnItemClickListener((parent, view, position, id) -> escolheStatus(itens.get(position)));

        carregaLegendas();
    }

    /**
     * This is a linear search that returns the first legend whose CODIGO equals the item's status.
     * It returns null while no legends are loaded or when none matches.
     */
    private Legenda legendaDe(ChecklistDetail.Item item) {
        for (Legenda legenda : legendas) {
            if (legenda.CODIGO == item.status) {
                return legenda;
            }
        }
        return null;
    }

    private void carregaLegendas() {
        loading.setVisibility(View.VISIBLE);
        RetrofitClient.connect().getLegendas().enqueue(new CustomCallbackHandler<SigmaResponse<ArrayList<Legenda>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<ArrayList<Legenda>> response) {
                if (response == null) {
                    RetrofitClient.showCommunicationErrorMessage(context);
                    return null;
                }
                if (!response.isSuccess()) {
                    RetrofitClient.showServerError(context, response.getErrorDescription());
                    return response.error;
                }
                // The refresh lets rows whose items arrived with a status show that status's
                // description and color.
                legendas.addAll(response.data);
                adapter.notifyDataSetChanged();
                return null;
            }

            @Override
            protected void onRequestDone() {
                loading.setVisibility(View.GONE);
            }
        });
    }

    /** Offers the legends for one item; the chosen legend's code becomes the item's status. */
    private void escolheStatus(ChecklistDetail.Item item) {
        // Without legends there is nothing to offer, so the tap only shows a short message.
        if (legendas.isEmpty()) {
            Toast.makeText(this, R.string.legendas_nao_carregadas, Toast.LENGTH_SHORT).show();
            return;
        }
        // The option order matches legendas, so which indexes straight into it.
        String[] opcoes = new String[legendas.size()];
        for (int i = 0; i < opcoes.length; i++) {
            opcoes[i] = legendas.get(i).DESCRICAO;
        }
        new AlertDialog.Builder(this)
                .setTitle(item.toString())
                .setItems(opcoes, (dialog, which) -> {
                    // This changes the shared item object only; nothing is sent until enviar.
                    item.status = legendas.get(which).CODIGO;
                    adapter.notifyDataSetChanged();
                })
                .show();
    }

    private void enviar() {
        for (ChecklistDetail.Item item : itens) {
            // One item still at ITEM_STATUS_UNKNOWN blocks the whole send.
            if (item.status == ChecklistDetail.ITEM_STATUS_UNKNOWN) {
                Toast.makeText(this, R.string.itens_cl_sem_status, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // LinkedHashMap keeps this key order in the JSON. Gson writes each item with its status.
        Map<String, Object> retorno = new LinkedHashMap<>();
        retorno.put("CHECK_COD", model.CHECK_COD);
        retorno.put("CHECK_ID", model.CHECK_ID);
        retorno.put("CODIGO_TIPO", ativo.CODIGO_TIPO);
        retorno.put("itens", itens);

        // The button is disabled until onRequestDone, which stops a second tap from posting the
        // same result twice.
        btnEnviar.setEnabled(false);
        loading.setVisibility(View.VISIBLE);
        RetrofitClient.connect().finishCheckListAtivo(new Gson().toJson(retorno)).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
            @Override
            protected String onSuccess(SigmaResponse response) {
                if (response == null) {
                    RetrofitClient.showCommunicationErrorMessage(context);
                    return null;
                }
                if (!response.isSuccess()) {
                    RetrofitClient.showServerError(context, response.getErrorDescription());
                    // On failure nothing is stored and the screen stays open with its statuses, so
                    // the user can send again.
                    return response.error;
                }
                // Read back by DetalhesCheckListActivity (asset done) and OsDetailsActivity (items).
                String chave = (model.CHECK_COD + "-" + ativo.CODIGO_TIPO).replaceAll(" ", "_");
                // For CHECK_COD CL 1 and CODIGO_TIPO M 2, the key is CL_1-M_2, and the status goes
                // under CL_1-M_2_STATUS.
                SigmaApplication.prefs.save(chave, new Gson().toJson(itens));
                SigmaApplication.prefs.save(chave + "_STATUS", ChecklistDetail.ATIVO_STATUS_COMPLETED);
                Toast.makeText(context, R.string.itens_cl_enviados, Toast.LENGTH_LONG).show();
                // The screen closes only after both values are saved.
                finish();
                return null;
            }

            @Override
            protected void onRequestDone() {
                btnEnviar.setEnabled(true);
                loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow enabled in onCreate behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
