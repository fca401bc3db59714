/*
 * Lists users page by page, from the server or from the stored offline list, and when started for
 * a result sends the tapped user's full name back to the caller. Update and delete are empty, so
 * rows here can only be chosen.
 */
package sigma2.android.activity;

import android.os.Bundle;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.Usuario;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * User picker for the requester fields (SOLICITANT, OS_SOLICIT), which keep the user's full name:
 * the name is returned as both code and description.
 */
public class UsuarioActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "NOME_COMPLETO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no entity key for users, so the title comes from a string resource instead of
        // getEntityLabel.
        setLabel(getString(R.string.listaUsuarios));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        // Only NOME_COMPLETO is requested, matching the single value returned on a tap.
        RetrofitClient.connect().getUsuarios("NOME_COMPLETO", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Usuario>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Usuario>> response) {
                mostraPagina(response, true);
                return null;
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    @Override
    void loadDataOffline() {
        carregaListaOffline("OFFLINE_LISTUSUARIO");
    }

    @Override
    void onListItemClick(int position) {
        // Without a caller the tap has nobody to answer, so it is ignored.
        if (getCallingActivity() == null)
            return;

        Usuario item = (Usuario) adapter.getItem(position);
        devolveEscolha(item.NOME_COMPLETO, item.NOME_COMPLETO);
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
