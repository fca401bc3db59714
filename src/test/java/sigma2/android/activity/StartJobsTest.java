/*
 * Drives the app's start screens in Robolectric against a local SigmaServer, then checks the
 * screens, the static fields of SigmaApplication, the stored preferences and the app's SQLite
 * tables. The tests cover choosing a server and database, demo access, login, the inactivity
 * timeout, logout on a new day, switching databases and logging out from the side menu. Each test
 * begins from TestSupport.limpaSessao with a newly started server, which is stopped afterwards.
 * escolheBanco turns a chooser screen into the login intent it starts. assertDeslogado checks the
 * logged-out state. conta and usuarioSalvo read the app's database directly.
 */
package sigma2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TestSupport;
import sigma2.android.database.SigmaDatabase;
import sigma2.android.database.objetos.permissao.Permissao;
import sigma2.android.database.objetos.permissao.PermissaoDAO;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.service.RetrofitClient;
import sigma2.android.utils.DetectInactivity;
import sigma2.android.utils.PreferencesManager;
import sigma2.server.SigmaServer;

/**
 * Jobs of the app's start against the server replacement: server and database choice, demo
 * access, login, and the session's end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Started anew for every test on a port the system picks; URLs are built from getPort, never
     * from a fixed number.
     */
    private SigmaServer server;

    @Before
    public void inicio() throws Exception {
        // Runs before anything else, because several assertions read static session fields such as
        // SigmaApplication.dbId and usuarioCorrente, which would otherwise carry over between
        // tests.
        TestSupport.limpaSessao();
        // Port 0 asks the system for any free port; getPort then returns the one actually bound.
        server = SigmaServer.start(0);
    }

    @After
    public void fim() {
        // @After runs even when the test fails, so the server never outlives its test.
        TestSupport.paraServidor(server);
    }

    @Test
    public void escolherServidorEBanco() {
        // The address field starts empty, so the first click must only set an error on the field
        // and start no request.
        ChooseDatabaseActivity tela = Robolectric.buildActivity(ChooseDatabaseActivity.class).setup().get();
        EditText endereco = tela.findViewById(R.id.etSubDominio);
        tela.findViewById(R.id.btnContinuar).performClick();
        assertEquals("Insira um domínio ou IP válido", endereco.getError().toString());

        endereco.setText("127.0.0.1:" + server.getPort());
        // Position 1 is the second listed database, "Sigma Filial", whose id "sigma_filial"
        // becomes SigmaApplication.dbId.
        Intent login = escolheBanco(tela, R.id.btnContinuar, 1);
        assertEquals("sigma_filial", SigmaApplication.dbId);
        LoginActivity entrada = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("http://127.0.0.1:" + server.getPort() + "/", TestSupport.texto(entrada, R.id.host_name));
        assertEquals("Sigma Filial", TestSupport.texto(entrada, R.id.database_name));
    }

    @Test
    public void servidorSemRespostaOuSemRede() throws Exception {
        ChooseDatabaseActivity tela = Robolectric.buildActivity(ChooseDatabaseActivity.class).setup().get();
        ((EditText) tela.findViewById(R.id.etSubDominio)).setText("127.0.0.1:1");
        // Nothing is expected to listen on loopback port 1, so the request fails. The form stays
        // shown and the database list stays hidden.
        tela.findViewById(R.id.btnContinuar).performClick();
        // Polled rather than asserted at once, because the failure is reported only after the
        // request returns.
        TestSupport.waitUntil(() -> "formato de URL inválido".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tela.findViewById(R.id.formContainer).isShown());
        assertFalse(tela.findViewById(R.id.listViewContainer).isShown());

        // A server that refuses the list (success false) gives the form back with its message.
        HttpServer recusa = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with HTTP 200 and a JSON body whose success flag is false, so the
        // refusal comes from the body, not from the status.
        recusa.createContext("/", troca -> {
            // The declared length must equal the byte count, so the body is encoded to UTF-8 bytes
            // before its length is taken.
            byte[] corpo = "{\"success\":false,\"data\":[],\"error_description\":\"Sem bancos\"}".getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        recusa.start();
        ((EditText) tela.findViewById(R.id.etSubDominio)).setText("127.0.0.1:" + recusa.getAddress().getPort());
        tela.findViewById(R.id.btnContinuar).performClick();
        // The alert appears only after the response arrives, so the test waits for it before
        // reading its message.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Stopped as soon as the dialog exists; the assertions that follow read only the screen.
        recusa.stop(0);
        assertEquals("Sem bancos", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(tela.findViewById(R.id.formContainer).isShown());
        assertFalse(tela.findViewById(R.id.loadingView).isShown());

        ConnectivityManager rede = (ConnectivityManager) tela.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app treats the device as offline. The toast then comes at
        // once on the click, so no wait is needed, unlike the cases above.
        shadowOf(rede).setActiveNetworkInfo(null);
        tela.findViewById(R.id.btnContinuar).performClick();
        assertEquals("Verifique a conexão com a internet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acessoDemo() {
        // These JVM-wide properties send plain HTTP requests through the local server, so requests
        // for the demo host reach it. The finally block clears them so later tests connect
        // directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            ChooseDatabaseActivity tela = Robolectric.buildActivity(ChooseDatabaseActivity.class).setup().get();
            // The demo button fills in the server itself, so no address is typed. Position 0 picks
            // the first database.
            Intent login = escolheBanco(tela, R.id.btnLoginDemo, 0);
            assertEquals("http://demo.vendor.example/", SigmaApplication.domain);

            LoginActivity entrada = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
            // The demo login needs no typed credentials; the screen finishes once the login
            // succeeded and MainActivity was started.
            TestSupport.waitUntil(entrada::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(entrada).getNextStartedActivity().getComponent().getClassName());
            Usuario salvo = usuarioSalvo();
            assertEquals("usuario.demo@empresa.example", salvo.getUsuario());
            assertEquals("http://demo.vendor.example/", salvo.getServidor());
            assertEquals("F02", salvo.getCodigoFuncionario());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void entrar() {
        bancoEscolhido();
        // Built with no intent, because bancoEscolhido already set the domain and the database the
        // screen reads.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText usuario = login.findViewById(R.id.etLoginEmail);
        EditText senha = login.findViewById(R.id.etLoginSenha);
        // Both fields are empty; the user field gets an error and no request is sent.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Insira um nome de usuário válido!", usuario.getError().toString());

        usuario.setText("tecnico");
        senha.setText("errada");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password reaches the server and comes back as a toast, so the test waits for it.
        TestSupport.waitUntil(() -> "login ou senha inválido(s)!!".equals(ShadowToast.getTextOfLatestToast()));

        senha.setText("senha123");
        login.findViewById(R.id.btnLogin).performClick();
        TestSupport.waitUntil(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        Usuario salvo = usuarioSalvo();
        assertEquals("Carlos Técnico", salvo.getNome());
        assertEquals("D01,D02", salvo.getDepartamentos());
        // The local tables hold 16 permission rows and 6 function rows for "tecnico" after login,
        // as the server returns them for "sigma_matriz".
        assertEquals(16, conta("select count(*) from permissao where usuario = ?", "tecnico"));
        assertEquals(6, conta("select count(*) from funcao_usuario where usuario = ?", "tecnico"));
        assertEquals("tecnico", SigmaApplication.prefs.load(PreferencesManager.CURRENT_USER));
        assertEquals("senha123", SigmaApplication.prefs.load(PreferencesManager.CURRENT_PASSWORD));
        assertEquals("F01", SigmaApplication.prefs.load(PreferencesManager.CURRENT_FUNCIONARIO));
        assertEquals(SigmaApplication.domain, SigmaApplication.prefs.load(PreferencesManager.LAST_DOMAIN));
        // Compared with hoje, which formats today with the same "dd/M/yyyy" pattern the app
        // stores.
        assertEquals(hoje(), SigmaApplication.prefs.load(PreferencesManager.LAST_DAY_LOGIN));
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Carlos Técnico", TestSupport.texto(tela, R.id.txtTitleXmlNavigation));

        // Started again with the user saved and the database chosen, the chooser goes straight on.
        ChooseDatabaseActivity inicio = Robolectric.buildActivity(ChooseDatabaseActivity.class).setup().get();
        // Checked without any wait, so the chooser decides to move on while it is being set up,
        // from the saved user and database alone.
        assertTrue(inicio.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fimDaSessao() {
        bancoEscolhido();
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        // Advances the main looper to one second short of DISCONNECT_TIMEOUT. The user must still
        // be logged in at that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DetectInactivity.DISCONNECT_TIMEOUT - 1000));
        assertEquals("tecnico", SigmaApplication.usuarioCorrente);
        // Two more seconds passes the timeout by one second, so the inactivity logout has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertDeslogado(main);

        // A login of another day ends the session when the main screen starts, and nothing more
        // is downloaded for it (a call made later answers after any the screen made).
        bancoEscolhido();
        TestSupport.entra("tecnico", "senha123");
        // A past day written in the same "dd/M/yyyy" form as hoje, so the next MainActivity sees a
        // login from another day.
        SigmaApplication.prefs.save(PreferencesManager.LAST_DAY_LOGIN, "01/1/2000");
        // Clears the recorded toasts so showedToast below sees only toasts from after this point.
        ShadowToast.reset();
        MainActivity outroDia = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertDeslogado(outroDia);
        TestSupport.chama(outroDia, RetrofitClient.connect().getOsSystemParams());
        shadowOf(Looper.getMainLooper()).idle();
        // No success toast and no stored system parameters show that downloads started for the
        // ended session saved nothing.
        assertFalse(ShadowToast.showedToast("Configurações do aplicativo baixadas com sucesso!"));
        assertEquals(null, SigmaApplication.prefs.getSystemParams());
    }

    @Test
    public void trocarDeBancoESairPeloMenuLateral() {
        ChooseDatabaseActivity tela = Robolectric.buildActivity(ChooseDatabaseActivity.class).setup().get();
        ((EditText) tela.findViewById(R.id.etSubDominio)).setText("127.0.0.1:" + server.getPort());
        // Position 0 picks "Sigma Matriz", so the first login happens in that database.
        escolheBanco(tela, R.id.btnContinuar, 0);
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        // a permission only the first database gave
        PermissaoDAO permissoes = new PermissaoDAO(main);
        // Inserts a permission only into the local table. Its absence after the switch shows that
        // the old database's permissions are cleared.
        permissoes.inserePermissao(new Permissao("tecnico", "2", "so_na_matriz"));
        permissoes.close();

        main.findViewById(R.id.btnChangeDatabase).performClick();
        assertTrue(main.isFinishing());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseDatabaseActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser lists the same server's databases at once; the login into the new one is automatic.
        Intent login = escolheBanco(Robolectric.buildActivity(ChooseDatabaseActivity.class, chooser).setup().get(), 0, 1);
        LoginActivity entrada = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        TestSupport.waitUntil(entrada::isFinishing);
        MainActivity outra = Robolectric.buildActivity(MainActivity.class, shadowOf(entrada).getNextStartedActivity()).setup().get();
        assertEquals("sigma_filial", SigmaApplication.dbId);
        assertEquals("Sigma Filial", TestSupport.texto(outra, R.id.current_db));
        // All 16 remaining rows come from the new database; none of the earlier rows survive.
        assertEquals(16, conta("select count(*) from permissao"));
        assertEquals(0, conta("select count(*) from permissao where permissao = ?", "so_na_matriz"));

        outra.findViewById(R.id.btnLogoutXmlNavigation).performClick();
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(outra.getString(R.string.navigationMsgVerificaSaida), shadowOf(confirma).getMessage().toString());
        // The negative button cancels the logout, so the user stays set.
        confirma.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tecnico", SigmaApplication.usuarioCorrente);
        outra.findViewById(R.id.btnLogoutXmlNavigation).performClick();
        // The positive button confirms the logout; idle lets the work it posted run before
        // assertDeslogado checks the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertDeslogado(outra);
    }

    /** The server replacement typed and a database picked, as the chooser leaves them. */
    private void bancoEscolhido() {
        // Written with the scheme and trailing slash, the form the chooser stores and the login
        // screen shows.
        SigmaApplication.setDomain("http://127.0.0.1:" + server.getPort() + "/");
        SigmaApplication.setDbID("sigma_matriz");
    }

    /** Clicks the chooser's button (0: none), waits for the databases and picks one: the intent it starts. */
    private static Intent escolheBanco(ChooseDatabaseActivity tela, int botao, int posicao) {
        // 0 means "no button"; generated resource ids are never 0, so it cannot clash with a real
        // button.
        if (botao != 0) {
            tela.findViewById(botao).performClick();
        }
        ListView bancos = tela.findViewById(R.id.listViewDbs);
        // The adapter is set only once the server's database list has arrived, so its presence
        // signals that loading finished.
        TestSupport.waitUntil(() -> bancos.getAdapter() != null);
        // Both names are checked before the click, so position 0 is always "Sigma Matriz" and
        // position 1 is always "Sigma Filial".
        assertEquals("Sigma Matriz", bancos.getAdapter().getItem(0).toString());
        assertEquals("Sigma Filial", bancos.getAdapter().getItem(1).toString());
        shadowOf(bancos).performItemClick(posicao);
        // getNextStartedActivity also removes the intent from the shadow's queue, so a second call
        // would not return it again.
        Intent login = shadowOf(tela).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return login;
    }

    /** The session is gone (memory, preferences, tables) and the chooser opened over a new task. */
    private static void assertDeslogado(MainActivity main) {
        assertTrue(main.isFinishing());
        assertEquals(null, SigmaApplication.usuarioCorrente);
        assertEquals("", SigmaApplication.prefs.load(PreferencesManager.CURRENT_USER));
        assertEquals(0, conta("select count(*) from usuario"));
        assertEquals(0, conta("select count(*) from permissao"));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseDatabaseActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser must clear the task, so going back cannot return to screens of the ended
        // session.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    private static Usuario usuarioSalvo() {
        // Opens its own DAO on the application context and closes it after one read. The result is
        // the user the app stored as current.
        UsuarioDAO dao = new UsuarioDAO(RuntimeEnvironment.getApplication());
        Usuario usuario = dao.getCurrentUser();
        dao.close();
        return usuario;
    }

    private static long conta(String sql, String... args) {
        // Opens a separate readable handle on each call and closes it. The args are bound to the ?
        // placeholders, and longForQuery returns the first column of the first row, here a count.
        SQLiteDatabase db = new SigmaDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase();
        long n = DatabaseUtils.longForQuery(db, sql, args);
        db.close();
        return n;
    }

    private static String hoje() {
        // The month is not padded, while the day is, so 15 December 2026 gives "15/12/2026" and 5
        // March 2026 gives "05/3/2026".
        return new SimpleDateFormat("dd/M/yyyy", Locale.getDefault()).format(new Date());
    }
}
