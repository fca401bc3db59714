package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.NetworkUtils;

/**
 * Base of every entity picker: a label, a search box, a progress view and a paged list. Started
 * for a result a row tap picks the entity; inside a registry tab host a long press offers edit and
 * delete.
 */
public abstract class ListEntityActivity extends AppCompatActivity {

    protected ArrayAdapter adapter;
    protected ListView listView;
    protected int page = 1;
    protected String where = "";
    protected String label = "";
    protected boolean isOnSearch = false;

    private TextView labelView;
    private ProgressBar progressView;
    private boolean carregando = false;
    private boolean modoOffline = false;
    private boolean primeiraCargaFeita = false;
    private String busca = "";
    /** Rows shown when the last next page was asked; no growth since then means no more pages. */
    private int contagemPedida = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_entity);

        labelView = findViewById(R.id.listEntityLabel);
        progressView = findViewById(R.id.listEntityProgress);
        listView = findViewById(R.id.listEntityList);

        SearchView buscaView = findViewById(R.id.listEntityBusca);
        buscaView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                buscar(query);
                buscaView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box brings the whole list back.
                if (newText.isEmpty() && !busca.isEmpty()) {
                    buscar("");
                }
                return true;
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Edit and delete belong to the registry tabs, which do not wait for a result.
            if (getCallingActivity() != null) {
                return false;
            }
            mostraAcoes(position);
            return true;
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (modoOffline || adapter == null || totalItemCount == 0
                        || firstVisibleItem + visibleItemCount < totalItemCount) {
                    return;
                }
                if (adapter.getCount() <= contagemPedida) {
                    return;
                }
                contagemPedida = adapter.getCount();
                page++;
                selectLoadData(busca);
            }
        });

        recarregar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (primeiraCargaFeita) {
            recarregar();
        }
        primeiraCargaFeita = true;
    }

    /**
     * Starts the list over at page 1: from the server when online, else from the cached list.
     */
    private void recarregar() {
        page = 1;
        contagemPedida = -1;
        adapter = null;
        listView.setAdapter(null);
        modoOffline = NetworkUtils.getConnectivityStatus(this) == NetworkUtils.TYPE_NOT_CONNECTED;
        if (!modoOffline) {
            selectLoadData(busca);
        } else {
            loadDataOffline();
            if (adapter != null && !busca.isEmpty()) {
                adapter.getFilter().filter(busca);
            }
        }
    }

    private void buscar(String texto) {
        busca = texto.trim();
        isOnSearch = true;
        if (modoOffline && NetworkUtils.getConnectivityStatus(this) == NetworkUtils.TYPE_NOT_CONNECTED) {
            // The cached list is whole: it is filtered on "code - description".
            if (adapter != null) {
                adapter.getFilter().filter(busca);
            }
        } else {
            recarregar();
        }
    }

    private void mostraAcoes(final int position) {
        final Context contexto = contextoDialogo();
        String[] opcoes = {getString(R.string.listaEntidadeEditar), getString(R.string.listaEntidadeExcluir)};
        new AlertDialog.Builder(contexto)
                .setTitle(label)
                .setItems(opcoes, (dialog, which) -> {
                    if (which == 0) {
                        onClickUpdate(position);
                    } else {
                        new AlertDialog.Builder(contexto)
                                .setMessage(R.string.listaEntidadeConfirmaExclusao)
                                .setPositiveButton(R.string.btnGeralSim, (d, w) -> onClickDelete(position))
                                .setNegativeButton(R.string.btnGeralNao, null)
                                .show();
                    }
                })
                .show();
    }

    /** Dialogs of a tab child need the tab host's window. */
    private Context contextoDialogo() {
        return getParent() != null ? getParent() : this;
    }

    public void setLabel(String label) {
        this.label = label;
        labelView.setText(label);
        labelView.setVisibility(label == null || label.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Busy toggle: called when a request starts and again in its callback. */
    public void changeStatusFilter() {
        carregando = !carregando;
        progressView.setVisibility(carregando ? View.VISIBLE : View.GONE);
    }

    public void onDataLoaded() {
        showList();
    }

    public void showList() {
        carregando = false;
        progressView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    /** Asks the server for page {@link #page} of the list matching the search text. */
    abstract void selectLoadData(String text);

    abstract void onListItemClick(int position);

    abstract void onClickUpdate(int position);

    abstract void onClickDelete(int position);

    /**
     * Shows a page the server sent: its rows join the list. An empty first page says there are no
     * records and, outside a search and when fechaSeVazia, closes the picker.
     */
    void mostraPagina(SigmaResponse<? extends List<?>> response, boolean fechaSeVazia) {
        changeStatusFilter();
        onDataLoaded();

        if (response != null) {
            if (response.data.size() > 0) {
                mostraLinhas(response.data);
            } else if (page == 1) {
                Toast.makeText(this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                if (!isOnSearch && fechaSeVazia) {
                    finish();
                }
            }
        }
    }

    /** Offline: shows the list cached under chave; an empty one asks to sync first and closes on OK. */
    void carregaListaOffline(String chave) {
        List<?> lista = SigmaApplication.prefs.getOfflineList(chave);

        if (lista.size() == 0) {
            new AlertDialog.Builder(this).setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> finish())
                    .show();
        }

        changeStatusFilter();
        onDataLoaded();
        mostraLinhas(lista);
    }

    private void mostraLinhas(List<?> linhas) {
        if (adapter == null) {
            adapter = new ArrayAdapter<>(this, R.layout.item_entidade, R.id.txtEntidade, linhas);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(linhas);
            adapter.notifyDataSetChanged();
        }
    }

    /** Returns the picked entity's code and description to the caller and closes. */
    void devolveEscolha(String codigo, String descricao) {
        Intent data = new Intent();
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, codigo);
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, descricao);
        setResult(RESULT_OK, data);
        finish();
    }

    /** Without a connection: entities with no cached list can only be listed online. */
    void loadDataOffline() {
        new AlertDialog.Builder(contextoDialogo())
                .setTitle("Sigma Android")
                .setMessage(R.string.listaEntidadeSomenteOnline)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> finish())
                .show();
        onDataLoaded();
    }
}
