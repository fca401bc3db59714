/*
 * Robolectric tests that each start a fresh server replacement with the database "sigma_matriz",
 * log in through TestSupport.entra, and then drive the main screen by clicking its views. The
 * helper abre checks which activity a click started and builds that screen so the next steps can
 * continue inside it. The tests cover the menu buttons and drawer entries, the refusal shown to a
 * user without permissions, push messages handed to the service the manifest declares, the
 * personal photo and logo choices, a language choice that persists across logins, and the
 * permission handling of the camera and web screens. The server is stopped after each test, once
 * pending callbacks have been given time to run.
 */
package sigma2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sigma2.android.NavegacaoLateralFragment;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TestSupport;
import sigma2.android.abas.ControleAbasSS;
import sigma2.android.cadastros_basicos.ActivityCadastrosBasicosIndex;
import sigma2.android.check_list.ListaCheckListActivity;
import sigma2.android.customizacao_pessoal.TiraFotoImagenPessoal;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.fragments.NotificationsFragment;
import sigma2.android.qrcode.QrCodeReaderActivity;
import sigma2.android.sobre.CarregarLogotipo;
import sigma2.android.utils.PreferencesManager;
import sigma2.android.utils.SigmaUtils;
import sigma2.server.SigmaServer;

/**
 * The main screen after a login against the server replacement: the menu's buttons and the side
 * drawer's entries, each to its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuWalkTest {

    /**
     * A new server is created for each test, so no test depends on data another one left behind.
     */
    private SigmaServer server;

    @Before
    public void inicio() throws Exception {
        // startServer first clears the stored preferences and the session held in memory, so every
        // test starts as if on a fresh install.
        server = TestSupport.startServer("sigma_matriz");
    }

    @After
    public void fim() {
        // paraServidor lets callbacks still under way answer before the server stops, so none
        // fails inside the next test.
        TestSupport.paraServidor(server);
    }

    @Test
    public void cadaBotaoECadaEntradaDoMenuLateralAbremSuaTela() {
        // The NFC feature is set before login, so NfcAdapter.getDefaultAdapter gets an adapter
        // that can then be enabled for the NFC button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);

        // getNextStartedActivity consumes each intent, so each abre call checks only the screen
        // started by its own click.
        abre(main, R.id.btnMenuSS, ControleAbasSS.class);
        abre(main, R.id.btnMenuOS, ConsultaOSActivity.class);
        abre(main, R.id.btnMenuQRCode, QrCodeReaderActivity.class);
        abre(main, R.id.btnMenuCadastros, ActivityCadastrosBasicosIndex.class);
        abre(main, R.id.btnMenuCheckList, ListaCheckListActivity.class);
        abre(main, R.id.btnMenuNFC, NFCActivity.class);

        // Notifications open as a fragment inside the main screen rather than as a new activity;
        // onBackPressed removes it again before the next button is tried.
        main.findViewById(R.id.btnMenuNotificacoes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NotificationsFragment);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.btnMenuDadosOffline).performClick();
        // The progress dialog is captured right away, because later dialogs would replace the one
        // that getLatestDialog returns.
        Dialog progresso = ShadowDialog.getLatestDialog();
        assertTrue(progresso.isShowing());
        // Waits until the sync has hidden the dialog, and only then checks the toast that confirms
        // the sync.
        TestSupport.waitUntil(() -> !progresso.isShowing());
        assertEquals(main.getString(R.string.dadosSincronizados), ShadowToast.getTextOfLatestToast());

        // The drawer's loading bar shows and hides.
        NavegacaoLateralFragment gaveta = (NavegacaoLateralFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        gaveta.showLoading();
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBarMain).getVisibility());
        gaveta.hideLoading();
        assertEquals(View.GONE, main.findViewById(R.id.progressBarMain).getVisibility());

        // Home is where the drawer already is: nothing opens.
        main.findViewById(R.id.btnHomeXmlNavigation).performClick();
        // Null here means the Home click queued no intent at all.
        assertNull(shadowOf(main).getNextStartedActivity());
        abre(main, R.id.btnPoliticaPrivacidade, PoliticaPrivacidadeActivity.class);
        abre(main, R.id.usuarioImgNavigation, TiraFotoImagenPessoal.class);
        abre(main, R.id.btnCarregarLogoXmlNavigation, CarregarLogotipo.class);

        main.findViewById(R.id.btnTrocarIdiomaXmlNavigation).performClick();
        // Confirming the language dialog restarts the main screen; abre with 0 clicks nothing and
        // only waits for that restart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        abre(main, 0, MainActivity.class);

        abre(main, R.id.btnChangeDatabase, ChooseDatabaseActivity.class);

        main.findViewById(R.id.btnLogoutXmlNavigation).performClick();
        // Confirming logout must lead to the database choice screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        abre(main, 0, ChooseDatabaseActivity.class);
    }

    @Test
    public void semPermissaoRecebeRecusa() {
        // This login's user gets the refusal dialog on the three buttons below but can still open
        // the SS screen.
        MainActivity main = TestSupport.entra("visitante", "visita123");
        for (int botao : new int[]{R.id.btnMenuOS, R.id.btnMenuCadastros, R.id.btnMenuCheckList}) {
            main.findViewById(botao).performClick();
            // Each click must show the denial dialog's title and start no screen; dismissing it
            // means the next loop turn reads a fresh dialog.
            assertEquals(main.getString(R.string.permissao_negada_titulo),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            assertNull(shadowOf(main).getNextStartedActivity());
        }
        // Viewing every SS is enough for the SS screens.
        abre(main, R.id.btnMenuSS, ControleAbasSS.class);
    }

    @Test
    public void notificacoesRecebidas() throws Exception {
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        main.findViewById(R.id.btnMenuNotificacoes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after login the list is empty, so the empty-state text shows.
        assertTrue(main.findViewById(R.id.txtSemNotificacoes).isShown());
        main.onBackPressed();

        // An observer of the notifications learns of each one as it is kept.
        List<Integer> avisos = new ArrayList<>();
        // The observer records the list size each time it is notified; two messages must therefore
        // give [1, 2].
        PreferencesManager.NotificationObservable observador = lista -> avisos.add(lista.size());
        SigmaApplication.prefs.addNotificationObservable(observador);
        recebe(main, "OS 1001", "Ruído na prensa");
        recebe(main, "SS 104 aprovada", "Gerada a OS 1004");
        SigmaApplication.prefs.removeNotificationObservable(observador);
        assertEquals(List.of(1, 2), avisos);
        main.findViewById(R.id.btnMenuNotificacoes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = main.findViewById(R.id.listNotificacoes);
        // The list holds both messages, newest first: item 0 is the second one received.
        assertEquals(2, lista.getAdapter().getCount());
        View primeira = lista.getAdapter().getView(0, null, lista);
        assertEquals("SS 104 aprovada", ((TextView) primeira.findViewById(android.R.id.text1)).getText().toString());
        View segunda = lista.getAdapter().getView(1, null, lista);
        String hoje = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
        // The older item's second line is its body, then a newline, then today's date in
        // dd/MM/yyyy.
        assertTrue(((TextView) segunda.findViewById(android.R.id.text2)).getText().toString().startsWith("Ruído na prensa\n" + hoje));

        // The newest notification's tap opens the list on a new main screen once, however often it resumes.
        NotificationManager notificacoes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notificacoes).size());
        // Each message also posts a system notification on the app's channel; this one carries the
        // SS 104 title.
        Notification ultima = shadowOf(notificacoes).getNotification(2);
        assertEquals(SigmaApplication.CHANNEL_ID, ultima.getChannelId());
        assertEquals("SS 104 aprovada", shadowOf(ultima).getContentTitle().toString());
        // A new main screen is launched with the intent saved in the notification; pausing and
        // resuming it twice must still leave a single back-stack entry, so the list is opened once
        // only.
        ActivityController<MainActivity> tocada = Robolectric.buildActivity(MainActivity.class, shadowOf(ultima.contentIntent).getSavedIntent()).setup();
        tocada.pause().resume().pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tocada.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NotificationsFragment);
        assertEquals(1, tocada.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    /** Delivers a push message as Firebase does: to the service the manifest declares for its event. */
    private static void recebe(Context context, String titulo, String texto) throws Exception {
        // The action and the gcm.notification extras follow the form Firebase messaging uses, and
        // setPackage restricts resolution to this app.
        Intent evento = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName())
                .putExtra("gcm.notification.title", titulo).putExtra("gcm.notification.body", texto);
        ResolveInfo receptor = context.getPackageManager().resolveService(evento, 0);
        // The service is found by resolving the intent against the manifest, then created and
        // started with that same intent.
        Robolectric.buildService(Class.forName(receptor.serviceInfo.name).asSubclass(Service.class), evento).create().startCommand(0, 1);
    }

    @Test
    public void fotoELogotipoPeloMenuLateral() throws Exception {
        MainActivity main = TestSupport.entra("tecnico", "senha123");

        TiraFotoImagenPessoal foto = abre(main, R.id.usuarioImgNavigation, TiraFotoImagenPessoal.class);
        foto.findViewById(R.id.btnTirarFoto).performClick();
        // The photo button must request the camera; its answer carries a 120 px red bitmap in the
        // "data" extra.
        Intent camera = shadowOf(foto).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(foto).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", imagem(120, Color.RED)));
        assertTrue(foto.isFinishing());
        // The current user's stored photo path must name a file that is not empty.
        String caminho = usuario().getCaminhoDB();
        assertTrue(new File(caminho).length() > 0);

        CarregarLogotipo logo = abre(main, R.id.btnCarregarLogoXmlNavigation, CarregarLogotipo.class);
        logo.findViewById(R.id.btnEscolherLogotipo).performClick();
        Intent galeria = shadowOf(logo).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        // A 200 px blue PNG written to the cache directory stands in for the gallery choice,
        // passed back to the screen as a file Uri.
        File escolhida = new File(logo.getCacheDir(), "marca.png");
        try (FileOutputStream out = new FileOutputStream(escolhida)) {
            imagem(200, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(logo).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(escolhida)));
        ImageView mostrado = logo.findViewById(R.id.imgLogotipo);
        // CarregarLogotipo copied and displayed the chosen image, so a pixel near the corner is
        // blue.
        assertEquals(Color.BLUE, ((BitmapDrawable) mostrado.getDrawable()).getBitmap().getPixel(10, 10));

        // A language choice restarts the main screen.
        escolheIdioma(main, 0);
        MainActivity nova = abre(main, 0, MainActivity.class);
        // The new main screen's drawer shows the personal photo (drawn round, 75 px).
        ImageView retrato = nova.findViewById(R.id.usuarioImgNavigation);
        Bitmap desenhado = ((BitmapDrawable) retrato.getDrawable()).getBitmap();
        // The drawer redraws the photo at 75 px; pixel (37, 37) is its centre, because indexes run
        // from 0 to 74.
        assertEquals(75, desenhado.getWidth());
        int centro = desenhado.getPixel(37, 37);
        // The tolerance accepts near-red values that scaling and round clipping may leave at that
        // pixel.
        assertTrue(Color.red(centro) > 240 && Color.green(centro) < 16 && Color.blue(centro) < 16);
    }

    @Test
    public void idiomaPeloMenuLateral() {
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        assertEquals("Início", TestSupport.texto(main, R.id.btnHomeXmlNavigation));
        // A Portuguese (Brazil) device: the dialog preselects Portuguese; English is chosen.
        assertEquals(0, escolheIdioma(main, 1));
        assertEquals("Home", TestSupport.texto(abre(main, 0, MainActivity.class), R.id.btnHomeXmlNavigation));
        assertEquals("en,US", SigmaUtils.idiomaSelecionado(main, "", 1));

        // A new login keeps English; then Portuguese is chosen, and kept at the next login.
        MainActivity depois = TestSupport.entra("tecnico", "senha123");
        assertEquals("Home", TestSupport.texto(depois, R.id.btnHomeXmlNavigation));
        assertEquals(1, escolheIdioma(depois, 0));
        assertEquals("Início", TestSupport.texto(abre(depois, 0, MainActivity.class), R.id.btnHomeXmlNavigation));
        MainActivity outraVez = TestSupport.entra("tecnico", "senha123");
        assertEquals("Início", TestSupport.texto(outraVez, R.id.btnHomeXmlNavigation));
        // After Portuguese is chosen again, the next login keeps it: the dialog preselects index
        // 0.
        assertEquals(0, escolheIdioma(outraVez, 0));
    }

    @Test
    public void telasWebECameraEMicrofone() {
        Intent reuniao = new Intent(RuntimeEnvironment.getApplication(), MachineCamera.class)
                .putExtra("link_meeting", "https://reuniao.example/sala").putExtra("name_meeting", "Reunião da manutenção");
        // MachineCamera is started with a meeting link and a meeting name in its extras.
        MachineCamera camera = Robolectric.buildActivity(MachineCamera.class, reuniao).setup().get();
        // One request for both permissions, and no warning before its answer; both granted, the meeting stays.
        ShadowActivity.PermissionsRequest pedido = shadowOf(camera).getLastRequestedPermission();
        // Exactly one request asks for both permissions, in this order, and no dialog is shown
        // before it is answered.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), List.of(pedido.requestedPermissions));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedido.requestedPermissions);
        // In both results 0 is PackageManager.PERMISSION_GRANTED; with both granted, the screen
        // must neither warn nor finish.
        camera.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{0, 0});
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(camera.isFinishing());

        // The search page gets camera and microphone; a page of another address does not.
        ChatGptWebView chat = Robolectric.buildActivity(ChatGptWebView.class).setup().get();
        WebChromeClient cliente = shadowOf((WebView) chat.findViewById(R.id.webview_chatgpt)).getWebChromeClient();
        List<String> respostas = new ArrayList<>();
        // The same request is sent from two origins: the first must be granted and the second
        // denied, each answer recorded by grant or deny.
        for (String origem : new String[]{"http://203.0.113.10:8080/", "http://outra.example/"}) {
            cliente.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origem); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] recursos) { respostas.add("concedida"); }
                public void deny() { respostas.add("negada"); }
            });
        }
        // Lets any answers posted to the main looper run before the list of answers is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("concedida", "negada"), respostas);
    }

    /** Opens the drawer's language dialog, picks a language and confirms: the one it had preselected. */
    private static int escolheIdioma(MainActivity main, int idioma) {
        main.findViewById(R.id.btnTrocarIdiomaXmlNavigation).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // The checked position is read before clicking a new item, so the method returns the
        // language that had been preselected.
        int marcado = dialogo.getListView().getCheckedItemPosition();
        shadowOf(dialogo).clickOnItem(idioma);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the restart that confirming posts, so its intent is queued when the caller calls
        // abre.
        shadowOf(Looper.getMainLooper()).idle();
        return marcado;
    }

    /** Clicks the view (0: none), waits for the screen it starts and opens it. */
    private static <T extends Activity> T abre(Activity origem, int view, Class<T> tela) {
        if (view != 0) {
            origem.findViewById(view).performClick();
        }
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity then
        // takes it.
        TestSupport.waitUntil(() -> shadowOf(origem).peekNextStartedActivity() != null);
        Intent intent = shadowOf(origem).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        // The intent is replayed into a new activity with setup, because Robolectric does not open
        // the started screen by itself.
        T aberta = Robolectric.buildActivity(tela, intent).setup().get();
        assertFalse(aberta.isFinishing());
        return aberta;
    }

    private static Bitmap imagem(int lado, int cor) {
        // Makes a square bitmap of one solid colour, so a single pixel is enough to identify it.
        Bitmap b = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        b.eraseColor(cor);
        return b;
    }

    private static Usuario usuario() {
        // Reads the logged-in user through a DAO and closes it before returning.
        UsuarioDAO dao = new UsuarioDAO(RuntimeEnvironment.getApplication());
        Usuario u = dao.getCurrentUser();
        dao.close();
        return u;
    }
}
