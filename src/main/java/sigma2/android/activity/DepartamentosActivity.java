/*
 * Lists departments, either page by page from the server or from a cached offline list. It serves
 * as a picker or as a registry screen with edit and delete. When another activity started it for a
 * result, a tap returns the department's code and description and closes; otherwise taps do
 * nothing and items are managed through the update and delete actions. Server pages hold 20 rows,
 * sorted ascending, and are appended to one adapter that is created on the first non-empty page.
 * Delete calls the server and removes the row only after a successful reply.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.DepartamentoAdapter;
import sigma2.android.cadastros_basicos.ActivityCadastroDepartamento;
import sigma2.android.model.Departamento;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

//Tela de consulta geral
public class DepartamentosActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "DEP_CODIGO";
    public static final String KEY_DESC = "DEP_DESCRI";

    /**
     * True only when the screen was started for a result; it decides whether a tap returns a
     * selection.
     */
    private boolean toResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
        // getCallingActivity is non-null only for startActivityForResult launches, so a plain
        // startActivity opens the screen in browse mode.
        toResult = (getCallingActivity() != null);
    }

    @Override
    protected void selectLoadData(String query) {
        super.changeStatusFilter();

        RetrofitClient.connect().getDepartamentos(KEY_CODIGO + "," + KEY_DESC, query, "", "ASC", 20, page)
                .enqueue(new CustomCallbackHandler<SigmaResponse<List<Departamento>>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Departamento>> response) {
                        changeStatusFilter();
                        if (response != null) {
                            // Here onDataLoaded runs before the adapter is filled or the empty
                            // toast is shown, and it also runs for empty pages.
                            onDataLoaded();
                            if (response.data.size() > 0) {
                                if (adapter == null) {
                                    adapter = new DepartamentoAdapter(response.data, DepartamentosActivity.this);
                                    listView.setAdapter(adapter);
                                } else {
                                    adapter.addAll(response.data);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (page == 1) {
                                    Toast.makeText(DepartamentosActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();

                                    // Outside a search, a picker with nothing to list is closed (a registry tab stays);
                                    // during a search it stays open so the query can be changed.
                                    if (!isOnSearch && getCallingActivity() != null) {
                                        finish();
                                    }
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
        // Reads the list stored under the OFFLINE_LISTDEP key. The offline path has no paging or
        // query, so the whole cached list is bound at once.
        List<Departamento> list = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTDEP");
        // An empty cache shows a dialog whose OK button closes the screen. The code below still
        // runs and binds the empty list in the meantime.
        if (list.size() == 0)
            new AlertDialog.Builder(this)
                    .setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> finish())
                    .show();

        changeStatusFilter();
        onDataLoaded();
        if (adapter == null) {
            adapter = new DepartamentoAdapter(list, this);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void onListItemClick(int position) {
        Departamento departamento = (Departamento) adapter.getItem(position);
        // In browse mode a tap has no effect.
        if (toResult) {
            Intent intent = new Intent();
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, departamento.DEP_CODIGO);
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, departamento.DEP_DESCRI);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    void onClickDelete(int position) {
        Departamento departamento = (Departamento) adapter.getItem(position);
        if (departamento != null) {
            RetrofitClient.connect().deleteDepartamento(departamento.DEP_CODIGO)
                    .enqueue(new CustomCallbackHandler<SigmaResponse<List<Departamento>>>(this) {
                        @Override
                        protected String onSuccess(SigmaResponse<List<Departamento>> response) {
                            // The row leaves the list only when the server reports success; a
                            // failed delete leaves the adapter untouched.
                            if (response != null && response.isSuccess()) {
                                Toast.makeText(DepartamentosActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();
                                adapter.remove(departamento);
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
    void onClickUpdate(int position) {
        Departamento departamento = (Departamento) adapter.getItem(position);
        if (departamento != null) {
            // Opens the department form with the selected item in the "model" extra.
            Intent intent = new Intent(this, ActivityCadastroDepartamento.class);
            intent.putExtra("model", departamento);
            startActivity(intent);
        }
    }
}
