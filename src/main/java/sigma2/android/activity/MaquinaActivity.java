/*
 * Lists machines in the ListEntityActivity framework. onCreate builds the inherited where filter
 * from optional intent codes and always adds active machines only. selectLoadData fetches pages of
 * 10 from the server, and loadDataOffline shows a list saved in preferences. Tapping an item
 * returns its code and description to a calling activity, while the update and delete actions open
 * the edit screen or remove the item through the server.
 */
package sigma2.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.MaquinaAdapter;
import sigma2.android.cadastros_basicos.ActivityCadastroMaquina;
import sigma2.android.model.Maquina;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

public class MaquinaActivity extends ListEntityActivity {
    /**
     * The description key is used nowhere in this class. KEY_CODIGO provides the screen label.
     */
    public static final String KEY_CODIGO = "MAQ_CODIGO";
    public static final String KEY_DESC = "MAQ_DESCRI";

    // string de filtragem no GET
    private String DEP_CODIGO; // codigo do departamento
    private String SET_CODIGO; // codigo do setor
    private String PROC_CODIG;// codigo do processo
    private String CEL_CODIGO;
    /**
     * Besides being folded into where, each code is also sent as its own argument to getMaquinas
     * and may be null.
     */
    private String MAQ_CODIGO;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
    // CEL_CODIGO has not been read from the intent yet, so this logs null.
    Log.d("NetworkChangeReceiver","Dentro de MaquinaActivity  | valor de CEL_CODIGO:  "+CEL_CODIGO);

        //recebendo DEP_CODIGO se houver
        if(getIntent() != null && getIntent().hasExtra("DEP_CODIGO")){
            // where becomes a list of FIELD:value pairs joined by semicolons. DEP_CODIGO "01" with
            // SET_CODIGO "02" gives "DEP_CODIGO:01;SET_CODIGO:02;MAQ_ATIVA:S".
            DEP_CODIGO = getIntent().getStringExtra("DEP_CODIGO");
            where = "DEP_CODIGO:"+ DEP_CODIGO;
        }

        //recebendo SET_CODIGO se houver
        if(getIntent() != null && getIntent().hasExtra("SET_CODIGO")){
            SET_CODIGO = getIntent().getStringExtra("SET_CODIGO");
            // A semicolon is added only when earlier pairs exist, so the first pair has none in
            // front of it.
            if(where != null && !where.isEmpty()) where = where+";";
            where = where + "SET_CODIGO:"+ SET_CODIGO;
        }

        //recebendo CEL_CODIGO se houver
        if(getIntent() != null && getIntent().hasExtra("CEL_CODIGO")){
            CEL_CODIGO = getIntent().getStringExtra("CEL_CODIGO");
            if(where != null && !where.isEmpty()) where = where+";";
            where = where + "CEL_CODIGO:"+ CEL_CODIGO;
        }

        //recebendo PROC_CODIG se houver
        if(getIntent() != null && getIntent().hasExtra("PROC_CODIG")){
            PROC_CODIG = getIntent().getStringExtra("PROC_CODIG");
            if(where != null && !where.isEmpty()) where = where+";";
            where = where + "PROC_CODIG:"+ PROC_CODIG;
        }

        //recebendo MAQ_CODIGO se houver
        if(getIntent() != null && getIntent().hasExtra("MAQ_CODIGO")){
            MAQ_CODIGO = getIntent().getStringExtra("MAQ_CODIGO");
            if(where != null && !where.isEmpty()) where = where+";";
            where = where + "MAQ_CODIGO:"+ MAQ_CODIGO ;
        }

        //Filtra apenas maquinas ativas
        if(where!=null && !where.isEmpty()){
            where = where + ";";
        }

        where = where + "MAQ_ATIVA:S";

        // The inherited onCreate runs only after where is complete, so anything the base class
        // does at that point sees the whole filter.
        super.onCreate(savedInstanceState);

