/*
 * Drives the work on service orders through the app's screens, while logged in, against a
 * SigmaServer started by TestSupport.startServer for "sigma_matriz". The tests then read what the
 * server stored through server.rows(database, table). They cover starting and resuming a service,
 * finishing one online or offline, worked hours, unproductive time, machine downtime and parts.
 * Connectivity is switched off and on with conexao to reach the offline branches and the later
 * resend. The private helpers at the end confirm the date and time pickers, find buttons and
 * visible texts in the view tree, and read the open hours row.
 */
package sigma2.android.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sigma2.android.activity.PassosOs.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TempoMaquinaParadaActivity;
import sigma2.android.TestSupport;
import sigma2.android.carrega_imagem.CarregarImagemActivity;
import sigma2.android.model.Os;
import sigma2.android.service.RetrofitClient;
import sigma2.server.SigmaServer;

/**
 * Jobs of the work on an order through the real screens, logged in as "tecnico" against the server
 * replacement: start work and come back to it, finish the service, worked hours, unproductive time,
 * machine downtime, parts.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkJobsTest {

    /**
     * Replaced before every test, so the row indexes read with server.rows start from the same
     * data each time.
     */
    private SigmaServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("sigma_matriz");
    }

    @After
    public void tearDown() {
        TestSupport.paraServidor(server);
    }

    @Test
    public void iniciarServicoEVoltarPeloMenu() {
        // The service is started from the order's details screen, which finishes once the server
        // has accepted it.
        MainActivity main = entra();
        ConsultaOSActivity lista = abreLista(main);
        OsDetailsActivity detalhes = abreDaLista(lista, "OS 1001");
        detalhes.findViewById(R.id.resumeOSServico).performClick();
        TestSupport.waitUntil(detalhes::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Serviço iniciado às"));
        // While the service runs, its hours row on the server has no end time yet.
        assertNull(aberto().get("VIRTUA_HNF"));

        devolve(lista, detalhes);
        OSIniciadaActivity iniciada = abre(lista, OSIniciadaActivity.class);
        // The started-service screen fills its text after loading, so the test waits for it.
        TestSupport.waitUntil(() -> textos(iniciada).contains("Serviço iniciado na OS 1001"));
        main.findViewById(R.id.btnMenuOS).performClick();
        // The main menu's order button opens the started screen for order 1001, passed in the
        // OS_CODIGO_PARAM extra.
        assertEquals("1001", proxima(main, OSIniciadaActivity.class).getStringExtra(OSIniciadaActivity.OS_CODIGO_PARAM));
    }

    @Test
    public void iniciarEFinalizarSemConexao() {
        MainActivity main = entra();
        // An order opened offline, as AberturaDeOSActivity keeps it.
        Os off = new Os();
        off.OS_CODIGO = "OFF-97000000001";
        off.OS_DESCRIC = "Trocar lâmpadas";
        off.TIP_OS_COD = "1";
        // Kept only locally. conexao(false) follows before the list is built, so the list shows
        // this order from the offline store.
        SigmaApplication.prefs.saveOsOfflineNew(off);
        conexao(false);
        ConsultaOSActivity lista = carregada(Robolectric.buildActivity(ConsultaOSActivity.class).setup().get());
        OsDetailsActivity detalhes = abreDaLista(lista, "OS OFF-97000000001");
        detalhes.findViewById(R.id.resumeOSServico).performClick();
        // Asserted without waiting, because the offline start shows its toast and finishes the
        // screen before returning from the click.
        assertEquals("Iniciando serviço offline na OS OFF-97000000001", ShadowToast.getTextOfLatestToast());
        assertTrue(detalhes.isFinishing());

        main.findViewById(R.id.btnMenuOS).performClick();
        OSIniciadaActivity iniciada = abre(main, OSIniciadaActivity.class);
        assertTrue(textos(iniciada).contains("Serviço iniciado na OS OFF-97000000001"));
        // An intent with only the offline-code extra must show the same started order as the menu
        // does.
        Intent soOffline = new Intent(main, OSIniciadaActivity.class).putExtra(OSIniciadaActivity.OS_CODIGO_OFFLINE_PARAM, off.OS_CODIGO);
        assertTrue(textos(Robolectric.buildActivity(OSIniciadaActivity.class, soOffline).setup().get()).contains("Serviço iniciado na OS OFF-97000000001"));

        // Online again before it is sent, the server has neither its history nor a place for photos.
        conexao(true);
        botao(iniciada, "Histórico").performClick();
        // The history dialog is matched by its title, since other alerts may also be showing.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Histórico".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // An empty description is enough here; this dialog is used only to reach the photo button.
        AlertDialog comFoto = finalizar(iniciada, "");
        comFoto.findViewById(R.id.btn_foto).performClick();
        // Delivers an OK result carrying one image Uri, as if the image picker had returned, to
        // the request the photo button started.
        shadowOf(iniciada).receiveResult(proxima(iniciada, CarregarImagemActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(CarregarImagemActivity.IMAGES, new ArrayList<>(List.of(Uri.parse("file:///foto.png")))));
        clica(alerta("Você deseja adicionar as imagens selecionadas a esta OS?"), BUTTON_POSITIVE);
        // The confirmed upload reaches the server, which does not know the order because the
        // offline order was never sent.
        alerta("OS não encontrada: OFF-97000000001");
        comFoto.findViewById(R.id.btnFechar).performClick();
        conexao(false);
        AlertDialog dialogo = finalizar(iniciada, "Lâmpadas trocadas");
        dialogo.findViewById(R.id.btnConfirmar).performClick();
        assertEquals("Serviço finalizado no modo offline", ShadowToast.getTextOfLatestToast());
        // An offline finish clears the current offline work and queues a record; index 0 is the
        // first and only one, holding the typed description.
        assertNull(SigmaApplication.getCurrentOfflineWork());
        assertEquals("Lâmpadas trocadas", SigmaApplication.prefs.getWorkOffline().get(0).descricao);
    }

    @Test
    public void finalizarServicoEConcluir() {
        MainActivity main = entra();
        // Starts order 1001 at "08:00" straight through the API, so the screen below shows a
        // service started online.
        assertTrue(TestSupport.chama(main, RetrofitClient.connect().startWorking("1001", "08:00")).isSuccess());
        main.findViewById(R.id.btnMenuOS).performClick();
        OSIniciadaActivity tela = abre(main, OSIniciadaActivity.class);

        // Offline, a service started online is not finished: nothing would keep it.
        conexao(false);
        finalizar(tela, "Rolamento trocado").findViewById(R.id.btnConfirmar).performClick();
        // Offline, the confirm click only shows the precisaEstarOnline alert and leaves the screen
        // open.
        alerta(tela.getString(R.string.precisaEstarOnline));
        assertFalse(tela.isFinishing());
        conexao(true);

        // An empty description stops it.
        AlertDialog dialogo = finalizar(tela, "");
        dialogo.findViewById(R.id.btnConfirmar).performClick();
        // The empty-description check comes before any request.
        alerta("Informe a descrição do serviço realizado.");

        ((EditText) dialogo.findViewById(R.id.inputText)).setText("Rolamento trocado");
        dialogo.findViewById(R.id.lancarPendencia).performClick();
        escolhe(tela, proxima(tela, PendenciaActivity.class), "P01", "Aguardando peça");
        dialogo.findViewById(R.id.checkConcluirOS).performClick();
        // Ticking "conclude" loads the required fields in the background; the test waits until
        // three are listed.
        TestSupport.waitUntil(() -> tela.listaCamposreq.size() == 3);
        dialogo.findViewById(R.id.btn_intervencao).performClick();
        lancaIntervencao(tela);
        dialogo.findViewById(R.id.btn_assinar_exec).performClick();
        assina(tela, "Carlos Técnico");
        dialogo.findViewById(R.id.btnConfirmar).performClick();
        TestSupport.waitUntil(tela::isFinishing);

        // Row 0 is the hours row opened at 08:00. Finishing gives it an end time and the typed
        // description.
        Map<String, Object> horas = server.rows("sigma_matriz", "horastrab").get(0);
        assertNotNull(horas.get("VIRTUA_HNF"));
        assertEquals("Rolamento trocado", horas.get("HT_DESCRIC"));
        Map<String, Object> os = server.rows("sigma_matriz", "osconclu").get(1);
        assertEquals(List.of("1001", "P01", "C01", "DF01", "SL02"),
                List.of(os.get("OS_CODIGO"), os.get("OS_PENDENC"), os.get("CAU_CODIGO"), os.get("DEF_CODIGO"), os.get("SOL_CODIGO")));
        // The order's ASSINATURA_COD must equal the COD of the signature the server stored, which
        // links the order to the signature.
        assertEquals(server.rows("sigma_matriz", "assinaturas").get(0).get("COD"), os.get("ASSINATURA_COD"));
    }

    @Test
    public void lancarHorasTrabalhadas() {
        OsDetailsActivity detalhes = abreOs("1001", false);
        detalhes.findViewById(R.id.lancarHorasOS).performClick();
        // Keeps the controller so the same activity can be recreated, as on a screen turn.
        ActivityController<AberturaHorasTrabalhadasActivity> controle = Robolectric.buildActivity(
                AberturaHorasTrabalhadasActivity.class, proxima(detalhes, AberturaHorasTrabalhadasActivity.class)).setup();
        AberturaHorasTrabalhadasActivity antes = controle.get();
        antes.findViewById(R.id.btnPesquisaFuncionario).performClick();
        escolhe(antes, proxima(antes, FuncionarioActivity.class), "F01", "Carlos Técnico");
        // The screen turned with the start-time dialog open keeps the picked date and employee.
        preencheDataEHoras(antes, 8, 0, 10, 30);
        antes.findViewById(R.id.btnPegaHoraInicio).performClick();
        AberturaHorasTrabalhadasActivity horas = controle.recreate().get();
        // hora works on the latest dialog, which after the recreate is the restored start-time
        // picker.
        hora(8, 0);
        horas.findViewById(R.id.btnSalvar).performClick();
        clica(alerta("Confirma o lançamento das horas trabalhadas?"), BUTTON_POSITIVE);
        TestSupport.waitUntil(horas::isFinishing);
        assertEquals("Lançamento registrado com sucesso!", ShadowToast.getTextOfLatestToast());
        Map<String, Object> ht = server.rows("sigma_matriz", "horastrab").get(0);
        // The server stores the picked 15/12/2026 as "2026-12-15" and the times as "HH:mm" text.
        assertEquals(List.of("1001", "F01", "2026-12-15", "08:00", "10:30"),
                List.of(ht.get("OS_CODIGO"), ht.get("FUNCI_CODI"), ht.get("HT_DATA"), ht.get("VIRTUA_HNI"), ht.get("VIRTUA_HNF")));

        // Offline they are kept, for the technician himself, and sent when the connection comes back.
        conexao(false);
        detalhes.findViewById(R.id.lancarHorasOS).performClick();
        AberturaHorasTrabalhadasActivity semRede = abre(detalhes, AberturaHorasTrabalhadasActivity.class);
        // Offline, the employee field is already filled with the technician's own code F01.
        assertEquals("F01", ((TextView) semRede.findViewById(R.id.txtFuncionario_ht)).getText().toString());
        preencheDataEHoras(semRede, 13, 0, 17, 0);
        semRede.findViewById(R.id.btnSalvar).performClick();
        clica(alerta("Confirma o lançamento das horas trabalhadas?"), BUTTON_POSITIVE);
        // Stored as one pending record instead of being sent.
        assertEquals(1, SigmaApplication.prefs.getHorasTrabTemporario().size());
        conexao(true);
        // The connectivity broadcast starts the resend. Idling three seconds runs delayed posts,
        // and then the test polls until the server holds the second row.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(detalhes.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        TestSupport.waitUntil(() -> server.rows("sigma_matriz", "horastrab").size() == 2);
        assertEquals("13:00", server.rows("sigma_matriz", "horastrab").get(1).get("VIRTUA_HNI"));
    }

    @Test
    public void lancarTempoImprodutivo() {
        OsDetailsActivity detalhes = abreOs("1001", false);
        detalhes.findViewById(R.id.lancarTempoImprod).performClick();
        ActivityController<TempoImprodutivoActivity> controle = Robolectric.buildActivity(
                TempoImprodutivoActivity.class, proxima(detalhes, TempoImprodutivoActivity.class)).setup();
        TempoImprodutivoActivity tela = controle.get();
        tela.findViewById(R.id.btnPesquisaFuncionario).performClick();
        escolhe(tela, proxima(tela, FuncionarioActivity.class), "F01", "Carlos Técnico");
        preencheDataEHoras(tela, 13, 0, 13, 40);
        // Turned with the end-time dialog open, it keeps the picked date and employee.
        tela.findViewById(R.id.btnPegaHoraFim).performClick();
        tela = controle.recreate().get();
        hora(13, 40);
        // Without a stop reason it asks for every field.
        tela.findViewById(R.id.btnSalvar).performClick();
        // Every other field is set, so the missing stop reason alone triggers this toast.
        assertEquals("Preencha todos os campos.", ShadowToast.getTextOfLatestToast());

        tela.findViewById(R.id.btnFalarDescricao).performClick();
        escolhe(tela, proxima(tela, Cad_ParadaFunciActivity.class), "2", "Deslocamento");
        tela.findViewById(R.id.btnSalvar).performClick();
        clica(alerta("Confirma o lançamento do tempo improdutivo?"), BUTTON_POSITIVE);
        TestSupport.waitUntil(tela::isFinishing);
        assertEquals("Tempo improdutivo lançado com sucesso!", ShadowToast.getTextOfLatestToast());
        Map<String, Object> p = server.rows("sigma_matriz", "parada_funci").get(0);
        // The reason's code and description are both stored, next to the times and the ISO date.
        assertEquals(List.of("1001", "F01", "2", "Deslocamento", "13:00", "13:40", "2026-12-15"), List.of(p.get("OS_CODIGO"),
                p.get("FUNCI_CODI"), p.get("PARADA_CODIGO"), p.get("DESCRIC"), p.get("HORA_INI"), p.get("HORA_FIM"), p.get("DATA")));
    }

    @Test
    public void tempoDeMaquinaParadaCalculadoPeloServidor() {
        OsDetailsActivity detalhes = abreOs("1002", false);
        detalhes.findViewById(R.id.concluirOS).performClick();
        // The conclusion dialog stays open while the downtime screen runs; its confirm button is
        // pressed once the result has come back.
        AlertDialog conclusao = (AlertDialog) ShadowDialog.getLatestDialog();
        conclusao.findViewById(R.id.lancarHorasParadas).performClick();
        TempoMaquinaParadaActivity parada = abre(detalhes, TempoMaquinaParadaActivity.class);
        // Stopped since the order's emission (12/12/2026 07:00) until 09:15 of that day.
        parada.findViewById(R.id.btnPegaData).performClick();
        data(2026, 12, 12);
        parada.findViewById(R.id.btnPegaHora).performClick();
        hora(9, 15);
        parada.findViewById(R.id.btnCalcular).performClick();
        EditText minutos = parada.findViewById(R.id.inputMinutosParadas);
        // The server computes the downtime from 07:00 to 09:15, which the screen splits into 2
        // hours and 15 minutes. Minutes are filled last, so the test waits on them.
        TestSupport.waitUntil(() -> minutos.getText().toString().equals("15"));
        EditText horas = parada.findViewById(R.id.inputHorasParadas);
        assertEquals("2", horas.getText().toString());
        // A number too long for the field is an invalid time, as a negative one is.
        horas.setText("99999999999");
        // Eleven digits are too many for the hours field, so saving is refused with the same toast
        // as a negative time.
        parada.findViewById(R.id.btnSalvar).performClick();
        assertEquals("Tempo de máquina inválido", ShadowToast.getTextOfLatestToast());
        horas.setText("2");
        parada.findViewById(R.id.btnSalvar).performClick();
        // The result is returned in minutes: 2 × 60 + 15 = 135.
        assertEquals(135, shadowOf(parada).getResultIntent().getIntExtra("value", 0));
        devolve(detalhes, parada);

        conclusao.findViewById(R.id.btnConfirmar).performClick();
        proxima(detalhes, MainActivity.class);
        Map<String, Object> os = server.rows("sigma_matriz", "osconclu").get(1);
        assertEquals("1002", os.get("OS_CODIGO"));
        // The server's number type may vary, so the value is read through Number.intValue.
        assertEquals(135, ((Number) os.get("minutos_totais")).intValue());
    }

    @Test
    public void lancarPecas() {
        OsDetailsActivity detalhes = abreOs("1001", false);
        detalhes.findViewById(R.id.lancarPecasOS).performClick();
        PecaActivity pecas = abre(detalhes, PecaActivity.class);
        ListView lista = pecas.findViewById(R.id.pecaLista);
        // The parts arrive asynchronously. populateItems then creates the child views, so
        // getChildAt(0) is not null.
        TestSupport.waitUntil(() -> lista.getAdapter().getCount() == 3);
        shadowOf(lista).populateItems();
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        AlertDialog quantidade = (AlertDialog) ShadowDialog.getLatestDialog();
        // Takes the first EditText in the quantity dialog's view tree, since the predicate accepts
        // any.
        EditText qtd = achaView(quantidade.getWindow().getDecorView(), EditText.class, e -> true);
        qtd.setText("0");
        quantidade.getButton(BUTTON_POSITIVE).performClick();
        // Zero is rejected before any request, so the toast can be asserted at once.
        assertEquals("Informe uma quantidade maior que zero.", ShadowToast.getTextOfLatestToast());
        qtd.setText("2");
        quantidade.getButton(BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> "Peça PC001 lançada na OS.".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, Object> lancada = server.rows("sigma_matriz", "os_pecas").get(1);
        // The quantity is stored as text with four decimals, "2.0000", together with cost center
        // CC10.
        assertEquals(List.of("1001", "PC001", "2.0000", "CC10"),
                List.of(lancada.get("OS_CODIGO"), lancada.get("PC_CODIGO"), lancada.get("QTS"), lancada.get("CC_CODIGO")));
        // The first part row's stock reads 8.0000 once the launch is done.
        assertEquals("8.0000", server.rows("sigma_matriz", "pecas").get(0).get("PC_ESTOATU"));
        detalhes.findViewById(R.id.resumePecas).performClick();
        alerta("Rolamento 6205");
    }

    // ---- steps of this class

    /** The finish-service dialog of the running order, with this description typed. */
    private static AlertDialog finalizar(OSIniciadaActivity tela, String descricao) {
        // The finish button appears only after the screen has loaded the running service, so the
        // test polls until it exists.
        TestSupport.waitUntil(() -> botaoFinalizar(tela) != null);
        botaoFinalizar(tela).performClick();
        // The latest dialog is the one the finish button just opened; its description field is
        // filled before the dialog is returned.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.inputText)).setText(descricao);
        return dialogo;
    }

    private static Button botaoFinalizar(Activity tela) {
        return botao(tela, "Finalizar serviço");
    }

    private static Button botao(Activity tela, String texto) {
        // Takes a Button from the decor view tree whose text equals the given text exactly.
        return achaView(tela.getWindow().getDecorView(), Button.class, b -> b.getText().toString().equals(texto));
    }

    /** Picks 15/12/2026 and the start and end times in the screen's dialogs. */
    private static void preencheDataEHoras(Activity tela, int h1, int m1, int h2, int m2) {
        tela.findViewById(R.id.btnPegaData).performClick();
        data(2026, 12, 15);
        tela.findViewById(R.id.btnPegaHoraInicio).performClick();
        hora(h1, m1);
        tela.findViewById(R.id.btnPegaHoraFim).performClick();
        hora(h2, m2);
    }

    private static void data(int ano, int mes, int dia) {
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, so December (12) is passed as 11.
        dialogo.updateDate(ano, mes - 1, dia);
        // The positive button confirms the dialog, so the screen's listener gets the new date;
        // updating the date alone does not notify it.
        clica(dialogo, BUTTON_POSITIVE);
    }

    private static void hora(int h, int m) {
        TimePickerDialog dialogo = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Uses 24-hour values: hora(13, 40) means 13:40.
        dialogo.updateTime(h, m);
        clica(dialogo, BUTTON_POSITIVE);
    }

    /** The texts the screen shows. */
    private static List<String> textos(Activity tela) {
        // Each view's own visibility is tested, not its parents', so a VISIBLE text inside a
        // hidden container is still listed.
        return views(tela.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof TextView && v.getVisibility() == View.VISIBLE)
                .map(v -> ((TextView) v).getText().toString()).collect(java.util.stream.Collectors.toList());
    }

    /** The technician's open work session on the server. */
    private Map<String, Object> aberto() {
        // Takes row 0 of the hours table as the open session; that holds because each test starts
        // with a fresh server and only one session.
        return server.rows("sigma_matriz", "horastrab").get(0);
    }
}
