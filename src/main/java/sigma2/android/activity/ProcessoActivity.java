package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.cadastros_basicos.ActivityCadastroProcesso;
import sigma2.android.model.Processo;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Process picker (filtered by the sector given as "SET_CODIGO"); in the registry tabs its rows
 * are edited and deleted.
 */
public class ProcessoActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "PROC_CODIG", KEY_DESC = "PROC_DESCR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().hasExtra("SET_CODIGO")) {
            where = "SET_CODIGO:" + getIntent().getStringExtra("SET_CODIGO");
        }

        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String text) {
        super.changeStatusFilter();
        RetrofitClient.connect().getProcessos("PROC_CODIG,PROC_DESCR,SET_CODIGO", text, where, "ASC", 10, page).enqueue(new CustomCallbackHandler<SigmaResponse<List<Processo>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Processo>> response) {
                changeStatusFilter();
                onDataLoaded();

                if (response != null) {
                    if (response.data.size() > 0) {
                        if (adapter == null) {
                            adapter = new ArrayAdapter<>(ProcessoActivity.this, R.layout.item_entidade, R.id.txtEntidade, response.data);
                            listView.setAdapter(adapter);
                        } else {
                            adapter.addAll(response.data);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (page == 1) {
                        Toast.makeText(ProcessoActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                        if (!isOnSearch && getCallingActivity() != null) {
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
        List lista = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTPROCESSOS");

        if (lista.size() == 0) {
            new AlertDialog.Builder(this).setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> finish())
                    .show();
        }

        changeStatusFilter();
        onDataLoaded();

        if (adapter == null) {
            adapter = new ArrayAdapter<Processo>(this, R.layout.item_entidade, R.id.txtEntidade, lista);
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

        Processo processo = (Processo) adapter.getItem(position);

        Intent data = new Intent();
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, processo.PROC_CODIG);
        data.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, processo.PROC_DESCR);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    void onClickUpdate(int position) {
        Processo model = (Processo) adapter.getItem(position);

        if (model != null) {
            Intent it = new Intent(this, ActivityCadastroProcesso.class);
            it.putExtra("model", model);
            startActivity(it);
        }
    }

    @Override
    void onClickDelete(int position) {
        Processo model = (Processo) adapter.getItem(position);

        if (model != null) {
            RetrofitClient.connect().deleteProcesso(model.PROC_CODIG).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                @Override
                protected String onSuccess(SigmaResponse response) {
                    if (response != null && response.isSuccess()) {
                        Toast.makeText(ProcessoActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();
                        adapter.remove(adapter.getItem(position));
                        adapter.notifyDataSetChanged();
                    }
                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }
    }
}
