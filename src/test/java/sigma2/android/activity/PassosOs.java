package sigma2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TestSupport;

/** Steps shared by the tests of the work-order jobs (OsJobsTest, WorkJobsTest). */
final class PassosOs {

    private static NetworkInfo rede;

    private PassosOs() {
    }

    /** Logs in through LoginActivity as the seeded technician; the main screen it opens. */
    static MainActivity entra() {
        SigmaApplication.usuarioCorrente = "tecnico";
        SigmaApplication.senhaCorrente = "senha123";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima(login, MainActivity.class)).setup().get();
        TestSupport.waitUntil(() -> SigmaApplication.systemParams != null);
        return main;
    }

    /** The OS entry of the main menu with no work running opens the list of open orders. */
    static ConsultaOSActivity abreLista(MainActivity main) {
        main.findViewById(R.id.btnMenuOS).performClick();
        return carregada(Robolectric.buildActivity(ConsultaOSActivity.class, proxima(main, ConsultaOSActivity.class)).setup().get());
    }

    static ConsultaOSActivity carregada(ConsultaOSActivity lista) {
        TestSupport.waitUntil(() -> lista.findViewById(R.id.consultaOsCarregando).getVisibility() == View.GONE);
        return lista;
    }

    /** Logs in, lists the open (or concluded) orders and taps the one with this code. */
    static OsDetailsActivity abreOs(String codigo, boolean concluida) {
        ConsultaOSActivity lista = abreLista(entra());
        if (concluida) {
            lista.findViewById(R.id.consultaOsConcluidas).performClick();
            TestSupport.waitUntil(() -> codigos(lista).contains("OS " + codigo));
        }
        return abreDaLista(lista, "OS " + codigo);
    }

    /** Taps the row of the list that shows this code; the details screen it opens. */
    static OsDetailsActivity abreDaLista(ConsultaOSActivity lista, String codigo) {
        ListView view = lista.findViewById(R.id.consultaOsLista);
        int pos = codigos(lista).indexOf(codigo);
        view.performItemClick(view.getChildAt(pos), pos, pos);
        return Robolectric.buildActivity(OsDetailsActivity.class, proxima(lista, OsDetailsActivity.class)).setup().get();
    }

    /** The code line of each row the list shows. */
    static List<String> codigos(ConsultaOSActivity lista) {
        ListView view = lista.findViewById(R.id.consultaOsLista);
        shadowOf(view).populateItems();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            out.add(((TextView) view.getChildAt(i).findViewById(R.id.itemConsultaOsCodigo)).getText().toString());
        }
        return out;
    }

    /** Waits until a screen of this class is started (other intents, such as permission requests, are passed over). */
    static Intent proxima(Activity activity, Class<?> classe) {
        AtomicReference<Intent> achada = new AtomicReference<>();
        TestSupport.waitUntil(() -> {
            Intent i;
            while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(classe.getName())) {
                    achada.set(i);
                    return true;
                }
            }
            return false;
        });
        return achada.get();
    }

    /** Runs the started screen and hands its result back to the caller, as the system does. */
    static <T extends Activity> T abre(Activity chamador, Class<T> classe) {
        return Robolectric.buildActivity(classe, proxima(chamador, classe)).setup().get();
    }

    /** After the screen finished: gives its result to the caller for that request. */
    static void devolve(Activity chamador, Activity tela) {
        assertEquals(true, tela.isFinishing());
        shadowOf(chamador).receiveResult(tela.getIntent(), shadowOf(tela).getResultCode(), shadowOf(tela).getResultIntent());
    }

    /** What an entity picker hands back for a tapped row. */
    static void escolhe(Activity chamador, Intent pedido, String codigo, String descricao) {
        shadowOf(chamador).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE, codigo)
                .putExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION, descricao));
    }

    /** Waits for an alert whose message contains the text. */
    static AlertDialog alerta(String texto) {
        AtomicReference<AlertDialog> achado = new AtomicReference<>();
        TestSupport.waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView msg = d == null ? null : d.findViewById(android.R.id.message);
            if (d instanceof AlertDialog && d.isShowing() && msg != null && msg.getText().toString().contains(texto)) {
                achado.set((AlertDialog) d);
                return true;
            }
            return false;
        });
        return achado.get();
    }

    static void clica(AlertDialog dialog, int botao) {
        dialog.getButton(botao).performClick();
        TestSupport.waitUntil(() -> true);
    }

    /** The "key value" rows of a details screen (resumeos_wrapper). */
    static List<String> linhas(Activity detalhes) {
        ViewGroup wrapper = detalhes.findViewById(R.id.resumeos_wrapper);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            TextView chave = wrapper.getChildAt(i).findViewById(R.id.key);
            if (chave != null) {
                out.add(chave.getText() + " " + ((TextView) wrapper.getChildAt(i).findViewById(R.id.value)).getText());
            }
        }
        return out;
    }

    /** Every view under root (root first), for screens built in code. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    static <V extends View> V achaView(View root, Class<V> tipo, Predicate<V> teste) {
        for (View v : views(root)) {
            if (tipo.isInstance(v) && teste.test(tipo.cast(v))) {
                return tipo.cast(v);
            }
        }
        return null;
    }

    /** A finger stroke across a view. */
    static void risca(View view) {
        long t = SystemClock.uptimeMillis();
        float w = view.getWidth(), h = view.getHeight();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w * 0.9f, h * 0.6f, 0));
    }

    /** Signs in AssinaturaActivity (started by the caller) with this name; its result goes back to the caller. */
    static void assina(Activity chamador, String nome) {
        AssinaturaActivity tela = abre(chamador, AssinaturaActivity.class);
        ((TextView) tela.findViewById(R.id.edtAssinaturaNome)).setText(nome);
        risca(((ViewGroup) tela.findViewById(R.id.quadroAssinatura)).getChildAt(0));
        tela.findViewById(R.id.btnSalvarAssinatura).performClick();
        TestSupport.waitUntil(tela::isFinishing);
        devolve(chamador, tela);
    }

    /**
     * In LancarIntervencaoActivity (started by the caller): cause C01 and defect DF01 from their
     * pickers, the second solution (SL02) from the server's list; its result goes back to the caller.
     */
    static void lancaIntervencao(Activity chamador) {
        LancarIntervencaoActivity tela = abre(chamador, LancarIntervencaoActivity.class);
        tela.findViewById(R.id.lancarIntervencaoBuscarCausa).performClick();
        escolhe(tela, proxima(tela, CausaActivity.class), "C01", "Desgaste natural");
        tela.findViewById(R.id.lancarIntervencaoBuscarDefeito).performClick();
        escolhe(tela, proxima(tela, DefeitoActivity.class), "DF01", "Rolamento travado");
        tela.findViewById(R.id.lancarIntervencaoBuscarSolucao).performClick();
        // the solutions' list dialog, once the server's list arrived
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("DF01 - Rolamento travado", ((TextView) tela.findViewById(R.id.lancarIntervencaoDefeito)).getText().toString());
        assertEquals("SL02 - Ajuste e limpeza", ((TextView) tela.findViewById(R.id.lancarIntervencaoSolucao)).getText().toString());
        tela.findViewById(R.id.lancarIntervencaoConfirmar).performClick();
        devolve(chamador, tela);
    }

    static ConnectivityManager conectividade() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Takes the connection away (false) or gives it back. */
    static void conexao(boolean ligada) {
        if (conectividade().getActiveNetworkInfo() != null) {
            rede = conectividade().getActiveNetworkInfo();
        }
        shadowOf(conectividade()).setActiveNetworkInfo(ligada ? rede : null);
    }
}
