/*
 * Runs the login screen. onCreate requests storage and camera permissions, applies the language
 * setting, opens the local databases and makes sure a language row exists. If no domain is
 * configured, it sends the user to ChooseDatabaseActivity instead. The fields are filled from the
 * first stored Usuario row, and in demo mode or with a remembered user and password the login
 * starts by itself. attemptLogin sends the credentials through Retrofit, and on success
 * onLoginSuccess stores the user, permissions, modules and preferences, then opens MainActivity.
 */
package sigma2.android.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.database.SigmaDatabase;
import sigma2.android.database.objetos.funcoesusuario.FuncaoUsuario;
import sigma2.android.database.objetos.funcoesusuario.FuncaoUsuarioDAO;
import sigma2.android.database.objetos.idioma.Idioma;
import sigma2.android.database.objetos.idioma.IdiomaDAO;
import sigma2.android.database.objetos.permissao.Permissao;
import sigma2.android.database.objetos.permissao.PermissaoDAO;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.model.LoginResponse;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.utils.PreferencesManager;
import sigma2.android.utils.SigmaUtils;

public class LoginActivity extends AppCompatActivity{
    private EditText username;
    private EditText password;
    private TextView host_name;
    private TextView database_name;
    /**
     * One dialog is shared by attemptLogin and its callbacks; it can be dismissed from onSuccess,
     * onRequestDone and onLoginSuccess, so one attempt may dismiss it more than once.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to "P" only after the domain check in onCreate, so it keeps its earlier value when the
     * activity redirects to ChooseDatabaseActivity.
     */
    public static String IDIOMA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // POST_NOTIFICATIONS exists only from API 33, so it is asked for only there. The request
        // is asynchronous and onCreate carries on without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
        }
        SigmaUtils.configuraIdioma(this);
        setContentView(R.layout.loginactivity);
        // The databases must be open before instanciaViews and verificaTabelaIdioma, because both
        // read tables through DAOs.
        SigmaDatabase.initDatabases(this);
        instanciaViews();
        // Inserts the default "P" only when the language table has no rows, so later launches do
        // not add duplicates.
        if(!verificaTabelaIdioma())
           saveIdioma("P");

        // A non-empty domain is required. Otherwise the database choice is reset and the activity
        // finishes, and the return keeps the auto-login below from running.
        if(SigmaApplication.domain != null && !SigmaApplication.domain.isEmpty()) {
            host_name.setText(SigmaApplication.domain);
        } else {
            SigmaApplication.changeDatabase();

            startActivity(new Intent(this, ChooseDatabaseActivity.class));
            finish();
            return;
        }

        // The stored database name is shown only when present and non-empty; otherwise the view
        // keeps its layout text.
        if(SigmaApplication.prefs.load(PreferencesManager.CURRENT_DB_NAME) != null && !SigmaApplication.prefs.load(PreferencesManager.CURRENT_DB_NAME).isEmpty()) {
            database_name.setText(SigmaApplication.prefs.load(PreferencesManager.CURRENT_DB_NAME));
        }
        IDIOMA = "P";

        findViewById(R.id.btnChangeDatabase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DB_ID is cleared before changeDatabase. finish removes this screen, so going
                // back from ChooseDatabaseActivity does not return to a login for the old
                // database.
                SigmaApplication.prefs.save(PreferencesManager.DB_ID, null);

                SigmaApplication.changeDatabase();

                startActivity(new Intent(view.getContext(), ChooseDatabaseActivity.class));
                finish();
            }
        });

        // Unlike the login button, neither automatic path checks connectivity before calling
        // attemptLogin.
        if (SigmaApplication.demo) {
            username.setText("usuario.demo@empresa.example");
            password.setText("DEMO_PASSWORD");
	    attemptLogin();
        } else if (SigmaApplication.usuarioCorrente != null && SigmaApplication.senhaCorrente != null && !SigmaApplication.usuarioCorrente.isEmpty() && !SigmaApplication.senhaCorrente.isEmpty()) {
            username.setText(SigmaApplication.usuarioCorrente);
            password.setText(SigmaApplication.senhaCorrente);
            attemptLogin();
        }

    }

    /**
     * Binds the input views and the login button. The button logs in only when verificaConexao
     * reports a connection and shows a toast otherwise. The fields are prefilled from the first
     * stored Usuario.
     */
    private void instanciaViews() {
        this.username = findViewById(R.id.etLoginEmail);
        this.password = findViewById(R.id.etLoginSenha);
        this.host_name = findViewById(R.id.host_name);
        this.database_name = findViewById(R.id.database_name);
        Button btn_Login = findViewById(R.id.btnLogin);
        btn_Login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SigmaUtils.verificaConexao(LoginActivity.this)) {
                    attemptLogin();
                } else {
                    Toast.makeText(LoginActivity.this, "Verifique a sua conexão com a internet!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Usuario u = verificaUltimoUser();
        if (u != null) {
            username.setText(u.getUsuario());
            password.setText(u.getSenha());
        }
    }

    /**
     * Writes one permission row. A failed insert shows an alert but throws nothing, so the loop in
     * onLoginSuccess goes on with the next permission.
     */
    public void savePermissions(String usuario, String grupoCorrente, String permissoes) {
        PermissaoDAO dao = new PermissaoDAO(this);
        Permissao p = new Permissao(usuario, grupoCorrente, permissoes);
        if (!dao.inserePermissao(p)) {
            SigmaUtils.MensagemAlerta(this, getResources().getString(R.string.alertaErroNoBancoDados), getResources().getString(R.string.alertaGravacaoNoBanco) + " permissoes.");
        }
        dao.close();
    }

    public void saveIdioma(String idioma) {
        IdiomaDAO dao = new IdiomaDAO(this);
        Idioma novoIdioma = new Idioma(idioma);
        if (!dao.insert(novoIdioma)) {
            SigmaUtils.MensagemAlerta(this, getResources().getString(R.string.alertaErroNoBancoDados), getResources().getString(R.string.alertaGravacaoNoBanco) + " IDIOMA.");
        }
        dao.close();
    }

    /**
     * True when the language table holds at least one row. The DAO is closed before returning.
     */
    private boolean verificaTabelaIdioma() {
        boolean existe = false;
        IdiomaDAO dao = new IdiomaDAO(this);
        existe = (dao.size() > 0);
        dao.close();
        return existe;
    }

    /**
     * Exceptions are printed and swallowed, so onLoginSuccess still writes the new permissions
     * even if the delete fails.
     */
    public void DeletaPermissoes(String usuario){
        try{
            PermissaoDAO dao = new PermissaoDAO(this);
            dao.DeletaPermissoes(usuario);
            dao.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The result of insert is not checked; only an exception raises the alert.
     */
    public void gravaBancoFuncaoUsuario(String usuario, String funcao, String parametro){
        FuncaoUsuarioDAO dao = new FuncaoUsuarioDAO(this);

        try {
            FuncaoUsuario fu = new FuncaoUsuario(usuario, funcao, parametro);
            dao.insert(fu);
            dao.close();
        }
        catch(Exception e){
            SigmaUtils.MensagemAlerta(this, getResources().getString(R.string.alertaErroNoBancoDados), getResources().getString(R.string.alertaGravacaoNoBanco) + " funcao_usuario.\n" + "Erro: " + e);
        }
    }

    /**
     * Returns the servidor of the first stored user, or "" when the table is empty or reading
     * fails. A failure also shows an alert.
     */
    private String verificaUltimoServidor() {
        try {
            UsuarioDAO dao = new UsuarioDAO(this);
            ArrayList<Usuario> usuarios = dao.getAll();
            if (usuarios.isEmpty()) {
                dao.close();
                return "";
            } else {
                dao.close();
                return usuarios.get(0).getServidor();
            }
        } catch (Exception e) {
            SigmaUtils.MensagemAlerta(this, getResources().getString(R.string.alertaErroNoBancoDados), getResources().getString(R.string.alertaVerificacaoBanco) + " usuario." + "\n" + "Erro: " + e);
            return "";
        }
    }

    /**
     * Returns the first row from getAll, or null when the table is empty or reading throws.
     * Callers must handle null.
     */
    private Usuario verificaUltimoUser() {
        try {
            UsuarioDAO dao = new UsuarioDAO(this);
            ArrayList<Usuario> usuarios = dao.getAll();
            if (usuarios.isEmpty()) {
                dao.close();
                return null;
            } else {
                dao.close();
                return usuarios.get(0);
            }
        } catch (Exception e) {
            SigmaUtils.MensagemAlerta(this, getResources().getString(R.string.alertaErroNoBancoDados), getResources().getString(R.string.alertaVerificacaoBanco) + " usuario." + "\n" + "Erro: " + e);
            return null;
        }
    }

    /**
     * The username is checked first, so when both fields are empty only the username gets the
     * error and the focus.
     */
    private void attemptLogin() {

        final String usr = username.getText().toString();
        final String pass = password.getText().toString();

        if (usr.isEmpty()) {
            username.setError("Insira um nome de usuário válido!");
            username.requestFocus();
        } else if (pass.isEmpty()) {
            password.setError("Insira a sua senha!");

             password.requestFocus();
        } else {
                // Shown before the request is queued and left open until a callback or
                // onLoginSuccess dismisses it.
                progressDialog = ProgressDialog.show(this,"Loading", getResources().getString(R.string.pgrTelaLoginAutenticaUsuario));

                if (FirebaseApp.getInstance() == null) {
                    progressDialog.dismiss();
                    SigmaUtils.MensagemAlertaErro(this, "Erro", "Houve um erro interno, por favor entre em contato com a equipe sigma");
                    return;
                }
                Call<LoginResponse> call = RetrofitClient.connect().login(usr, pass, null, "A");
                // onSuccess always returns null. onRequestDone dismisses the dialog whatever the
                // outcome.
                call.enqueue(new CustomCallbackHandler<LoginResponse>(this) {
                    @Override
                    protected String onSuccess(LoginResponse res) {
                        try {
                            // Exceptions from onLoginSuccess, such as a failed user insert, end up
                            // in the catch below and are shown as a toast.
                            if(res.isSuccess()) onLoginSuccess(res);
                            else {
                                Toast.makeText(LoginActivity.this, "login ou senha inválido(s)!!", Toast.LENGTH_LONG).show();
                                progressDialog.dismiss();

                            }
                        } catch (Exception e) {
                           Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                        progressDialog.dismiss();
                    }
                });
            }
    }

    /**
     * Order matters here. The user row is saved first, and its failure throws before anything else
     * is written. Permissions for this user are then replaced, the module rows rebuilt and the
     * preferences saved, and only after that does MainActivity open.
     */
    private void onLoginSuccess(LoginResponse res) throws Exception {
        SigmaApplication.usuarioCorrente = username.getText().toString();
        SigmaApplication.senhaCorrente = password.getText().toString();
        SigmaApplication.nomeCorrente = res.nome;
        SigmaApplication.funcionarioCorrente = res.funciCode;

        UsuarioDAO dao = new UsuarioDAO(this);
        // The departamentos are joined with commas, so ["01","02"] is stored as "01,02".
        Usuario usuario = new Usuario(SigmaApplication.usuarioCorrente, SigmaApplication.senhaCorrente, SigmaApplication.domain, res.nome, "null", "0", res.funciCode, TextUtils.join(",", res.departamentos));
        if (!dao.insert(usuario)) {
            throw new Exception("Erro ao salvar usuário");
        }
        dao.close();

        // The user's old permissions are deleted first so that repeated logins do not pile up
        // duplicate rows. Every permission gets the same grupoId.
        DeletaPermissoes(SigmaApplication.usuarioCorrente);
        for (String permissao: res.permissoes) {
            savePermissions(SigmaApplication.usuarioCorrente, res.grupoId, permissao);
        }

        // The function rows are cleared before the modules from the response are written, each
        // with an empty parameter.
        FuncaoUsuarioDAO funcoes = new FuncaoUsuarioDAO(this);
        funcoes.clearDatabase(FuncaoUsuario.class);
        funcoes.close();
          for (String modulo: res.modulos) {
            gravaBancoFuncaoUsuario(SigmaApplication.usuarioCorrente, modulo,"");
          }

        SigmaApplication.prefs.save(PreferencesManager.CURRENT_USER, SigmaApplication.usuarioCorrente);
        SigmaApplication.prefs.save(PreferencesManager.CURRENT_PASSWORD, SigmaApplication.senhaCorrente);
        SigmaApplication.prefs.save(PreferencesManager.CURRENT_FUNCIONARIO, SigmaApplication.funcionarioCorrente);
        // SYSTEM_PARAMS is reset to null at each successful login.
        SigmaApplication.prefs.save(PreferencesManager.SYSTEM_PARAMS, null);
        SigmaApplication.prefs.save(PreferencesManager.LAST_DOMAIN, SigmaApplication.domain);

        // The pattern gives a two-digit day, a month with no leading zero and a four-digit year,
        // using the default locale.
        @SuppressLint("SimpleDateFormat") final String datetime   = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
        SigmaApplication.prefs.save(PreferencesManager.LAST_DAY_LOGIN, datetime);

        progressDialog.dismiss();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
