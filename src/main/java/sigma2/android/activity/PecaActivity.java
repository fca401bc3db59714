/*
 * Lists parts for the work order passed as the "model" extra and launches a chosen part with a
 * typed quantity. Online, the list is fetched 20 rows per page and grows whenever BuscaPaginada
 * asks for more. Offline, it is filtered from the parts cached in prefs. A generation counter ties
 * each answer to the list start that asked for it, so a new search typed during a request does not
 * mix rows. A launch is either posted to the server or, without a connection, stored as a
 * temporary part; both paths set the result to OK and leave the screen open.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import retrofit2.Call;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.Os;
import sigma2.android.model.Peca;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.SigmaUtils;

/**
 * Launches parts on a work order ("model" Os): a searchable, paged list of parts; a tap asks the
 * quantity and posts it, or offline queues it for the sync.
 */
public class PecaActivity extends AppCompatActivity {

    /**
     * Page size sent to the server and the threshold for the end of the list: a page shorter than
     * this ends paging.
     */
    private static final int LIMITE = 20;

    private Os os;
    private String busca = "";
    private int page = 1;
    private boolean carregando = false;
    /**
     * Set once a short page, a server error or a failure arrives; together with carregando it is
     * the guard BuscaPaginada checks before asking for the next page.
     */
    private boolean fimDaLista = false;
    /** Counts the list (re)starts; an answer of an earlier one is ignored. */
    private int geracao = 0;