        // The label also appears in the toast shown when there is no data.
        super.setLabel(SigmaApplication.getEntityLabel(KEY_CODIGO));

    }

    @Override
    void selectLoadData(String filtro) {
        this.changeStatusFilter();

        Call<SigmaResponse<List<Maquina>>> call = RetrofitClient.connect().getMaquinas("MAQ_CODIGO , MAQ_DESCRI", filtro,where, DEP_CODIGO, SET_CODIGO,PROC_CODIG,CEL_CODIGO,MAQ_CODIGO,
                "ASC", 10, page);

        call.enqueue(new CustomCallbackHandler<SigmaResponse<List<Maquina>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Maquina>> res) {
                changeStatusFilter();
                onDataLoaded();

                // A null response changes nothing on screen; a non-null one is expected to carry
                // non-null data.
                if(res == null)
                    return null;

                Log.d("ChangeNetworkReceiver", "QUANTIDADE DE MAQUINAS RETORNADAS: " + res.data.size());

                // The first non-empty page creates the adapter, and later pages are appended to
                // it.
                if(res.data.size() > 0) {
                    // load data
                    if (adapter == null) {
                        adapter = new MaquinaAdapter(res.data, MaquinaActivity.this);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(res.data);
                        adapter.notifyDataSetChanged();
                    }
                    showList();
                }
                else {
                    // Only an empty first page counts as no data. An empty later page is ignored.
                    // Outside a search, a screen opened for a result closes itself.
                    if(page == 1){
                        Toast.makeText(MaquinaActivity.this,
                                MaquinaActivity.this.getResources().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, MaquinaActivity.this.label),
                                Toast.LENGTH_LONG)
                                .show();
                        if(!isOnSearch && getCallingActivity() != null)
                            finish();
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
        // An empty list shows a dialog whose OK closes the screen. The code below still runs and
        // sets an empty adapter.
        ArrayList offlineList = SigmaApplication.prefs.getOfflineList("OFFLINE_LISTMAQUINA");

        if(offlineList.size() == 0){
            new AlertDialog.Builder(this)
                    .setTitle("Sigma Android")
                    .setMessage("Nenhum item encontrado! Tente sincronizar os dados em uma rede móvel ou wi-fi antes de usar o modo offline")
                    .setPositiveButton(R.string.button_ok, (dialogInterface, i) -> finish()).show();
        }

        changeStatusFilter();
        onDataLoaded();

        if(adapter == null) {
            adapter = new MaquinaAdapter(offlineList, MaquinaActivity.this);
            listView.setAdapter(adapter);
        } else {
            adapter.addAll(offlineList);
            adapter.notifyDataSetChanged();
        }
    }

    //Devolve a maquina selecionada para a tela chamadora
    @Override
    void onListItemClick(int position) {
       Log.d("NetworkChangeReceiver", "item clicado na lista!");
        // Only a screen started for a result hands back a selection; otherwise a tap does nothing.
        if (getCallingActivity() == null)
            return;
        Maquina cm = (Maquina) adapter.getItem(position);

        Intent intent = new Intent();
        // The extras use AberturaDeSSActivity's keys so the caller can read the code and
        // description.
        intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, cm.MAQ_CODIGO);
        intent.putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, cm.MAQ_DESCRI);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    void onClickUpdate(int position) {
        final Maquina cm = (Maquina) adapter.getItem(position);

        if(cm != null) {
            Log.d("NetworkChangeReceiver", "item clicado para atualizar na lista!");
            Intent intent = new Intent(this, ActivityCadastroMaquina.class);
            // The whole Maquina goes to the edit screen under "model".
            intent.putExtra("model", cm);
            startActivity(intent);
        }
    }

    @Override
    void onClickDelete(int position) {
        final Maquina cm = (Maquina) adapter.getItem(position);

        if(cm != null) {
            // The row leaves the list only when the server reports success. A failed delete gives
            // no feedback here.
            RetrofitClient
                    .connect()
                    .deleteMaquina(cm.MAQ_CODIGO)
                    .enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                        @Override
                        protected String onSuccess(SigmaResponse res) {
                            if(res != null && res.isSuccess()){
                                Toast.makeText(MaquinaActivity.this, "Excluído com sucesso!", Toast.LENGTH_SHORT).show();
                                adapter.remove(cm);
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
