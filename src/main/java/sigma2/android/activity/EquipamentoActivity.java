/*
 * Lists equipment from the server or from an offline cache, optionally narrowed by a tag code and
 * a department code passed in the launching intent. These constraints are joined into the where
 * filter before the base class is created. Every page request sends that filter together with the
 * search text, asking for 10 rows sorted ascending. When the screen was started for a result, a
 * tap returns the equipment's code and description and closes. The update action opens the
 * equipment form, and delete removes the row after the server confirms.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.EquipamentoAdapter;
import sigma2.android.cadastros_basicos.ActivityCadastroEquipamento;
import sigma2.android.model.Equipamento;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

//Tela de consulta geral
public class EquipamentoActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "EQUI_CODIG";
    public static final String KEY_DESC = "EQUI_DESCR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Example: the extras TAG_CODIGO "T1" and DEP_CODIGO "D2" build where as
        // "TAG_CODIGO:T1;DEP_CODIGO:D2". The semicolon is added only when a tag constraint is
        // already present.
        if (this.getIntent() != null && this.getIntent().hasExtra("TAG_CODIGO"))
            where = "TAG_CODIGO:" + getIntent().getStringExtra("TAG_CODIGO");

        if (this.getIntent() != null && this.getIntent().hasExtra("DEP_CODIGO")) {
            if (where != null && !where.isEmpty())
                where += ";";
            where += "DEP_CODIGO:" + getIntent().getStringExtra("DEP_CODIGO");
        }

        // The filter is set before super.onCreate runs, so it is in place before any base-class
        // code runs.
        super.onCreate(savedInstanceState);
        super.setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String newText) {
        super.changeStatusFilter();

        // Requests the eight columns listed by name, with newText as the search and where as the
        // filter built in onCreate.
        RetrofitClient.connect().getEquipamentos("EQUI_CODIG,EQUI_DESCR,TAG_CODIGO,MAQ_CODIGO,CEL_CODIGO,PROC_CODIG,SET_CODIGO,DEP_CODIGO", newText, where, "ASC", 10, page)
                .enqueue(new CustomCallbackHandler<SigmaResponse<List<Equipamento>>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Equipamento>> response) {
                        changeStatusFilter();

                        if (response != null) {
                            if (response.data.size() > 0) {
                                if (adapter == null) {
                                    adapter = new EquipamentoAdapter(response.data, EquipamentoActivity.this);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.addAll(response.data);
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (page == 1) {
                                // Only an empty first page closes the screen, outside a search.
                                Toast.makeText(EquipamentoActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                                if (!isOnSearch && getCallingActivity() != null)
                                    EquipamentoActivity.this.finish();
                            }
                            // Runs for every non-null response, after the list is filled, the
                            // toast is shown or finish is requested.
                            onDataLoaded();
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
        // The cached list under OFFLINE_LISTEQUIPAMENTO is not narrowed by where or by the search
        // text. It is bound whole, or appended if an adapter already exists.
        List<Equipamento> list = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTEQUIPAMENTO");
        if (list.size() == 0)
            new AlertDialog.Builder(this)
                    .setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> finish())
                    .show();

        changeStatusFilter();
        onDataLoaded();
        if (adapter == null) {
            adapter = new EquipamentoAdapter(list, this);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void onListItemClick(int position) {
        Equipamento equipamento = (Equipamento) adapter.getItem(position);

        // Only a screen started for a result hands back a selection; otherwise the tap has no
        // effect.
        if (this.getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, equipamento.EQUI_CODIG);
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, equipamento.EQUI_DESCR);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    void onClickUpdate(int position) {
        Equipamento equipamento = (Equipamento) adapter.getItem(position);
        // Opens the equipment form with the tapped item in the "model" extra.
        Intent intent = new Intent(this, ActivityCadastroEquipamento.class);
        intent.putExtra("model", equipamento);
        startActivity(intent);
    }

    @Override
    void onClickDelete(int position) {
        Equipamento equipamento = (Equipamento) adapter.getItem(position);
        if (equipamento != null) {
            RetrofitClient.connect().deleteEquipamento(equipamento.EQUI_CODIG)
                    .enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                        @Override
                        protected String onSuccess(SigmaResponse response) {
                            if (response != null && response.isSuccess()) {
                                Toast.makeText(EquipamentoActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();
                                adapter.remove(equipamento);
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

    @Override
    protected void onResume() {
        super.onResume();

        String f = this.getIntent().hasExtra("equipam") ? this.getIntent().getStringExtra("equipam") : null;

    }
}