    private ArrayAdapter<Peca> adapter;
    private ProgressBar carregandoView;
    private TextView vazioView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peca);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        os = (Os) getIntent().getSerializableExtra("model");
        ((TextView) findViewById(R.id.pecaOs)).setText("OS: " + os.OS_CODIGO);

        carregandoView = findViewById(R.id.pecaCarregando);
        vazioView = findViewById(R.id.pecaVazio);

        ListView lista = findViewById(R.id.pecaLista);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener((parent, view, position, id) -> perguntaQuantidade(adapter.getItem(position)));
        // Given a condition for loading more, a next-page action that advances page and fetches
        // it, and a search action that stores the text and restarts the list.
        BuscaPaginada.liga(this, lista, findViewById(R.id.pecaBusca), () -> !carregando && !fimDaLista,
                () -> {
                    page++;
                    carregaPagina();
                },
                texto -> {
                    busca = texto;
                    recarregar();
                });

        recarregar();
    }

    private void recarregar() {
        // Raising the generation first makes any request still in flight see a stale number, so
        // its rows and spinner changes are dropped.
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
        // Captured per request so the callbacks can compare it with geracao when the answer
        // arrives.
        final int pedido = geracao;
        carregando = true;
        carregandoView.setVisibility(View.VISIBLE);
        vazioView.setVisibility(View.GONE);

        // Asks only for the four fields that the list rows and the launch use, filtered by the
        // search text, at page and LIMITE.
        RetrofitClient.connect().getPecaOS("PC_CODIGO,PC_DESCRIC,PC_ESTOATU,CUS_UNIT", busca, "", "ASC", LIMITE, page)
                .enqueue(new CustomCallbackHandler<SigmaResponse<List<Peca>>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Peca>> response) {
                        if (pedido != geracao) {
                            return null;
                        }
                        // An error answer also ends paging, so scrolling does not repeat the same
                        // failing request.
                        if (!response.isSuccess() || response.data == null) {
                            fimDaLista = true;
                            RetrofitClient.showServerError(PecaActivity.this, response.getErrorDescription());
                            return null;
                        }
                        adapter.addAll(response.data);
                        // With LIMITE 20, a page of 20 rows may have more after it, and a page of
                        // 7 ends the list. If there are exactly 20 parts, page 2 is still asked,
                        // returns 0 rows and then ends the list.
                        fimDaLista = response.data.size() < LIMITE;
                        return null;
                    }

                    @Override
                    public void onFailure(Call<SigmaResponse<List<Peca>>> call, Throwable t) {
                        // A failed page is not asked again by scrolling.
                        if (pedido == geracao) {
                            fimDaLista = true;
                        }
                        super.onFailure(call, t);
                    }

                    @Override
                    protected void onRequestDone() {
                        // A stale request must not clear carregando or hide the spinner that
                        // belong to the newer request.
                        if (pedido != geracao) {
                            return;
                        }
                        carregando = false;
                        carregandoView.setVisibility(View.GONE);
                        // The empty view appears only after the current request finishes with no
                        // rows.
                        vazioView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * The parts cached by the offline download; the search text matches code or description.
     */
    private void carregaOffline() {
        List<Peca> pecas = SigmaApplication.prefs.getPecas();
        // Matching ignores case on both sides. For example, the search "Bolt" becomes "bolt" and
        // matches the description "HEX BOLT".
        String texto = busca.toLowerCase();
        if (pecas != null) {
            for (Peca peca : pecas) {
                // An empty search keeps every cached part.
                if (texto.isEmpty() || contem(peca.PC_CODIGO, texto) || contem(peca.PC_DESCRIC, texto)) {
                    adapter.add(peca);
                }
            }
        }
        carregandoView.setVisibility(View.GONE);
        vazioView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A null field never matches.
     */
    private static boolean contem(String campo, String texto) {
        return campo != null && campo.toLowerCase().contains(texto);
    }

    private void perguntaQuantidade(final Peca peca) {
        final EditText inputQtd = new EditText(this);
        // Digits with a decimal point are allowed, so "2.5" can be typed.
        inputQtd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inputQtd.setHint(R.string.alertaQts);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(peca.toString())
                .setView(inputQtd)
                .setPositiveButton(R.string.btnGeralConfirmar, null)
                .setNegativeButton(R.string.btnGeralCancelar, null)
                .create();
        dialog.show();
        // Set after show so that an invalid quantity keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String qtd = inputQtd.getText().toString().trim();
            double valor;
            try {
                // Text that does not parse, including an empty box, counts as 0 and is rejected
                // below like any value at or under zero.
                valor = Double.parseDouble(qtd);
            } catch (NumberFormatException e) {
                valor = 0;
            }
            if (valor <= 0) {
                Toast.makeText(this, getString(R.string.pecaQuantidadeInvalida), Toast.LENGTH_LONG).show();
                return;
            }
            dialog.dismiss();
            // The trimmed text, not the parsed number, is sent, so "2.50" goes out as typed.
            lancaPeca(peca, qtd);
        });
    }

    private void lancaPeca(Peca peca, String qtd) {
        if (!SigmaUtils.verificaConexao(this)) {
            // Carries the order and cost centre with the part, since the stored entry is sent
            // later without this screen.
            Peca temporaria = new Peca();
            temporaria.OS_CODIGO = os.OS_CODIGO;
            temporaria.PC_CODIGO = peca.PC_CODIGO;
            temporaria.PC_DESCRIC = peca.PC_DESCRIC;
            temporaria.QTS = qtd;
            temporaria.CC_CODIGO = os.CC_CODIGO;
            SigmaApplication.prefs.savePecaTemporario(temporaria);
            Toast.makeText(this, getString(R.string.pecaSalvaOffline), Toast.LENGTH_LONG).show();
            // The screen stays open so more parts can be launched; the OK result tells the caller
            // that something changed once the user leaves.
            setResult(RESULT_OK);
            return;
        }

        carregandoView.setVisibility(View.VISIBLE);
        RetrofitClient.connect().postPeca(os.OS_CODIGO, peca.PC_CODIGO, qtd, os.CC_CODIGO, null, SigmaApplication.usuarioCorrente)
                .enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse response) {
                        // A failed launch shows the server's message and leaves the result as it
                        // was.
                        if (response.isSuccess()) {
                            Toast.makeText(PecaActivity.this, getString(R.string.pecaLancada, peca.PC_CODIGO), Toast.LENGTH_LONG).show();
                            setResult(RESULT_OK);
                        } else {
                            RetrofitClient.showServerError(PecaActivity.this, response.getErrorDescription());
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                        carregandoView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
