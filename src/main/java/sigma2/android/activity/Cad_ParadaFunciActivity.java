package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.Cad_paradafunc;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Stop reason picker of the unproductive time screen: returns the chosen reason's code and
 * description.
 */
public class Cad_ParadaFunciActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "PARADA_CODIGO", KEY_DESC = "DESCRIC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(getString(R.string.listaMotivosParada));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getCadParadaFunc("PARADA_CODIGO,DESCRIC", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Cad_paradafunc>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Cad_paradafunc>> response) {
                changeStatusFilter();
                onDataLoaded();

                if (response != null) {
                    if (response.data.size() > 0) {
                        if (adapter == null) {
                            adapter = new ArrayAdapter<>(Cad_ParadaFunciActivity.this, R.layout.item_entidade, R.id.txtEntidade, response.data);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(response.data);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (page == 1) {
                        Toast.makeText(Cad_ParadaFunciActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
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
        List lista = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTPARADA");

        if (lista.size() == 0) {
            new AlertDialog.Builder(this).setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> finish())
                    .show();
        }

        changeStatusFilter();
        onDataLoaded();

        if (adapter == null) {
            adapter = new ArrayAdapter<Cad_paradafunc>(this, R.layout.item_entidade, R.id.txtEntidade, lista);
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

        Cad_paradafunc item = (Cad_paradafunc) adapter.getItem(position);

        Intent data = new Intent();
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, String.valueOf(item.PARADA_CODIGO));
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, item.DESCRIC);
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
