package sigma2.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import sigma2.android.SigmaApplication;
import sigma2.android.activity.ChooseDatabaseActivity;
import sigma2.android.activity.MainActivity;

/**
 * Timer de inatividade das telas principais: sem toque do usuário por DISCONNECT_TIMEOUT, faz o
 * logout como o MainActivity (limpa a sessão e abre a escolha do banco).
 */
public class DetectInactivity {

    private static final String TAG = "DetectInactivity";

    /** 10 minutos sem interação. */
    public static final long DISCONNECT_TIMEOUT = 10 * 60 * 1000;

    private static Handler handler;
    private static WeakReference<Activity> tela = new WeakReference<>(null);

    private static final Runnable desconecta = new Runnable() {
        @Override
        public void run() {
            Activity activity = tela.get();
            if (activity == null)
                return;
            Log.d(TAG, "inatividade: logout em " + activity.getClass().getSimpleName());
            Context app = activity.getApplicationContext();
            SigmaApplication.logout(app);
            Intent intent = new Intent(app, ChooseDatabaseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
            activity.finish();
            tela = new WeakReference<>(null);
        }
    };

    /** Passa a vigiar esta tela e (re)inicia o timer. */
    public static void initDetectInactivity(Activity activity) {
        tela = new WeakReference<>(activity);
        resetDisconnectTimer();
    }

    /** Reinicia a contagem (a cada interação do usuário). */
    public static void resetDisconnectTimer() {
        stopHandler();
        handler().postDelayed(desconecta, DISCONNECT_TIMEOUT);
    }

    public static void stopHandler() {
        handler().removeCallbacks(desconecta);
    }

    private static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper())
            handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** Para o timer quando quem o vigia é a tela principal (outra tela vem à frente). */
    public static void stopDetectInactivityOfMain() {
        if (tela.get() instanceof MainActivity) {
            stopHandler();
            tela = new WeakReference<>(null);
        }
    }
}
