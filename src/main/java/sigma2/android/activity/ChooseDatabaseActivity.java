/*
 * First screen of the app: it decides where to go and, when needed, lets the user pick a server
 * and one of its databases. onCreate jumps to MainActivity when a user is stored locally and a
 * database id is set, or to LoginActivity when only the id is set. Otherwise it shows the domain
 * form, prefilled and already queried when a domain was saved before. proceed normalizes the typed
 * or demo domain, sets it on SigmaApplication and calls getDatabases, whose result fills the list.
 * Tapping a database stores its label and id, and goToLogin saves the domain for the next launch.
 */
package sigma2.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.model.Database;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.PreferencesManager;
import sigma2.android.utils.SigmaUtils;

public class ChooseDatabaseActivity extends AppCompatActivity {

    /**
     * The visibility of these three views is set only through showForm, showLoading and
     * showListView.
     */
    private View loadingView, formContainer, listviewContainer;
    private ListView listViewDbs;
    private EditText subdominio;
    private Button btnLoginDemo;
    /**
     * The normalized server address, set by proceed or from preferences and saved by goToLogin.
     */
    private String sSubDominio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_database);

        Log.i("noCreate", "dentro do onCreate de ChooseDatabaseActivity.java !!");
        Log.i("noCreate", "nome da classe global na qual tem o contexto global: " + String.valueOf(getApplicationContext().getClass()));
        Log.i("noCreate", "nome da classe-base na qual o contexto pertence: " + String.valueOf(getBaseContext().getClass()));

        //SE JÁ TEM UM USUÁRIO SALVO NO BANCO LOCAL E UM BANCO ESCOLHIDO, ABRE A TELA PRINCIPAL AUTOMATICAMENTE
        UsuarioDAO dao = new UsuarioDAO(getBaseContext());
        // Only the first stored user is used to restore the session.
        ArrayList<Usuario> usuarios = dao.getAll();

        if (usuarios.size() > 0) {
            if (SigmaApplication.dbId != null && !SigmaApplication.dbId.isEmpty()) {
                // The DAO is closed both on this early-exit path and on the path below.
                dao.close();
                SigmaApplication.usuarioCorrente = usuarios.get(0).getUsuario();
                SigmaApplication.senhaCorrente = usuarios.get(0).getSenha();
                SigmaApplication.funcionarioCorrente = usuarios.get(0).getCodigoFuncionario();
                SigmaApplication.nomeCorrente = usuarios.get(0).getNome();
                startActivity(new Intent(ChooseDatabaseActivity.this, MainActivity.class));
                finish();
                return;
            }
        }
        dao.close();

        // Reached only when no user is stored: a known database still skips the picker and goes
        // straight to login.
        if (SigmaApplication.dbId != null && !SigmaApplication.dbId.isEmpty() && SigmaApplication.dbId.length() > 0) {
            Log.d("NetworkChangeReceiver", "indo para LoginActivity.class automaticamente. Valor do dbId: " + SigmaApplication.dbId);

            startActivity(new Intent(ChooseDatabaseActivity.this, LoginActivity.class));
            finish();
            return;
        }

        Button btnContinuar = findViewById(R.id.btnContinuar);
        loadingView = findViewById(R.id.loadingView);
        formContainer = findViewById(R.id.formContainer);
        subdominio = findViewById(R.id.etSubDominio);

        listviewContainer = findViewById(R.id.listViewContainer);
        listViewDbs = findViewById(R.id.listViewDbs);

        // LAST_DOMAIN holds the domain saved by goToLogin on an earlier run, or "" when none
        // exists.
        sSubDominio = PreferencesManager.storeSubDomain.getString(PreferencesManager.LAST_DOMAIN, "");


        Log.d("teste", "====> [ChooseDatabaseActivity] VALOR INICIAL do save PreferencesManager.DOMAIN:  '" + sSubDominio + "'");


        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving demo mode here matters because proceed reads SigmaApplication.demo to
                // choose the address.
                showForm();
                SigmaApplication.demo = false;
                proceed();
            }
        });

        listViewDbs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The label is saved for later display, and the id becomes the active database in
                // goToLogin.
                SigmaApplication.prefs.save(PreferencesManager.CURRENT_DB_NAME, ((Database) adapter.getItemAtPosition(position)).getLabel());
                goToLogin(((Database) adapter.getItemAtPosition(position)).getId());
            }
        });

        if (sSubDominio.length() > 0) {
            subdominio.setText(sSubDominio);
            // The saved domain is assigned directly and the database list is fetched at once, so
            // the user does not have to press continue again.
            SigmaApplication.domain = sSubDominio;

            Log.d("teste", "DOMINIO EXISTE: " + SigmaApplication.domain);
            getDatabases();
        } else
            showForm();


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            SigmaUtils.MensagemAlerta(this, "Atenção", "A partir da próxima versão do nosso app não daremos mais suporte a versões anteriores ao 6.0.0");

        btnLoginDemo = findViewById(R.id.btnLoginDemo);
        btnLoginDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SigmaApplication.demo = true;
                proceed();
            }
        });
    }

    /**
     * Order matters: the database id and domain are set on SigmaApplication before LoginActivity
     * starts, and the domain is persisted so the next launch prefills it.
     */
    private void goToLogin(String dbId) {
        SigmaApplication.setDbID(dbId);
        SigmaApplication.setDomain(sSubDominio);
        PreferencesManager.storeSubDomain.edit().putString(PreferencesManager.LAST_DOMAIN, sSubDominio).apply();
        startActivity(new Intent(ChooseDatabaseActivity.this, LoginActivity.class));
        finish();
    }


    private void showListView() {
        listviewContainer.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void showLoading() {
        listviewContainer.setVisibility(View.GONE);
        formContainer.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void showForm() {
        listviewContainer.setVisibility(View.GONE);
        formContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    private void showDatabaseList(List<Database> databases) {
        // Once a server answers with its databases, the demo button is hidden.
        btnLoginDemo.setVisibility(View.GONE);
        // ArrayAdapter shows each Database by its toString value in the text1 view.
        ArrayAdapter<Database> adapter = new ArrayAdapter<>(ChooseDatabaseActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, databases);
        listViewDbs.setAdapter(adapter);
        showListView();
    }


    private void getDatabases() {
        showLoading();

        RetrofitClient.connect().listDatabases().enqueue(new CustomCallbackHandler<SigmaResponse<List<Database>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Database>> response) {
                if (response != null) {
                    // A response that arrives but reports failure shows the server's error text
                    // and returns to the form.
                    if (response.isSuccess()) {
                        showDatabaseList(response.data);
                    } else {
                        RetrofitClient.showServerError(ChooseDatabaseActivity.this, response.getErrorDescription());
                        showForm();
                    }
                }
                return null;
            }

            @Override
            public void onFailure(Call<SigmaResponse<List<Database>>> call, Throwable t) {

                t.printStackTrace();
                Log.d("teste", "error on getDatabases() method. Description message: " + t.getMessage());
                Log.d("teste", "test domain: " + SigmaApplication.domain + "  //  Localized msg: " + t.getLocalizedMessage());
                t.printStackTrace();

                Toast.makeText(ChooseDatabaseActivity.this, "formato de URL inválido", Toast.LENGTH_LONG).show();
                showForm();

            }

            @Override
            protected void onRequestDone() {

            }
        });

    }

    private void checkVersion() {
        RetrofitClient.connect().getVersion().enqueue(new CustomCallbackHandler<String>(this) {
            @Override
            protected String onSuccess(String version) {

                if (version == null || version.isEmpty()) {
                    showForm();
                    RetrofitClient.showCommunicationErrorMessage(ChooseDatabaseActivity.this);
                    return version;
                }

                // Example: "19.5.14\n" becomes "19.5.14" and splits into 19, 5 and 14; the parts
                // must be numeric and there must be at least three, or parsing throws.
                String temp[] = version.replaceAll("\n", "").trim().split("\\.");

                int maior = Integer.valueOf(temp[0]);
                int menor = Integer.valueOf(temp[1]);
                int release = Integer.valueOf(temp[2]);

                // Anything below 19.5.15 is outdated: 19.5.14 fails on release, 19.4.99 on minor
                // and 18.x on major, while 19.5.15 and 20.0.0 pass.
                boolean desatualizado = maior < 19 || (maior == 19 && menor < 5) || (maior == 19 && menor == 5 && release < 15);

                if (desatualizado) {
                    String msg = "a versão " + version.trim() + " do SigmaWeb é incompatível com a sua versão " + getString(R.string.versionName) + " do SigmaAndroid, solicite a atualização do SigmaWeb.";
                    SigmaUtils.MensagemAlertaUIThread(ChooseDatabaseActivity.this, "Atenção", msg);
                    showForm();
                } else {
                    getDatabases();
                }
                return version;
            }

            @Override
            protected void onRequestDone() {

            }
        });
    }

    private void proceed() {

        // Demo mode ignores the text field and uses a fixed demo address.
        if (SigmaApplication.demo) {
            sSubDominio = "http://demo.vendor.example";
        } else
            sSubDominio = subdominio.getText().toString().trim();

        if (sSubDominio.isEmpty()) {
            subdominio.setError("Insira um domínio ou IP válido");
            subdominio.requestFocus();
        } else {

            if ((!sSubDominio.contains("http://") || !sSubDominio.contains("http:")) && !sSubDominio.contains("https:"))
                sSubDominio = "http://" + sSubDominio;

            if (!sSubDominio.endsWith("/"))
                sSubDominio = (sSubDominio += "/").trim();

            Log.d("teste", "http DOMINIO: '" + sSubDominio + "'");

            // Without connectivity the domain is not applied and nothing is requested; the user
            // only gets a toast.
            if (SigmaUtils.verificaConexao(getApplicationContext())) {
                SigmaApplication.setDomain(sSubDominio);
                getDatabases();
            } else {
                Toast.makeText(getApplicationContext(), "Verifique a conexão com a internet!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
