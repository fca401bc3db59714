package sigma2.android.activity;

import android.app.Activity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import sigma2.android.utils.SigmaUtils;

/**
 * The search box and the end-of-list paging shared by the OS, SS and parts lists.
 */
final class BuscaPaginada {

    private BuscaPaginada() {
    }

    /**
     * Scrolling to the end calls proximaPagina while podeCarregar holds and there is a connection;
     * submitting the search box calls buscar with its text, and clearing it after a search calls
     * buscar with "" (the whole list comes back).
     */
    static void liga(Activity tela, ListView lista, SearchView buscaView, BooleanSupplier podeCarregar,
                     Runnable proximaPagina, Consumer<String> buscar) {
        lista.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && podeCarregar.getAsBoolean() && SigmaUtils.verificaConexao(tela)) {
                    proximaPagina.run();
                }
            }
        });

        buscaView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private String busca = "";

            @Override
            public boolean onQueryTextSubmit(String query) {
                busca = query.trim();
                buscar.accept(busca);
                buscaView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.isEmpty() && !busca.isEmpty()) {
                    busca = "";
                    buscar.accept(busca);
                }
                return true;
            }
        });
    }
}
