/*
 * Drives the QR-code menu end to end under Robolectric against a SigmaServer that each test starts
 * from the "sigma_matriz" data and stops afterwards. A scenario logs in, writes a QR PNG where
 * CameraStandIn makes QrCodeReaderActivity look, returns the reader's result to MainActivity and
 * builds the MenuQRCodeActivity it starts. Robolectric records started screens but does not launch
 * them, so toca returns the next started intent and tests build those screens themselves.
 * Assertions read views, toasts, dialogs, the prefs queues or server.rows. Offline cases switch
 * the active network through the ConnectivityManager shadow, and the helper restores it by passing
 * back the value it returned.
 */
package sigma2.android.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TestSupport;
import sigma2.android.activity.AberturaDeOSActivity;
import sigma2.android.activity.AberturaDeSSActivity;
import sigma2.android.activity.ConsultaOSActivity;
import sigma2.android.activity.LoginActivity;
import sigma2.android.activity.MainActivity;
import sigma2.android.activity.OSIniciadaActivity;
import sigma2.android.service.RetrofitClient;
import sigma2.server.SigmaServer;

/**
 * Jobs of the QR-code menu from the main menu, against the server replacement: scan a code, its
 * asset types, technical sheet and schedules, pending work, open SS / OS (simple and full mode,
 * offline queue sent when the network returns) and history. The camera is a device: its stand-in
 * reads a PNG made here with ZXing's encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeJobsTest {

    /**
     * Grid positions of the six menu entries; lerCodigo checks that the adapter holds six, and
     * toca uses these as both position and index.
     */
    private static final int FICHA = 0, PROGRAMACOES = 1, PENDENCIAS = 2, ABRIR_SS = 3, ABRIR_OS = 4, HISTORICO = 5;

    /**
     * One server per test: rows and row counts are read straight from it to see what the app sent.
     */
    private SigmaServer server;

    @Before
    public void servidor() throws Exception {
        // The data set name is the same one every server.rows call reads.
        server = TestSupport.startServer("sigma_matriz");
    }

    @After
    public void para() {
        TestSupport.paraServidor(server);
    }

    @Test
    public void lerCodigo() throws Exception {
        MainActivity main = entra();
        MenuQRCodeActivity menu = menu(main, "M01");
        // The header is the label, a space and the scanned code.
        assertEquals(menu.getString(R.string.lblTextViewInfoMaqOrEquip) + " M01",
                ((TextView) menu.findViewById(R.id.infomaqouequip)).getText().toString());
        assertEquals(6, ((GridView) menu.findViewById(R.id.gridviewqrc)).getAdapter().getCount());

        // A code the server does not know: its message, and the menu closes.
        MenuQRCodeActivity desconhecido = menu(main, "X-999");
        // The unknown code shows a toast and finishes the menu; menu's wait ends on isFinishing
        // instead of the grid.
        assertEquals(menu.getString(R.string.invalid_scanned_code), ShadowToast.getTextOfLatestToast());
        assertTrue(desconhecido.isFinishing());
    }

    @Test
    public void tiposDoAtivo() throws Exception {
        MenuQRCodeActivity menu = menu(entra(), "CMP-01");
        // CMP-01 is known under two types, so the menu opens a chooser listing them.
        AlertDialog escolha = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("MAQUINA", "TAG"), itens(escolha));

        // OK without a type asks for one, and its Ok brings the chooser back.
        clica(escolha, DialogInterface.BUTTON_POSITIVE);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Atenção", shadowOf(aviso).getTitle().toString());
        clica(aviso, DialogInterface.BUTTON_NEUTRAL);
        escolha = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is TAG, the second entry asserted above.
        shadowOf(escolha).clickOnItem(1);
        clica(escolha, DialogInterface.BUTTON_POSITIVE);
        assertFalse(escolha.isShowing());

        // The chosen type (TAG) decides the column: the sheet keeps the tag's rows only.
        Intent ficha = toca(menu, FICHA);
        // The sheet and the history receive the chosen column under keys of different case,
        // "ESCOLHIDO" and "escolhido".
        assertEquals("TAG_CODIGO", ficha.getStringExtra("ESCOLHIDO"));
        assertEquals(List.of("Tensão do painel: 380 V"), linhas(Robolectric.buildActivity(FichaTecnicaActivity.class, ficha)
                .setup().get().findViewById(R.id.fichaTecnicaLista)));
        assertEquals("TAG_CODIGO", toca(menu, HISTORICO).getStringExtra("escolhido"));
    }

    @Test
    public void fichaTecnicaEProgramacoes() throws Exception {
        MenuQRCodeActivity menu = menu(entra(), "M01");
        // M01 has a single type, so no chooser appears and the sheet opens directly.
        Activity ficha = Robolectric.buildActivity(FichaTecnicaActivity.class, toca(menu, FICHA)).setup().get();
        assertEquals(List.of("Potência: 15 kW", "Fabricante: Romi"), linhas(ficha.findViewById(R.id.fichaTecnicaLista)));

        Activity progs = Robolectric.buildActivity(ProgramacoesActivity.class, toca(menu, PROGRAMACOES)).setup().get();
        ListView lista = progs.findViewById(R.id.programacoesLista);
        // Each schedule row uses a two-line layout: code and name in text1, date in text2.
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("PRG10 - Lubrificação semanal", ((TextView) linha.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("2026-12-21", ((TextView) linha.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void pendencias() throws Exception {
        MenuQRCodeActivity menu = menu(entra(), "M01");
        Intent consulta = toca(menu, PENDENCIAS);
        assertEquals(ConsultaOSActivity.class.getName(), consulta.getComponent().getClassName());
        // With nothing running, the pending entry opens the order query and lists order 1003.
        assertEquals(List.of("OS 1003"), ordens(consulta));

        // With work running on an order (started from its details), that order's screen opens.
        assertTrue(RetrofitClient.connect().startWorking("1003", "08:00").execute().body().isSuccess());
        Intent iniciada = toca(menu, PENDENCIAS);
        assertEquals(OSIniciadaActivity.class.getName(), iniciada.getComponent().getClassName());
        assertEquals("1003", iniciada.getStringExtra(OSIniciadaActivity.OS_CODIGO_PARAM));
        Activity tela = Robolectric.buildActivity(OSIniciadaActivity.class, iniciada).setup().get();
        // The started-work screen fills its text asynchronously, so the test waits for it.
        TestSupport.waitUntil(() -> textos(tela.getWindow().getDecorView()).contains("Serviço iniciado na OS 1003"));
    }

    @Test
    public void abrirSsEOsModoSimples() throws Exception {
        MenuQRCodeActivity menu = menu(entra(), "CMP-01");
        // Item 0 picks the machine type for the code.
        escolheTipo(0);

        // Spinner index 1 for the SS gives TIP_OS_COD "2"; index 0 for the OS below gives "1", and
        // the offline test shows the same mapping with the indexes swapped.
        modoSimples(menu, ABRIR_SS, "Vazamento no compressor", 1);
        TestSupport.waitUntil(() -> "SS 104 aberta com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        // The toast carries the code the server assigned, and linha finds that row.
        Map<String, Object> ss = linha("ss", "SS_CODIGO", "104");
        assertEquals("Vazamento no compressor", ss.get("SS_DESCRIC"));
        assertEquals("2", ss.get("TIP_OS_COD"));
        // The SS row carries the compressor's department, sector, process and cost center taken
        // from the server data, not typed in the dialog.
        assertEquals(List.of("CMP-01", "D03", "S30", "P300", "CC30"), List.of(ss.get("MAQ_CODIGO"), ss.get("DEP_CODIGO"),
                ss.get("SET_CODIGO"), ss.get("PROC_CODIG"), ss.get("CC_CODIGO")));

        modoSimples(menu, ABRIR_OS, "Trocar filtro do compressor", 0);
        TestSupport.waitUntil(() -> "OS 1004 aberta com sucesso!".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, Object> os = linha("os", "OS_CODIGO", "1004");
        assertEquals("Trocar filtro do compressor", os.get("OS_DESCRIC"));
        assertEquals(List.of("1", "CMP-01", "D03"), List.of(os.get("TIP_OS_COD"), os.get("MAQ_CODIGO"), os.get("DEP_CODIGO")));
    }

    @Test
    public void abrirSsEOsModoCompleto() throws Exception {
        MenuQRCodeActivity menu = menu(entra(), "CMP-01");
        // Item 1 picks TAG, and the full-mode intents carry that column and the scanned code.
        escolheTipo(1);

        Intent ss = modoCompleto(menu, ABRIR_SS);
        assertEquals(AberturaDeSSActivity.class.getName(), ss.getComponent().getClassName());
        assertEquals(List.of("TAG_CODIGO", "CMP-01"), List.of(ss.getStringExtra("escolhido"), ss.getStringExtra("codigo")));
        assertHierarquia(Robolectric.buildActivity(AberturaDeSSActivity.class, ss).setup().get());

        Intent os = modoCompleto(menu, ABRIR_OS);
        assertEquals(AberturaDeOSActivity.class.getName(), os.getComponent().getClassName());
        assertHierarquia(Robolectric.buildActivity(AberturaDeOSActivity.class, os).setup().get());
    }

    @Test
    public void abrirOfflineEnviaQuandoARedeVolta() throws Exception {
        MainActivity main = entra();
        // An online visit to the simple form keeps the OS types for offline use.
        MenuQRCodeActivity online = menu(main, "M01");
        // The simple dialog is opened online and dismissed without confirming, only to keep the OS
        // types for later offline use.
        toca(online, ABRIR_SS);
        clica(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> dialogoDescricao() != null);
        dialogoDescricao().dismiss();

        // Counts before going offline, so the wait below can see exactly one new row in each
        // table.
        int ordens = server.rows("sigma_matriz", "os").size();
        int solicitacoes = server.rows("sigma_matriz", "ss").size();
        // null makes the device offline; the previous network is kept to restore it later.
        NetworkInfo rede = rede(null);
        MenuQRCodeActivity offline = menu(main, "CMP-01");
        modoSimples(offline, ABRIR_SS, "Ruído no compressor", 0);
        // Offline, confirming queues the SS in prefs and shows the offline message instead of a
        // server code.
        assertEquals(offline.getString(R.string.msgTelaAberturaDeSSAbertaModoOffline), ShadowToast.getTextOfLatestToast());
        modoSimples(offline, ABRIR_OS, "Drenar o compressor", 1);
        assertEquals(offline.getString(R.string.msgTelaAberturaDeOSAbertaModoOffline), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SigmaApplication.prefs.getSsOfflineTemporario().size());
        assertEquals(1, SigmaApplication.prefs.getOsOfflineTemporario().size());

        // The network returns: the main screen's receiver sends the queue.
        rede(rede);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receiver on the paused main looper; idleFor then advances its clock
        // three seconds so that work posted with a delay up to then also runs.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestSupport.waitUntil(() -> server.rows("sigma_matriz", "os").size() == ordens + 1
                && server.rows("sigma_matriz", "ss").size() == solicitacoes + 1);
        // The queued SS and OS get codes 104 and 1004 on this test's fresh server, the same codes
        // the simple-mode test gets.
        Map<String, Object> ss = linha("ss", "SS_CODIGO", "104");
        assertEquals(List.of("Ruído no compressor", "1", "CMP-01", "D03", "S30"), List.of(ss.get("SS_DESCRIC"), ss.get("TIP_OS_COD"),
                ss.get("MAQ_CODIGO"), ss.get("DEP_CODIGO"), ss.get("SET_CODIGO")));
        Map<String, Object> os = linha("os", "OS_CODIGO", "1004");
        assertEquals(List.of("Drenar o compressor", "2", "CMP-01", "P300"), List.of(os.get("OS_DESCRIC"), os.get("TIP_OS_COD"),
                os.get("MAQ_CODIGO"), os.get("PROC_CODIG")));
        // Both queues are empty once sent.
        assertEquals(0, SigmaApplication.prefs.getSsOfflineTemporario().size());
        assertEquals(0, SigmaApplication.prefs.getOsOfflineTemporario().size());
    }

    @Test
    public void historico() throws Exception {
        Intent consulta = toca(menu(entra(), "M01"), HISTORICO);
        // M01 has one type, so history receives the machine column, and the history flag travels
        // as the string "true".
        assertEquals(List.of("M01", "MAQ_CODIGO", "true"), List.of(consulta.getStringExtra("codigo"),
                consulta.getStringExtra("escolhido"), consulta.getStringExtra("history")));
        assertEquals(List.of("OS 990"), ordens(consulta));
    }

    @Test
    public void leitorSemImagemOuSemCodigo() throws Exception {
        File foto = new File(RuntimeEnvironment.getApplication().getFilesDir(), CameraStandIn.DEFAULT_FILE);
        // Removing the picture makes the reader start with no image and show that message.
        foto.delete();
        Activity leitor = Robolectric.buildActivity(QrCodeReaderActivity.class).setup().get();
        TextView mensagem = leitor.findViewById(R.id.qrCodeReaderMensagem);
        View tentar = leitor.findViewById(R.id.qrCodeReaderTentarNovamente);
        assertEquals(leitor.getString(R.string.qrLeitorSemImagem), mensagem.getText().toString());

        // A picture without a code, then the code in sight and "try again".
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", foto);
        // A plain black 120×120 image holds no code, so try again reads it and reports no code
        // while keeping the button visible.
        tentar.performClick();
        assertEquals(leitor.getString(R.string.qrLeitorSemCodigo), mensagem.getText().toString());
        assertEquals(View.VISIBLE, tentar.getVisibility());
        // With a real code in the file, try again finishes the reader and returns the text under
        // SCANNED_QR_CODE.
        gravaQrCode(foto, "E01");
        tentar.performClick();
        assertTrue(leitor.isFinishing());
        assertEquals("E01", shadowOf(leitor).getResultIntent().getStringExtra(QrCodeReaderActivity.SCANNED_QR_CODE));
    }

    @Test
    public void semFichaProgramacaoOuPermissao() throws Exception {
        // The visitor may not open SS or OS; the equipment E01 has no sheet and no schedules.
        MenuQRCodeActivity menu = menu(entra("visitante", "visita123"), "E01");
        // With nothing to show, the entry raises a toast and starts nothing, so toca returns null.
        assertNull(toca(menu, FICHA));
        assertEquals(menu.getString(R.string.msgTelaMenuQrCodeNaoEncontrado), ShadowToast.getTextOfLatestToast());
        assertNull(toca(menu, PROGRAMACOES));
        assertEquals(menu.getString(R.string.msgTelaMenuQrCodeNaoEncontrado), ShadowToast.getTextOfLatestToast());
        for (int posicao : new int[]{ABRIR_SS, ABRIR_OS}) {
            // The SS and OS entries show a permission-denied alert instead of the simple/full
            // choice.
            toca(menu, posicao);
            assertEquals(menu.getString(R.string.permissao_negada_mensagem),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void aberturaPedeConexaoEDescricao() throws Exception {
        MenuQRCodeActivity menu = menu(entra(), "M01");
        // Offline from here until rede(rede) below.
        NetworkInfo rede = rede(null);
        // Offline the full form is refused, and the simple one needs the OS types kept online.
        assertNull(modoCompleto(menu, ABRIR_OS));
        assertEquals(menu.getString(R.string.precisaEstarOnline), ShadowToast.getTextOfLatestToast());
        // No online visit to the simple form happened in this test, so it asks for sync and no
        // description dialog appears.
        toca(menu, ABRIR_SS);
        clica(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(menu.getString(R.string.sincronizar_dados_os), ShadowToast.getTextOfLatestToast());
        assertNull(dialogoDescricao());

        // A blank description is refused and the dialog stays.
        rede(rede);
        // A whitespace-only description raises an alert and leaves the dialog open; the ss table
        // keeps its three rows, so nothing was sent.
        Dialog dialogo = modoSimples(menu, ABRIR_SS, "  ", 0);
        assertEquals(menu.getString(R.string.msgTelaMenuQrCodeInformeDescricaoSS),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialogo.isShowing());
        assertEquals(3, server.rows("sigma_matriz", "ss").size());
    }

    // ---- shared steps

    /** Logs the seeded technician (all permissions) in. */
    private static MainActivity entra() {
        // The seeded technician, used by every test except the permission one.
        return entra("tecnico", "senha123");
    }

    /** Logs a seeded user in through LoginActivity; the MainActivity it opens. */
    private static MainActivity entra(String usuario, String senha) {
        return TestSupport.entra(usuario, senha);
    }

    /**
     * Scans a QR code of the text from the main menu (request 1997, the camera's picture made here)
     * and opens the QR menu MainActivity starts with the result; waits for its grid or its end.
     */
    private static MenuQRCodeActivity menu(MainActivity main, String texto) throws Exception {
        // The PNG must exist before the tap, since the reader decodes it during setup.
        gravaQrCode(new File(main.getFilesDir(), CameraStandIn.DEFAULT_FILE), texto);

        // Clearing the started queue makes the intents read below belong to this scan.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btnMenuQRCode).performClick();
        // The same launch is read twice: once for its request code, once for its intent.
        ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SCAN_QR_CODE, pedido.requestCode);
        Intent leitura = shadowOf(main).getNextStartedActivity();
        assertEquals(QrCodeReaderActivity.class.getName(), leitura.getComponent().getClassName());
        Activity leitor = Robolectric.buildActivity(QrCodeReaderActivity.class, leitura).setup().get();
        // The reader finishes with RESULT_OK during setup, and that result is handed back to
        // MainActivity as onActivityResult would deliver it.
        assertEquals(Activity.RESULT_OK, shadowOf(leitor).getResultCode());
        assertTrue(leitor.isFinishing());
        shadowOf(main).receiveResult(leitura, shadowOf(leitor).getResultCode(), shadowOf(leitor).getResultIntent());

        // MainActivity reacts to the result by starting the QR menu with the scanned text.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(texto, intent.getStringExtra(QrCodeReaderActivity.SCANNED_QR_CODE));
        MenuQRCodeActivity menu = Robolectric.buildActivity(MenuQRCodeActivity.class, intent).setup().get();
        // Both outcomes end the wait: an unknown code finishes the menu, a known one shows the
        // grid.
        TestSupport.waitUntil(() -> menu.isFinishing() || menu.findViewById(R.id.gridviewqrc).getVisibility() == View.VISIBLE);
        return menu;
    }

    /** The camera's picture: a QR code of the text, made with ZXing's encoder, written as a PNG. */
    private static void gravaQrCode(File png, String texto) throws Exception {
        // A 200×200 module matrix, each cell drawn as one pixel: set cells black, the rest white.
        BitMatrix matriz = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage imagem = new BufferedImage(matriz.getWidth(), matriz.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matriz.getWidth(); x++) {
            for (int y = 0; y < matriz.getHeight(); y++) {
                imagem.setRGB(x, y, matriz.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(imagem, "png", png);
    }

    /** Taps a menu entry; the screen it starts after its request (null when it shows a message instead). */
    private static Intent toca(MenuQRCodeActivity menu, int posicao) {
        GridView grade = menu.findViewById(R.id.gridviewqrc);
        // Cleared so that the intent returned is the one this tap started.
        shadowOf(menu).clearNextStartedActivities();
        // The toast count before the tap lets a new toast end the wait.
        int avisos = ShadowToast.shownToastCount();
        grade.performItemClick(grade.getAdapter().getView(posicao, null, grade), posicao, 0);
        // The SS and OS entries open a dialog rather than a screen or toast, so the wait ends at
        // once for them; getNextStartedActivity then returns null when nothing started.
        TestSupport.waitUntil(() -> shadowOf(menu).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > avisos
                || posicao == ABRIR_SS || posicao == ABRIR_OS);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Picks a type in the chooser of a code of several types. */
    private static void escolheTipo(int item) {
        AlertDialog escolha = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(escolha).clickOnItem(item);
        clica(escolha, DialogInterface.BUTTON_POSITIVE);
    }

    /** Open SS / OS in simple mode: the description dialog filled with a type of the spinner and confirmed. */
    private static Dialog modoSimples(MenuQRCodeActivity menu, int posicao, String descricao, int tipo) {
        // Clearing the dialog record keeps dialogoDescricao from returning a description dialog
        // left by an earlier call.
        ShadowDialog.reset();
        toca(menu, posicao);
        // The positive button picks simple mode; modoCompleto uses the negative one for the full
        // form.
        clica(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitUntil(() -> dialogoDescricao() != null);
        Dialog dialogo = dialogoDescricao();
        ((EditText) dialogo.findViewById(R.id.inputTextDescOS)).setText(descricao);
        ((Spinner) dialogo.findViewById(R.id.spinnerTipoOS)).setSelection(tipo);
        // The dialog is returned so callers can check whether it stayed open after a refused
        // description.
        dialogo.findViewById(R.id.btnDescricaoDaOS).performClick();
        return dialogo;
    }

    /** Open SS / OS in full mode: the form screen it starts. */
    private static Intent modoCompleto(MenuQRCodeActivity menu, int posicao) {
        toca(menu, posicao);
        // Offline this starts nothing and the method returns null.
        clica(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Clicks a dialog's button (its listener runs on the main looper). */
    private static void clica(AlertDialog dialogo, int botao) {
        dialogo.getButton(botao).performClick();
        // Idling runs what the listener posted, so the caller sees the next dialog or toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The simple mode's description dialog, when it is the latest one shown. */
    private static Dialog dialogoDescricao() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The description dialog is recognised by its description field and must still be showing;
        // anything else gives null.
        return d != null && d.isShowing() && d.findViewById(R.id.inputTextDescOS) != null ? d : null;
    }

    /** The form shows the compressor's hierarchy (department, sector, machine) once loaded. */
    private static void assertHierarquia(Activity form) {
        // Waits for the department line, then reads all texts once; the assertion prints them when
        // a line is missing.
        TestSupport.waitUntil(() -> textos(form.getWindow().getDecorView()).contains("D03 - Utilidades"));
        List<String> textos = textos(form.getWindow().getDecorView());
        assertTrue(textos.toString(), textos.containsAll(List.of("S30 - Casa de máquinas", "P300 - Ar comprimido",
                "CMP-01 - Compressor de ar Atlas", "CMP-01 - Painel elétrico do compressor")));
    }

    /** Texts of the TextViews (and fields) under the view. */
    private static List<String> textos(View v) {
        List<String> out = new ArrayList<>();
        // EditText is a TextView, so field contents are included; children are walked depth-first
        // in order.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(textos(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * The chooser's item labels in the order shown.
     */
    private static List<String> itens(AlertDialog dialogo) {
        List<String> out = new ArrayList<>();
        for (CharSequence c : shadowOf(dialogo).getItems()) {
            out.add(c.toString());
        }
        return out;
    }

    /**
     * Each adapter item as text, such as "Potência: 15 kW".
     */
    private static List<String> linhas(ListView lista) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            out.add(lista.getAdapter().getItem(i).toString());
        }
        return out;
    }

    /** The orders ConsultaOSActivity lists for the intent, as their rows show them ("OS code"). */
    private static List<String> ordens(Intent consulta) {
        Activity tela = Robolectric.buildActivity(ConsultaOSActivity.class, consulta).setup().get();
        ListView lista = tela.findViewById(R.id.consultaOsLista);
        // The list is filled after an asynchronous load, which ends when the loading indicator is
        // gone.
        TestSupport.waitUntil(() -> tela.findViewById(R.id.consultaOsCarregando).getVisibility() == View.GONE);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View linha = lista.getAdapter().getView(i, null, lista);
            out.add(((TextView) linha.findViewById(R.id.itemConsultaOsCodigo)).getText().toString());
        }
        return out;
    }

    /** The row the server now holds. */
    private Map<String, Object> linha(String tabela, String coluna, String valor) {
        // The first row whose column equals the value; when none matches, the failure names the
        // table and value.
        for (Map<String, Object> row : server.rows("sigma_matriz", tabela)) {
            if (valor.equals(row.get(coluna))) {
                return row;
            }
        }
        throw new AssertionError(tabela + " " + valor + " not on the server");
    }

    /** Sets the device's active network (null: offline); the one it had. */
    private static NetworkInfo rede(NetworkInfo nova) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The previous network is returned so the caller can restore it; null means no active
        // network.
        NetworkInfo antes = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(nova);
        return antes;
    }
}
