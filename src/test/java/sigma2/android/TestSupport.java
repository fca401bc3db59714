package sigma2.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import sigma2.server.SigmaServer;

/** Shared test steps: the server replacement on a free port, and waiting for Retrofit callbacks. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts a fresh server replacement and points the app at it, with the database chosen. The
     * preferences object and the session fields outlive a test's application: they are cleared
     * first, so each test starts as a new install.
     */
    public static SigmaServer startServer(String dbId) throws IOException {
        SigmaApplication.prefs.clear();
        SigmaApplication.usuarioCorrente = null;
        SigmaApplication.senhaCorrente = null;
        SigmaServer server = SigmaServer.start(0);
        SigmaApplication.setDomain("http://127.0.0.1:" + server.getPort() + "/");
        SigmaApplication.setDbID(dbId);
        return server;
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
}
