package sigma2.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import retrofit2.Call;

import sigma2.android.activity.LoginActivity;
import sigma2.android.activity.MainActivity;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.utils.PreferencesManager;
import sigma2.server.SigmaServer;

/** Shared test steps: the server replacement on a free port, and waiting for Retrofit callbacks. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts a fresh server replacement and points the app at it, with the database chosen, after
     * clearing what an earlier test left (limpaSessao), so each test starts as a new install.
     */
    public static SigmaServer startServer(String dbId) throws IOException {
        limpaSessao();
        SigmaServer server = SigmaServer.start(0);
        SigmaApplication.setDomain("http://127.0.0.1:" + server.getPort() + "/");
        SigmaApplication.setDbID(dbId);
        return server;
    }

    /**
     * Forgets what an earlier test left in this process (the preferences object is made once per
     * process): the stored preferences and the session held in memory.
     */
    public static void limpaSessao() {
        SigmaApplication.prefs.clear();
        PreferencesManager.storeSubDomain.edit().clear().apply();
        SigmaApplication.domain = null;
        SigmaApplication.dbId = null;
        SigmaApplication.usuarioCorrente = null;
        SigmaApplication.senhaCorrente = null;
        SigmaApplication.nomeCorrente = null;
        SigmaApplication.funcionarioCorrente = null;
        SigmaApplication.systemParams = null;
        SigmaApplication.demo = false;
    }

    /**
     * Stops the server once the calls a screen still had under way have answered (their callbacks
     * run on this test's main looper), so none fails into the next test's start.
     */
    public static void paraServidor(SigmaServer server) {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds (callbacks come on it), or fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Logs in through LoginActivity (the server and database already chosen) and opens the
     * MainActivity it starts, with its form settings loaded.
     */
    public static MainActivity entra(String usuario, String senha) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etLoginEmail)).setText(usuario);
        ((EditText) login.findViewById(R.id.etLoginSenha)).setText(senha);
        login.findViewById(R.id.btnLogin).performClick();
        waitUntil(() -> login.isFinishing());
        Intent main = shadowOf(login).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitUntil(() -> SigmaApplication.systemParams != null);
        // what is left is LoginActivity's request for the device permissions
        shadowOf(login).clearNextStartedActivities();
        return activity;
    }

    /** The text a screen's TextView shows. */
    public static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Enqueues a call through the app's client and waits for its answer. */
    public static <T> T chama(Context context, Call<T> call) {
        AtomicReference<T> body = new AtomicReference<>();
        AtomicReference<Boolean> feito = new AtomicReference<>(false);
        call.enqueue(new CustomCallbackHandler<T>(context) {
            @Override
            protected String onSuccess(T response) {
                body.set(response);
                return null;
            }

            @Override
            protected void onRequestDone() {
                feito.set(true);
            }
        });
        waitUntil(feito::get);
        return body.get();
    }
}
