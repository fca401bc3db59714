package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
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
        setLabel(getString(R.string.listaUsuarios));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getUsuarios("NOME_COMPLETO", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Usuario>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Usuario>> response) {
                changeStatusFilter();
                onDataLoaded();

                if (response != null) {
                    if (response.data.size() > 0) {
                        if (adapter == null) {
                            adapter = new ArrayAdapter<>(UsuarioActivity.this, R.layout.item_entidade, R.id.txtEntidade, response.data);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(response.data);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (page == 1) {
                        Toast.makeText(UsuarioActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                        if (!isOnSearch) {
                            finish();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    @Override
    void loadDataOffline() {
        List lista = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTUSUARIO");

        if (lista.size() == 0) {
            new AlertDialog.Builder(this).setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> finish())
                    .show();
        }

        changeStatusFilter();
        onDataLoaded();

        if (adapter == null) {
            adapter = new ArrayAdapter<Usuario>(this, R.layout.item_entidade, R.id.txtEntidade, lista);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(lista);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void onListItemClick(int position) {
        if (getCallingActivity() == null)
            return;

        Usuario item = (Usuario) adapter.getItem(position);

        Intent data = new Intent();
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, item.NOME_COMPLETO);
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, item.NOME_COMPLETO);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    void onClickUpdate(int position) {

    }

    @Override
    void onClickDelete(int position) {

    }
}
