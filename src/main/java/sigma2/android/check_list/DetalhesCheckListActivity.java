/*
 * Screen for one checklist received as the "model" extra. It fetches the checklist details, then
 * its items, and shows the assets in a three-column grid. Each asset's completion is read from
 * SigmaApplication.prefs under a key built from CHECK_COD and the asset's type code. Tapping a
 * pending asset opens ItensCLActivity with only the items that apply to that asset. Signatures
 * come back from AssinaturaActivity and are stored as JSON under CHECK_COD. The button to add one
 * appears only once every asset is completed. Concluding requires every asset to be completed.
 * When signatures exist, they are linked on the server first, and local state is cleared after the
 * server accepts the conclusion.
 */
package sigma2.android.check_list;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.activity.AssinaturaActivity;
import sigma2.android.model.Assinatura;
import sigma2.android.model.Checklist;
import sigma2.android.model.ChecklistDetail;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.SigmaUtils;

public class DetalhesCheckListActivity extends AppCompatActivity {
    private Checklist model;

    private TextView titulo, descricao;
    private Button btnAssinatura, btn_concluir, btn_cancela;

    private GridView gridView;
    private GridCheckListAdapter gridCheckListAdapter;
    private ListView listViewAssinaturas;
    /**
     * Static and reassigned by concluir; its onRequestDone dismisses whichever dialog this field
     * holds at that moment.
     */
    public static ProgressDialog progressDialog;

    public static int REQUEST_ASSINATURA = 1289;
    private ChecklistDetail details;
    private static String TAG = "DetalhesCheckListActivity";

