/*
 * Lists employees filtered to "INATIVO:N", either from the server or from data stored on the
 * device, and returns the tapped employee's code and name when started for a result. Each search
 * waits two seconds on a Timer thread and then checks connectivity. Online, it requests 10 rows
 * per page sorted ascending and appends pages to one adapter. Offline, it shows a warning toast
 * and replaces the adapter with the stored employee list. A separate loadDataOffline path binds a
 * cached list kept under its own key. Update and delete do nothing.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.FuncionarioAdapter;
import sigma2.android.model.Funcionario;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.SigmaUtils;

//Tela de consulta geral
public class FuncionarioActivity extends ListEntityActivity {

    public static final String KEY_CODIGO = "FUNCI_CODI";
    public static final String KEY_DESC = "FUNCI_NOME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));
    }

    @Override
    void selectLoadData(String newText) {
        super.changeStatusFilter();

        // Every call creates its own Timer, which fires once after 2000 ms. Calls made within that
        // window each still send their own request.
        Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread, so the connectivity check happens
                // off the UI thread. Retrofit's Android default delivers the enqueue callback on
                // the main thread.
                if(SigmaUtils.verificaConexao(FuncionarioActivity.this)){
                    // Fields are joined with a comma followed by a space.
                    RetrofitClient.connect().getFuncionarios(KEY_CODIGO + ", " + KEY_DESC, newText, "INATIVO:N", "ASC", 10, page)
                            .enqueue(new CustomCallbackHandler<SigmaResponse<List<Funcionario>>>(FuncionarioActivity.this) {
                                @Override
                                protected String onSuccess(SigmaResponse<List<Funcionario>> response) {
                                    changeStatusFilter();

                                    if (response != null) {
                                        // Only an empty first page shows the toast; it never
                                        // closes this screen.
                                        if (response.data.size() > 0){
                                            if (adapter == null) {
                                                adapter = new FuncionarioAdapter(response.data, FuncionarioActivity.this);
                                                listView.setAdapter(adapter);
                                            } else {
                                                adapter.addAll(response.data);
                                                adapter.notifyDataSetChanged();
                                            }
                                        }else if (page == 1) {
                                            Toast.makeText(FuncionarioActivity.this, getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, label), Toast.LENGTH_LONG).show();
                                        }

                                        onDataLoaded();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onRequestDone() {

                                }
                            });
                }else{
                    // Views may only be touched on the UI thread, so the offline fallback is
                    // posted there from the Timer thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
//                          Sem conexão: usa os dados gravados no sharedPrefs
                            List<Funcionario> funcionarios = SigmaApplication.prefs.getFuncionarios();
                            Toast.makeText(FuncionarioActivity.this, getResources().getString(R.string.attentionOffline), Toast.LENGTH_LONG).show();

                            // A new adapter replaces any existing one, so the stored list is shown
                            // whole rather than appended to earlier pages, and showList is called
                            // instead of onDataLoaded.
                            adapter = new FuncionarioAdapter(funcionarios, FuncionarioActivity.this);
                            listView.setAdapter(adapter);
                            showList();
                        }
                    });
                }
            }
        }, 2000);

    }

    @Override
    void loadDataOffline() {
        // Reads the cache under OFFLINE_LISTFUNCIONARIO, which is a different source from the
        // prefs.getFuncionarios list used when a search finds no connection.
        List<Funcionario> list = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTFUNCIONARIO");
        if (list.size() == 0)
            new AlertDialog.Builder(this)
                    .setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> finish())
                    .show();

        changeStatusFilter();
        onDataLoaded();
        if (adapter == null) {
            adapter = new FuncionarioAdapter(list, this);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void onListItemClick(int position) {
        Funcionario funcionario = (Funcionario) adapter.getItem(position);
        // Both a non-null item and a calling activity are needed; otherwise the tap does nothing.
        if (funcionario != null && this.getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, funcionario.FUNCI_CODI);
            intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, funcionario.FUNCI_NOME);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    void onClickDelete(int position) {
    }

    @Override
    void onClickUpdate(int position) {
    }
}
