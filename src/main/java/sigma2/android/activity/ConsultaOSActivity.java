package sigma2.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.Os;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.PermissoesChecker;
import sigma2.android.utils.SigmaUtils;

/**
 * List of work orders, open or concluded, with search and paging; optional extras "codigo" and
 * "escolhido" filter by an asset, "history" = "true" lists its concluded orders. A tap opens the
 * order; when work is started there, the running order opens.
 */
public class ConsultaOSActivity extends AppCompatActivity {

    private static final int REQUEST_OS_DETAILS = 1;
    private static final int LIMITE = 20;

    private String filtro = "";
    private String busca = "";
    private boolean concluidas = false;
    private int page = 1;
    private boolean carregando = false;
    private boolean fimDaLista = false;
    /** Counts the list (re)starts; an answer of an earlier one is ignored. */
    private int geracao = 0;
    private Os osSelecionada;

    private OsAdapter adapter;
    private ProgressBar carregandoView;
    private TextView vazioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulta_os);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String codigo = getIntent().getStringExtra("codigo");
        String escolhido = getIntent().getStringExtra("escolhido");
        boolean historico = "true".equals(getIntent().getStringExtra("history"));

        if (codigo != null && escolhido != null) {
            filtro = escolhido + ":" + codigo;
        }
        // Employees limited to their own orders see only those, as in the offline download.
        if (PermissoesChecker.temPermissao(this, "trabalharossfuncionario")
                && !PermissoesChecker.temPermissao(this, "vertodasoss")) {
            filtro += (filtro.isEmpty() ? "" : ";") + "FUNCI_CODI:" + SigmaApplication.funcionarioCorrente;
        }
        concluidas = historico;
        setTitle(historico ? R.string.history : R.string.consultaOsTitulo);

        carregandoView = findViewById(R.id.consultaOsCarregando);
        vazioView = findViewById(R.id.consultaOsVazio);

        ListView lista = findViewById(R.id.consultaOsLista);
        adapter = new OsAdapter(this);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener((parent, view, position, id) -> abrirOs(adapter.getItem(position)));
        BuscaPaginada.liga(this, lista, findViewById(R.id.consultaOsBusca), () -> !carregando && !fimDaLista,
                () -> {
                    page++;
                    carregaPagina();
                },
                texto -> {
                    busca = texto;
                    recarregar();
                });

        RadioGroup situacao = findViewById(R.id.consultaOsSituacao);
        situacao.check(concluidas ? R.id.consultaOsConcluidas : R.id.consultaOsAbertas);
        situacao.setOnCheckedChangeListener((group, checkedId) -> {
            concluidas = checkedId == R.id.consultaOsConcluidas;
            recarregar();
        });
        // The history shows concluded orders only; offline there are only the cached open ones.
        if (historico || !SigmaUtils.verificaConexao(this)) {
            situacao.setVisibility(View.GONE);
        }

        recarregar();
    }

    /**
     * Restarts the list at page 1 (online) or shows the cached orders (offline).
     */
    private void recarregar() {
        geracao++;
        adapter.clear();
        page = 1;
        fimDaLista = false;
        if (SigmaUtils.verificaConexao(this)) {
            carregaPagina();
        } else {
            carregaOffline();
        }
    }

    private void carregaPagina() {
        final int pedido = geracao;
        final boolean pedidoConcluidas = concluidas;
        carregando = true;
        carregandoView.setVisibility(View.VISIBLE);
        vazioView.setVisibility(View.GONE);

        Call<SigmaResponse<List<Os>>> call = pedidoConcluidas
                ? RetrofitClient.connect().getOsConcluList(busca, filtro, page, "DESC", LIMITE)
                : RetrofitClient.connect().getOsList(busca, filtro, page, "DESC", LIMITE);
        call.enqueue(new CustomCallbackHandler<SigmaResponse<List<Os>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Os>> response) {
                if (pedido != geracao) {
                    return null;
                }
                if (!response.isSuccess() || response.data == null) {
                    fimDaLista = true;
                    RetrofitClient.showServerError(ConsultaOSActivity.this, response.getErrorDescription());
                    return null;
                }
                for (Os os : response.data) {
                    os.isConclu = pedidoConcluidas;
                }
                adapter.addAll(response.data);
                fimDaLista = response.data.size() < LIMITE;
                return null;
            }

            @Override
            public void onFailure(Call<SigmaResponse<List<Os>>> call, Throwable t) {
                // A failed page is not asked again by scrolling.
                if (pedido == geracao) {
                    fimDaLista = true;
                }
                super.onFailure(call, t);
            }

            @Override
            protected void onRequestDone() {
                if (pedido != geracao) {
                    return;
                }
                carregando = false;
                carregandoView.setVisibility(View.GONE);
                vazioView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Orders opened offline (not yet sent) first, then the orders cached by the offline download;
     * the search text matches code or description.
     */
    private void carregaOffline() {
        List<Os> cache = new ArrayList<>(SigmaApplication.prefs.getOsOfflineNew());
        cache.addAll(SigmaApplication.prefs.getOsOffline());
        String texto = busca.toLowerCase();
        for (Os os : cache) {
            if (texto.isEmpty() || contem(os.OS_CODIGO, texto) || contem(os.OS_DESCRIC, texto)) {
                adapter.add(os);
            }
        }
        carregandoView.setVisibility(View.GONE);
        vazioView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private static boolean contem(String campo, String texto) {
        return campo != null && campo.toLowerCase().contains(texto);
    }

    private void abrirOs(Os os) {
        osSelecionada = os;
        Intent intent = new Intent(this, OsDetailsActivity.class);
        intent.putExtra("model", os);
        startActivityForResult(intent, REQUEST_OS_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_OS_DETAILS) {
            return;
        }
        if (resultCode == RESULT_OK && osSelecionada != null) {
            // Work was started on the order: the running order's screen takes over.
            Intent intent = new Intent(this, OSIniciadaActivity.class);
            intent.putExtra(OSIniciadaActivity.OS_CODIGO_PARAM, osSelecionada.OS_CODIGO);
            startActivity(intent);
            finish();
        } else {
            // The order may have been concluded or changed there.
            recarregar();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** One row per order: code, description, and emission date with the asset. */
    private static class OsAdapter extends ArrayAdapter<Os> {

        OsAdapter(Context context) {
            super(context, R.layout.item_consulta_os);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_consulta_os, parent, false);
            }
            Os os = getItem(position);
            ((TextView) convertView.findViewById(R.id.itemConsultaOsCodigo)).setText("OS " + os.OS_CODIGO);
            ((TextView) convertView.findViewById(R.id.itemConsultaOsDescricao)).setText(os.OS_DESCRIC != null ? os.OS_DESCRIC : "");
            String info = "";
            if (os.OS_DATAEMI != null) {
                info += os.OS_DATAEMI;
            }
            String ativo = os.EQUI_CODIG != null ? os.EQUI_CODIG : os.TAG_CODIGO != null ? os.TAG_CODIGO : os.MAQ_CODIGO;
            if (ativo != null && !ativo.isEmpty()) {
                info += (info.isEmpty() ? "" : " - ") + ativo;
            }
            ((TextView) convertView.findViewById(R.id.itemConsultaOsInfo)).setText(info);
            return convertView;
        }
    }
}