    /**
     * In-memory signature list, mirrored to prefs under CHECK_COD by saveAssinaturas each time it
     * changes.
     */
    ArrayList<Assinatura> assinaturas = new ArrayList<Assinatura>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.tabela_check_list);
        Log.i("teste","DetalhesChecklist abriu");

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (super.getIntent().hasExtra("model")) {
            model = (Checklist) getIntent().getSerializableExtra("model");
            Log.d(TAG, "onCreate: model: " + model);
        } else {
            finish();
        }
        listViewAssinaturas = findViewById(R.id.listAssinaturas);

        gridView = findViewById(R.id.gridView1);
        gridView.setNumColumns(3);
        titulo = findViewById(R.id.idLblCheckCodigo);

        titulo.setText(model.CHECK_COD);
        descricao = findViewById(R.id.idlblCheckDescricao);

        descricao.setText(model.CHECK_DESC);

        btnAssinatura = findViewById(R.id.btnAddAssinatura);
        btn_concluir = findViewById(R.id.btnConclui);
        btn_cancela = findViewById(R.id.btnCancela);

        btn_concluir.setOnClickListener((view) -> {
            mensagemVerificarConclusao();
        });

        btn_cancela.setOnClickListener((view) -> finish());

        // The grid gets an adapter only in loadCheckListStatus, which runs only once details is
        // non-null, so a tap here can rely on details having been loaded.
        gridView.setOnItemClickListener((adapterView, view, position, id) -> {
            ChecklistDetail.Ativo ativo = gridCheckListAdapter.getItem(position);
            Log.d(TAG, "onItemClick: " + ativo);

            if (isChecked(ativo)) {
                Toast.makeText(view.getContext(), "Este item já foi finalizado!", Toast.LENGTH_SHORT).show();
            } else {
                Intent it = new Intent(DetalhesCheckListActivity.this, ItensCLActivity.class);
                it.putExtra("ativo", ativo);
                it.putExtra("model", model);
                it.putExtra("itens", getItensAplicaveis(ativo));
                startActivity(it);
            }
        });

        // Starts the loading chain: details first, then the item list, then the grid is filled
        // from the stored statuses.
        getChecklistDetails();

        btnAssinatura.setOnClickListener((view) -> {
            Intent it = new Intent(DetalhesCheckListActivity.this, AssinaturaActivity.class);
            it.putExtra("model", model);
            startActivityForResult(it, REQUEST_ASSINATURA);
        });

        // Signatures saved earlier for this CHECK_COD are restored, so they survive leaving and
        // reopening the screen.
        assinaturas = loadAssinaturas();
        updateAssinaturas();
    }

    /**
     * Works on a copy of details.itens, so the shared list stays whole for other assets. Iterating
     * the original while removing from the copy avoids a concurrent modification. With items A, B
     * and C, and B's ITEM_CODIG listed in nao_aplica, the result is A and C. A null or empty
     * nao_aplica returns the full copy.
     */
    private ArrayList<ChecklistDetail.Item> getItensAplicaveis(ChecklistDetail.Ativo ativo) {
        ArrayList<ChecklistDetail.Item> itens = new ArrayList(details.itens);

        // Remove os itens que não se aplicam
        if (ativo.nao_aplica != null && ativo.nao_aplica.size() != 0) {
            for (ChecklistDetail.Item item : details.itens) {
                if (ativo.nao_aplica.contains(item.ITEM_CODIG)) {
                    itens.remove(item);
                }
            }
        }

        return itens;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads every asset's stored status each time the screen returns to the foreground, so
        // the grid and the signature button reflect the current prefs.
        loadCheckListStatus();
        showAddAssinatura();
    }

    /**
     * Does nothing until details has arrived. The button shows only if no asset is pending, so an
     * empty asset list also shows it.
     */
    private void showAddAssinatura() {
        if (this.details != null) {
            boolean assinaturaPermitida = true;
            for (ChecklistDetail.Ativo ativo : this.details.ativos) {
                if (!isChecked(ativo)) {
                    assinaturaPermitida = false;
                    break;
                }
            }
            if (assinaturaPermitida) {
                btnAssinatura.setVisibility(View.VISIBLE);
            } else {
                btnAssinatura.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns silently while details is not loaded. Shows a toast and stops at the first pending
     * asset. Otherwise it asks for confirmation, and "yes" takes the signature path or the direct
     * path.
     */
    public void mensagemVerificarConclusao() {
        Log.i("teste","mensagemVerificarConclusao");
        if (this.details == null) {
            return;
        }

        for (ChecklistDetail.Ativo ativo : this.details.ativos) {
            if (!isChecked(ativo)) {
                Toast.makeText(this, "Finalize todos os itens para concluir!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //button definitions
        String btnPOP_OK = getResources().getString(R.string.btnGeralConfirmar);

        String msgtelaTabelaCheckConcluir =
                getResources().getString(R.string.msgtelaTabelaCheckConcluirReprogamar);

        String btnGeralSim = getResources().getString(R.string.btnGeralSim);
        String btnGeralNao = getResources().getString(R.string.btnGeralNao);

        builder.setTitle(btnPOP_OK);
        builder.setMessage(msgtelaTabelaCheckConcluir);
        builder.setNegativeButton(btnGeralNao, null);
        builder.setPositiveButton(btnGeralSim, (dialogInterface, i) -> {
            // With signatures, vincularConcluir links them first and calls concluir only after the
            // server accepts the link.
            if (assinaturas.size() > 0) {
                vincularConcluir();
            } else {
                concluir();
            }
        });

        AlertDialog alerta = builder.create();
        alerta.show();
    }

    /**
     * On success this stores details and chains the item request, so loadCheckListStatus always
     * runs after both have arrived. A failed or empty response shows the server error, and nothing
     * further loads.
     */
    private void getChecklistDetails() {
        RetrofitClient.connect().getChecklistDetails(model.CHECK_COD)
                .enqueue(new CustomCallbackHandler<SigmaResponse<ChecklistDetail>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<ChecklistDetail> response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        details = response.data;
                        Log.i("teste", "checklist details: " + String.valueOf(response.data));
                        getCheckListItens();
                    } else {
                        RetrofitClient.showServerError(context, "Resposta do servidor: " + response.getErrorDescription());
                    }
                } else {
                    RetrofitClient.showServerError(context, "Servidor não respondeu a solicitação.");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
            }
        });
    }

    /**
     * The received items replace details.itens as a new ArrayList, and the grid is then rebuilt. A
     * null response or null data leaves everything as it was.
     */
    private void getCheckListItens() {
        RetrofitClient.connect().getCheckListItems(model.CHECK_COD)
                .enqueue(new CustomCallbackHandler<SigmaResponse<List<ChecklistDetail.Item>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<ChecklistDetail.Item>> response) {
                if (response != null && response.data != null) {
                    details.itens = new ArrayList<>(response.data);
                    Log.i("teste", "details.itens = " + details.itens);
                    loadCheckListStatus();
                }

                return null;
            }

            @Override
            protected void onRequestDone() {
            }
        }); // FIM GET CHECKLIST ITENS
    }

    // Carrega o status do checklist, pendende ou finalizado
    private void loadCheckListStatus() {
        // details is still null when onResume runs before the first server response.
        if (this.details == null) {
            return;
        }

        for (ChecklistDetail.Ativo ativo : this.details.ativos) {
            // The computed flag is stored on each asset so the grid adapter can render pending and
            // finished assets differently.
            ativo.isChecked = isChecked(ativo);
        }
        // A new adapter is built on every call instead of refreshing the existing one, and the
        // item click listener reads from whichever adapter is current.
        gridCheckListAdapter = new GridCheckListAdapter(this, this.details.ativos);
        gridView.setAdapter(gridCheckListAdapter);
        showAddAssinatura();
    }


    private boolean isChecked(ChecklistDetail.Ativo ativo) {
        // An asset counts as finished only when its stored status string equals
        // ATIVO_STATUS_COMPLETED; any other stored value means pending.
        return SigmaApplication.prefs.load(getAtivoStatusKey(ativo)).equals(ChecklistDetail.ATIVO_STATUS_COMPLETED);
    }

    private String getAtivoStatusKey(ChecklistDetail.Ativo ativo) {
        // For CHECK_COD "CL 01" and CODIGO_TIPO "BOMBA", this yields "CL_01-BOMBA_STATUS".
        return getAtivoKey(ativo) + "_STATUS";
    }

    /**
     * Collects the COD of each signature as a string and sends them with CHECK_COD and CHECK_ID.
     * The dialog is closed in onRequestDone, whatever the outcome; it is kept apart from the
     * field, which concluir replaces with its own dialog.
     */
    private void vincularConcluir() {
        ProgressDialog vinculando = progressDialog = ProgressDialog.show(DetalhesCheckListActivity.this, "", "Vinculando assinaturas...");
        ArrayList<String> ids = new ArrayList<>();
        for (Assinatura assinatura : assinaturas){
            ids.add(String.valueOf(assinatura.COD));
        }
        RetrofitClient.connect().vinculacao(
                model.CHECK_COD,
                model.CHECK_ID,
                ids)
                .enqueue(new CustomCallbackHandler<SigmaResponse>(this) {

            @Override
            protected String onSuccess(SigmaResponse response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        concluir();
                    } else {
                        RetrofitClient.showServerError(context, "Resposta do servidor: " + response.getErrorDescription());
                    }
                } else {
                    RetrofitClient.showServerError(context, "Servidor não respondeu a solicitação.");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                vinculando.dismiss();
            }
        });
    }

    /**
     * Nothing is sent without a connection; an alert is shown instead. On success, stored data is
     * cleared, a toast is shown and the screen closes. On a server error the screen stays open.
     */
    private void concluir() {
        if (SigmaUtils.verificaConexao(getApplicationContext())) {
            progressDialog = ProgressDialog.show(DetalhesCheckListActivity.this,
                    "",
                    getResources().getString(R.string.pgrTelaTabelaCheckAguardeConcluindo) + " " + model.CHECK_COD + " ...");
            RetrofitClient.connect().concluirChecklist(
                    model.CHECK_COD,
                    model.CHECK_ID)
                    .enqueue(new CustomCallbackHandler<SigmaResponse>(this) {

                @Override
                protected String onSuccess(SigmaResponse response) {
                    if (response != null) {
                        if (response.isSuccess()) {
                            String tstTelaTAbelaCheckConcluidoReprogramado =
                                    getResources().getString(R.string.tstTelaTAbelaCheckConcluidoReprogramado);
                            clearChecklistData();
                            Toast.makeText(getApplicationContext(), tstTelaTAbelaCheckConcluidoReprogramado, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            RetrofitClient.showServerError(context, "Resposta do servidor: " + response.getErrorDescription());
                        }
                    } else {
                        RetrofitClient.showServerError(context, "Servidor não respondeu a solicitação.");
                    }
                    return null;
                }

                @Override
                protected void onRequestDone() {
                    // Dismisses the dialog created just above, provided the static field has not
                    // been reassigned since.
                    progressDialog.dismiss();
                }
            });
        } else {
            SigmaUtils.MensagemAlertaErro(this, getResources().getString(R.string.alertaProblemasConexaoInternetTitulo),
                    getResources().getString(R.string.alertaProblemasConexaoInternet));
        }
    }

    /**
     * Sets every asset back to pending, clears each asset's stored value and the signature list,
     * so reopening the checklist starts fresh. It is reached only after details was checked for
     * null.
     */
    private void clearChecklistData() {
        for (ChecklistDetail.Ativo ativo : this.details.ativos) {
            SigmaApplication.prefs.save(getAtivoStatusKey(ativo), ChecklistDetail.ATIVO_STATUS_PENDING);
            SigmaApplication.prefs.save(getAtivoKey(ativo), null);
        }
        SigmaApplication.prefs.save(model.CHECK_COD, null);
    }

    private String getAtivoKey(ChecklistDetail.Ativo ativo) {
        // Spaces are replaced after joining the parts, so "CL 01" and "BOMBA" become
        // "CL_01-BOMBA"; the status key adds "_STATUS" to this.
        return (this.model.CHECK_COD + "-" + ativo.CODIGO_TIPO).replaceAll(" ", "_");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned signature is added, saved and shown. A result without the extra shows a
        // toast, and a null intent is ignored.
        if (requestCode == DetalhesCheckListActivity.REQUEST_ASSINATURA && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("assinatura")) {
                    Assinatura assinatura = (Assinatura) data.getSerializableExtra("assinatura");
                    assinaturas.add(assinatura);
                    saveAssinaturas();
                    updateAssinaturas();
                } else {
                    Toast.makeText(this, "Erro ao capturar id da assinatura", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void saveAssinaturas() {
        // The whole list is serialized each time, overwriting the previous JSON; an empty list is
        // stored as "[]".
        SigmaApplication.prefs.save(model.CHECK_COD, new Gson().toJson(assinaturas));
    }

    /**
     * A null or empty stored value gives an empty list. Arrays.asList is fixed-size, so it is
     * wrapped in an ArrayList because the list is later added to and removed from.
     */
    private ArrayList<Assinatura> loadAssinaturas() {
        String jsonArrayAssinaturas = SigmaApplication.prefs.load(model.CHECK_COD);
        if (jsonArrayAssinaturas != null && !jsonArrayAssinaturas.isEmpty()) {
            Assinatura[] array = new Gson().fromJson(jsonArrayAssinaturas, Assinatura[].class);
            return new ArrayList<>(Arrays.asList(array));
        }
        return new ArrayList<Assinatura>();
    }

    /**
     * The label shows only when at least one signature exists. A new adapter is set so the rows
     * are rebuilt from the current list.
     */
    private void updateAssinaturas() {
        if (assinaturas.size() > 0) {
            findViewById(R.id.labelAssinaturas).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.labelAssinaturas).setVisibility(View.GONE);
        }
        listViewAssinaturas.setAdapter(new AssinaturasAdapter());
    }

    /**
     * An inner class that reads the activity's assinaturas list directly, so it always reflects
     * the current list.
     */
    public class AssinaturasAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return assinaturas.size();
        }

        @Override
        public Assinatura getItem(int i) {
            return assinaturas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so no state
            // carries over between rows.
            view = getLayoutInflater().inflate(R.layout.activity_assintatura_list_item, viewGroup, false);
            ((TextView) view.findViewById(R.id.nome)).setText(assinaturas.get(position).getNOME());
            view.findViewById(R.id.funcao).setVisibility(View.GONE);
            view.findViewById(R.id.email).setVisibility(View.GONE);

            view.findViewById(R.id.btnExcluir).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnExcluir).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is the index captured when the row was bound. Rebuilding the
                    // adapter right after rebinds the remaining rows, so their delete buttons
                    // point to the right entries again.
                    assinaturas.remove(position);
                    saveAssinaturas();
                    updateAssinaturas();
                }
            });
            return view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
