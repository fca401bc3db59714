/*
 * Runs the work-order (OS) screens against a SigmaServer started before each test, logged in as
 * "tecnico". The tests click views, follow the intent each screen starts to build the next screen,
 * and check the server's sigma_matriz tables through rows. Shared steps come from the static
 * import of PassosOs: entra, proxima, escolhe, alerta, clica, achaView, abreOs, abreLista,
 * carregada, codigos, abre, devolve, conexao and others. Some tests first change server state
 * directly through RetrofitClient and TestSupport.chama, so the screens meet orders that were
 * opened or concluded elsewhere. The private helpers below locate fields by hint, lookup buttons
 * by their OpenSSConfig tag and buttons by text.
 */
package sigma2.android.activity;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sigma2.android.activity.PassosOs.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TempoMaquinaParadaActivity;
import sigma2.android.TestSupport;
import sigma2.android.carrega_imagem.CarregarImagemActivity;
import sigma2.android.model.Os;
import sigma2.android.model.Ss;
import sigma2.android.service.RetrofitClient;
import sigma2.server.SigmaServer;

/**
 * Jobs of the work orders (OS) through the real screens, logged in as "tecnico" against the server
 * replacement: open, list, see an order, its preventive steps, conclude it from its details, its
 * photos and the requester's signature.
 */
@RunWith(RobolectricTestRunner.class)
public class OsJobsTest {

    /**
     * Read back by ultima and statusDasEtapas to check what the screens sent.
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
    public void abrirOs() {
        // The form opened for machine M01 arrives with that machine's hierarchy, so the sector is
        // already filled.
        AberturaDeOSActivity tela = abreFormulario(entra());
        assertEquals("S10 - Usinagem", campo(tela, "Setor").getText().toString());
        consulta(tela, "TIP_OS_COD").performClick();
        escolhe(tela, proxima(tela, TipoOSActivity.class), "1", "Corretiva");
        // Later pickers are filtered by every code picked or brought by the hierarchy.
        consulta(tela, "TAG_CODIGO").performClick();
        // The TAG picker's intent carries as extras every code picked so far or filled in by the
        // hierarchy: machine, sector and type.
        Intent tag = proxima(tela, TagActivity.class);
        assertEquals("M01", tag.getStringExtra("MAQ_CODIGO"));
        assertEquals("S10", tag.getStringExtra("SET_CODIGO"));
        assertEquals("1", tag.getStringExtra("TIP_OS_COD"));

        campo(tela, "Descrição do serviço").setText("Vazamento no cabeçote");
        botao(tela, "Abrir OS").performClick();
        // Two dialogs in turn: the confirmation, then the success message with the new code.
        clica(alerta("Confirma a abertura da OS?"), BUTTON_POSITIVE);
        clica(alerta("OS 1004 aberta com sucesso!"), BUTTON_POSITIVE);
        // Confirming the success dialog moves on to the order list.
        proxima(tela, ConsultaOSActivity.class);

        Map<String, Object> os = ultima("os");
        assertEquals("1004", os.get("OS_CODIGO"));
        assertEquals("Vazamento no cabeçote Loja: Produção", os.get("OS_DESCRIC"));
        assertEquals("M01", os.get("MAQ_CODIGO"));
        assertEquals("C1", os.get("CEL_CODIGO"));
        assertEquals("1", os.get("TIP_OS_COD"));
    }

    @Test
    public void formularioLimpaHierarquiaEGuardaValoresAposErro() {
        AberturaDeOSActivity tela = abreFormulario(entra());
        // The trash icon of the department clears what hangs from it, codes included.
        EditText departamento = campo(tela, "Departamento");
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP 2 px left of the field's right edge, 5 px down, lands on the
        // department field's end icon.
        departamento.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, departamento.getRight() - 2, 5, 0));
        assertEquals("", campo(tela, "Máquina").getText().toString());
        consulta(tela, "MAQ_CODIGO").performClick();
        // The machine lookup no longer passes a sector code, so the codes were cleared along with
        // the texts.
        assertNull(proxima(tela, MaquinaActivity.class).getStringExtra("SET_CODIGO"));

        // Blanks pass the form but not the server; the form keeps its values for the next submit.
        consulta(tela, "TIP_OS_COD").performClick();
        escolhe(tela, proxima(tela, TipoOSActivity.class), "1", "Corretiva");
        // Three spaces get past the form's own check, so the request goes out and the server
        // answers with the missing-field alert.
        campo(tela, "Descrição do serviço").setText("   ");
        botao(tela, "Abrir OS").performClick();
        clica(alerta("Confirma a abertura da OS?"), BUTTON_POSITIVE);
        alerta("Campo obrigatório não informado: Descrição do serviço");
        // Only the description is typed again: the type picked earlier is still in the form, as
        // the stored TIP_OS_COD "1" shows.
        campo(tela, "Descrição do serviço").setText("Ruído no motor");
        botao(tela, "Abrir OS").performClick();
        clica(alerta("Confirma a abertura da OS?"), BUTTON_POSITIVE);
        alerta("OS 1004 aberta com sucesso!");
        assertEquals(List.of("Ruído no motor", "1"), List.of(ultima("os").get("OS_DESCRIC"), ultima("os").get("TIP_OS_COD")));
        // The machine cleared by the trash icon is sent as nothing, leaving MAQ_CODIGO null.
        assertNull(ultima("os").get("MAQ_CODIGO"));
    }

    @Test
    public void abrirOsSemConexaoEEnviarDepois() {
        MainActivity main = entra();
        AberturaDeOSActivity tela = abreFormulario(main);
        consulta(tela, "TIP_OS_COD").performClick();
        escolhe(tela, proxima(tela, TipoOSActivity.class), "2", "Preventiva");
        campo(tela, "Descrição do serviço").setText("Lubrificar guias");

        // The network goes off only after the form is filled, so the submit alone takes the
        // offline path.
        conexao(false);
        botao(tela, "Abrir OS").performClick();
        clica(alerta("Confirma a abertura da OS?"), BUTTON_POSITIVE);
        clica(alerta("OS gerada no modo offline!"), BUTTON_POSITIVE);
        // The offline order gets a code starting with "OFF-" and waits in the new-orders queue.
        String off = SigmaApplication.prefs.getOsOfflineNew().get(0).OS_CODIGO;
        assertTrue(off.startsWith("OFF-"));
        ConsultaOSActivity lista = carregada(Robolectric.buildActivity(ConsultaOSActivity.class, proxima(tela, ConsultaOSActivity.class)).setup().get());
        // Offline, the list holds only the order just queued.
        assertEquals(List.of("OS " + off), codigos(lista));

        // Back online, the offline download sends it and caches the open orders.
        conexao(true);
        baixaDadosOffline(main);
        TestSupport.waitUntil(() -> SigmaApplication.prefs.getOsOfflineNew().isEmpty() && server.rows("sigma_matriz", "os").size() == 5);
        assertEquals("Lubrificar guias", ultima("os").get("OS_DESCRIC"));
        assertEquals("M01", ultima("os").get("MAQ_CODIGO"));

        conexao(false);
        // No network and no intent extras, so the list comes from the orders cached by the
        // download.
        ConsultaOSActivity cache = carregada(Robolectric.buildActivity(ConsultaOSActivity.class).setup().get());
        // The technician works on his own orders only (trabalharossfuncionario): 1003 is F02's.
        assertEquals(List.of("OS 1002", "OS 1001"), codigos(cache));
    }

    @Test
    public void listarOs() {
        ConsultaOSActivity lista = abreLista(entra());
        // Open orders, newest code first.
        assertEquals(List.of("OS 1003", "OS 1002", "OS 1001", "OS 1000"), codigos(lista));
        SearchView busca = lista.findViewById(R.id.consultaOsBusca);
        busca.setQuery("compressor", true);
        // The search result arrives later, hence the wait; only order 1002 matches "compressor".
        TestSupport.waitUntil(() -> codigos(lista).equals(List.of("OS 1002")));
        busca.setQuery("", false);
        // The query is cleared without submitting before the concluded toggle, which then shows
        // the one concluded order.
        lista.findViewById(R.id.consultaOsConcluidas).performClick();
        TestSupport.waitUntil(() -> codigos(lista).equals(List.of("OS 990")));

        // From the QR menu: the open orders of a machine, and its history.
        Intent qr = new Intent(lista, ConsultaOSActivity.class).putExtra("codigo", "M01").putExtra("escolhido", "MAQ_CODIGO");
        // The "codigo" and "escolhido" extras limit the list to machine M01's open orders.
        assertEquals(List.of("OS 1003"), codigos(carregada(Robolectric.buildActivity(ConsultaOSActivity.class, qr).setup().get())));
        // putExtra changes qr itself, so this is the same intent with "history" added: it lists
        // the concluded order and hides the status filter.
        ConsultaOSActivity historico = carregada(Robolectric.buildActivity(ConsultaOSActivity.class, qr.putExtra("history", "true")).setup().get());
        assertEquals(List.of("OS 990"), codigos(historico));
        assertEquals(View.GONE, historico.findViewById(R.id.consultaOsSituacao).getVisibility());
    }

    @Test
    public void verOs() {
        OsDetailsActivity detalhes = abreOs("990", true);
        // Waits for the TAG line before checking the other lines.
        TestSupport.waitUntil(() -> linhas(detalhes).contains("TAG: T01 - Motor principal do torno"));
        assertTrue(linhas(detalhes).containsAll(List.of("Descrição do serviço: Troca de correia do torno",
                "Máquina: M01 - Torno CNC Romi", "Departamento: D01 - Produção", "Código: 990")));
        // A concluded order is not started nor concluded again; the requester may sign it.
        assertEquals(View.GONE, detalhes.findViewById(R.id.resumeOSServico).getVisibility());
        assertEquals(View.GONE, detalhes.findViewById(R.id.concluirOS).getVisibility());
        assertEquals(View.VISIBLE, detalhes.findViewById(R.id.btn_assinar_solic).getVisibility());

        detalhes.findViewById(R.id.resumeOSHistoryButton).performClick();
        // The history dialog is found by its title and lists the conclusion entry with its time
        // and user.
        assertTrue(mensagem(alerta("OS concluída")).contains("20/11/2026 15:10 - tecnico: OS concluída"));
        detalhes.findViewById(R.id.resumePecas).performClick();
        assertTrue(mensagem(alerta("Correia A40")).contains("PC002"));

        // An order without a code shows what it holds, and nothing that sends the code.
        Os semCodigo = new Os();
        semCodigo.OS_DESCRIC = "Vazamento na linha";
        semCodigo.TIP_OS_COD = "1";
        // An Os without OS_CODIGO, passed as the "model" extra the details screen reads.
        OsDetailsActivity outra = Robolectric.buildActivity(OsDetailsActivity.class, new Intent(detalhes, OsDetailsActivity.class).putExtra("model", semCodigo)).setup().get();
        assertTrue(linhas(outra).contains("Descrição do serviço: Vazamento na linha"));
        assertEquals(View.GONE, outra.findViewById(R.id.concluirOS).getVisibility());
    }

    @Test
    public void etapasPreventivas() {
        OsDetailsActivity detalhes = abreOs("1002", false);
        View etapas = detalhes.findViewById(R.id.etapas_wrapper);
        // The steps are loaded after the screen opens, hence the wait.
        TestSupport.waitUntil(() -> etapa(etapas, "Trocar filtro de ar") != null);
        assertTrue(etapa(etapas, "Drenar condensado").isChecked());
        // A step already done is shown checked and can't be unchecked.
        assertFalse(etapa(etapas, "Drenar condensado").isClickable());
        etapa(etapas, "Trocar filtro de ar").performClick();
        achaView(etapas, Button.class, b -> b.getText().toString().equals("Enviar etapas")).performClick();
        TestSupport.waitUntil(detalhes::isFinishing);
        assertEquals("Etapas enviadas com sucesso!", ShadowToast.getTextOfLatestToast());
        // Statuses of the steps table in row order after the send.
        assertEquals(List.of("S", "S", "N"), statusDasEtapas());
    }

    @Test
    public void etapasSemConexaoVaoNaFila() {
        MainActivity main = entra();
        baixaDadosOffline(main);
        // The download caches the three steps, so the details screen can show them offline.
        TestSupport.waitUntil(() -> SigmaApplication.prefs.getEtapas().size() == 3);
        conexao(false);
        OsDetailsActivity detalhes = abreDaLista(carregada(Robolectric.buildActivity(ConsultaOSActivity.class).setup().get()), "OS 1002");
        View etapas = detalhes.findViewById(R.id.etapas_wrapper);
        etapa(etapas, "Verificar pressão de trabalho").performClick();
        achaView(etapas, Button.class, b -> b.getText().toString().equals("Enviar etapas")).performClick();
        // Without a network the checked step is queued instead of sent.
        assertEquals(1, SigmaApplication.prefs.getEtapasTemporario().size());

        // The connection coming back sends the queue.
        conexao(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advances the main looper three seconds so that what the connectivity receiver posted
        // runs.
        shadowOf(main.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        TestSupport.waitUntil(() -> statusDasEtapas().equals(List.of("S", "N", "S")));
        assertTrue(SigmaApplication.prefs.getEtapasTemporario().isEmpty());
    }

    @Test
    public void concluirPelosDetalhes() {
        MainActivity main = entra();
        // An order that affects production (OS_AFETAPR "0") and asks for the intervention (type 1).
        List<MultipartBody.Part> campos = new ArrayList<>();
        campos.add(MultipartBody.Part.createFormData("OS_DESCRIC", "Motor aquecendo"));
        campos.add(MultipartBody.Part.createFormData("TIP_OS_COD", "1"));
        campos.add(MultipartBody.Part.createFormData("MAQ_CODIGO", "M02"));
        campos.add(MultipartBody.Part.createFormData("OS_AFETAPR", "0"));
        // Opens the order through the API, so order 1004 exists with these values before the list
        // loads.
        assertTrue(TestSupport.chama(main, RetrofitClient.connect().openOS(campos)).isSuccess());
        OsDetailsActivity detalhes = abreDaLista(abreLista(main), "OS 1004");

        detalhes.findViewById(R.id.concluirOS).performClick();
        AlertDialog conclusao = (AlertDialog) ShadowDialog.getLatestDialog();
        // The conclusion dialog loads its required fields later; it is used only once all three
        // are there.
        TestSupport.waitUntil(() -> detalhes.listaCamposreq.size() == 3);
        conclusao.findViewById(R.id.btnConfirmar).performClick();
        assertEquals("É obrigatório lançar a intervenção antes de concluir a OS.", ShadowToast.getTextOfLatestToast());

        conclusao.findViewById(R.id.btn_intervencao).performClick();
        // lancaIntervencao fills in the cause, defect and solution codes checked at the end.
        lancaIntervencao(detalhes);

        // The stopped time is asked before concluding.
        conclusao.findViewById(R.id.btnConfirmar).performClick();
        // With the intervention given, confirming opens the stopped-time screen instead of
        // concluding at once.
        TempoMaquinaParadaActivity parada = abre(detalhes, TempoMaquinaParadaActivity.class);
        ((EditText) parada.findViewById(R.id.inputHorasParadas)).setText("0");
        ((EditText) parada.findViewById(R.id.inputMinutosParadas)).setText("45");
        parada.findViewById(R.id.btnSalvar).performClick();
        // devolve hands the stopped-time result back to the details screen, which then concludes
        // and goes to MainActivity.
        devolve(detalhes, parada);
        proxima(detalhes, MainActivity.class);
        assertEquals("OS concluída com sucesso!", ShadowToast.getTextOfLatestToast());

        Map<String, Object> os = ultima("osconclu");
        assertEquals("1004", os.get("OS_CODIGO"));
        // 0 hours and 45 minutes arrive as minutos_totais 45, read as a double because the server
        // row may hold any numeric type.
        assertEquals(List.of("C01", "DF01", "SL02", 45.0), List.of(os.get("CAU_CODIGO"), os.get("DEF_CODIGO"), os.get("SOL_CODIGO"), ((Number) os.get("minutos_totais")).doubleValue()));
    }

    @Test
    public void conclusaoRecusadaPeloServidorMantemATela() {
        OsDetailsActivity detalhes = abreOs("1002", false);
        // Meanwhile the order is concluded elsewhere.
        List<MultipartBody.Part> campos = List.of(MultipartBody.Part.createFormData("os_codigo", "1002"));
        // Concludes 1002 on the server while the details screen still shows it open.
        assertTrue(TestSupport.chama(detalhes, RetrofitClient.connect().finishOSApp(campos)).isSuccess());
        detalhes.findViewById(R.id.concluirOS).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmar).performClick();
        alerta("A OS 1002 já está concluída");
        // The refusal comes as an alert and the details screen stays open.
        assertFalse(detalhes.isFinishing());
    }

    @Test
    @Config(shadows = MediaStoreLeArquivo.class)
    public void fotosDaOs() throws Exception {
        OsDetailsActivity detalhes = abreOs("1001", false);
        detalhes.findViewById(R.id.btn_addFotos).performClick();
        CarregarImagemActivity fotos = abre(detalhes, CarregarImagemActivity.class);
        GridView grade = fotos.findViewById(R.id.gridCarregarImagem);
        shadowOf(grade).populateItems();
        // Tapping the first cell opens a chooser whose item 1 starts an ACTION_GET_CONTENT gallery
        // intent.
        grade.performItemClick(grade.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent galeria = shadowOf(fotos).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        // A 40x20 PNG is handed back as the gallery's result, and the grid grows to two cells.
        shadowOf(fotos).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(fotos, 40, 20))));
        assertEquals(2, grade.getAdapter().getCount());
        fotos.findViewById(R.id.btnConcluirImagens).performClick();

        // The list of Uris goes back through a parcel, as between screens on a device.
        Parcel parcel = Parcel.obtain();
        shadowOf(fotos).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // fotos.getIntent() is the intent details started, so the result is matched to that
        // request.
        shadowOf(detalhes).receiveResult(fotos.getIntent(), Activity.RESULT_OK, Intent.CREATOR.createFromParcel(parcel));
        clica(alerta("Você deseja adicionar as imagens selecionadas a esta OS?"), BUTTON_POSITIVE);
        RecyclerView imagens = detalhes.findViewById(R.id.imageListVIew_OS);
        // One image listed once the upload finishes; its row is then the last in the imagens
        // table.
        TestSupport.waitUntil(() -> imagens.getAdapter() != null && imagens.getAdapter().getItemCount() == 1);
        Map<String, Object> imagem = ultima("imagens");
        assertEquals("1001", imagem.get("OS_CODIGO"));

        // A tap zooms it; turning it right turns the stored picture.
        imagens.measure(0, 0);
        // The RecyclerView creates no child views until it is measured and laid out; without this
        // getChildAt(0) is null.
        imagens.layout(0, 0, 1000, 1000);
        imagens.getChildAt(0).findViewById(R.id.itemImagem).performClick();
        ZoomImageActivity zoom = abre(detalhes, ZoomImageActivity.class);
        zoom.findViewById(R.id.zoomGirarDireita).performClick();
        // The turn is stored as ROTACAO 90 in the picture's row.
        TestSupport.waitUntil(() -> Long.valueOf(90).equals(((Number) ultima("imagens").get("ROTACAO")).longValue()));
        try (InputStream in = new URL(SigmaApplication.domain + imagem.get("CAMINHO")).openStream()) {
            Bitmap girada = BitmapFactory.decodeStream(in);
            // Turning the 40x20 picture gives 20x40; the stored file is 12x24, the same 1:2
            // proportion at a smaller size.
            assertEquals(List.of(12, 24), List.of(girada.getWidth(), girada.getHeight()));
        }
    }

    @Test
    public void assinaturaDoSolicitante() {
        OsDetailsActivity detalhes = abreOs("990", true);
        detalhes.findViewById(R.id.btn_assinar_solic).performClick();
        assina(detalhes, "Marta Souza");
        clica(alerta("Enviar assinatura do solicitante?"), BUTTON_POSITIVE);
        TextView titulo = detalhes.findViewById(R.id.TitleAssinaturaSolicitante);
        TestSupport.waitUntil(() -> titulo.getText().toString().equals("Solicitante: Marta Souza"));
        // Once the signature is sent, the button is disabled so it can't be signed twice.
        assertFalse(detalhes.findViewById(R.id.btn_assinar_solic).isEnabled());
        int cod = ((Number) ultima("assinaturas").get("COD")).intValue();
        // The signature's COD is linked from the first osconclu row.
        assertEquals(cod, ((Number) server.rows("sigma_matriz", "osconclu").get(0).get("ASSINATURA_SOLIC_COD")).intValue());
    }

    @Test
    public void assinaturaDoSolicitantePelaSs() throws Exception {
        MainActivity main = entra();
        // SS 102 became OS 1001, concluded here.
        List<MultipartBody.Part> conclusao = new ArrayList<>();
        conclusao.add(MultipartBody.Part.createFormData("os_codigo", "1001"));
        assertTrue(TestSupport.chama(main, RetrofitClient.connect().finishOSApp(conclusao)).isSuccess());
        // The SS list as the API returns it; detalhesDaSs picks SSs out of it by code.
        List<Ss> lista = TestSupport.chama(main, RetrofitClient.connect().getSS(10, 1, "", "")).data;

        SSDetailsActivity aprovada = detalhesDaSs(main, lista, "102");
        aprovada.findViewById(R.id.addAssinaturaSolic).performClick();
        assina(aprovada, "Paulo Lima");
        clica(alerta("Enviar assinatura do solicitante?"), BUTTON_POSITIVE);
        TextView titulo = aprovada.findViewById(R.id.TitleAssinaturaSolicitante);
        TestSupport.waitUntil(() -> titulo.getText().toString().equals("Solicitante: Paulo Lima"));
        // The new signature row's COD is what the latest conclusion points to.
        assertEquals(ultima("assinaturas").get("COD"), ultima("osconclu").get("ASSINATURA_SOLIC_COD"));

        // A rejected SS has no order to take the signature.
        SSDetailsActivity reprovada = detalhesDaSs(main, lista, "103");
        reprovada.findViewById(R.id.addAssinaturaSolic).performClick();
        assina(reprovada, "Vera Visitante");
        // For the rejected SS no confirmation dialog is showing after signing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void listaPaginada() {
        MainActivity main = entra();
        // Twenty extra open orders of type 6 without a machine, more than the list's first page
        // holds.
        for (int i = 1; i <= 20; i++) {
            List<MultipartBody.Part> campos = new ArrayList<>();
            campos.add(MultipartBody.Part.createFormData("OS_DESCRIC", "Inspeção " + i));
            campos.add(MultipartBody.Part.createFormData("TIP_OS_COD", "6"));
            TestSupport.chama(main, RetrofitClient.connect().openOS(campos));
        }
        ConsultaOSActivity lista = abreLista(main);
        assertEquals(20, codigos(lista).size());
        ListView view = lista.findViewById(R.id.consultaOsLista);
        // Selecting the last row loads the next page: 24 rows, the 20 new orders plus the four
        // open ones from the data.
        view.setSelection(19);
        TestSupport.waitUntil(() -> view.getAdapter().getCount() == 24);
        // Codes run newest first, so after the 20 new orders come 1003 at 20, 1002 at 21 and 1001
        // at 22.
        assertEquals("1001", ((Os) view.getAdapter().getItem(22)).OS_CODIGO);
    }

    // ---- steps of this class

    /** The form the QR menu's full mode opens for machine M01, with its hierarchy filled in. */
    private static AberturaDeOSActivity abreFormulario(Activity de) {
        // The extras the QR menu sends for a machine: which field was picked and its code.
        Intent intent = new Intent(de, AberturaDeOSActivity.class).putExtra("escolhido", "MAQ_CODIGO").putExtra("codigo", "M01");
        AberturaDeOSActivity tela = Robolectric.buildActivity(AberturaDeOSActivity.class, intent).setup().get();
        // The fields are built and filled after the screen opens, so the wait first requires the
        // machine field to exist and then its text.
        TestSupport.waitUntil(() -> campo(tela, "Máquina") != null && campo(tela, "Máquina").getText().toString().equals("M01 - Torno CNC Romi"));
        return tela;
    }

    private static EditText campo(Activity tela, String rotulo) {
        // Matched on hint; String.valueOf turns a null hint into "null" instead of throwing.
        return achaView(tela.getWindow().getDecorView(), EditText.class, e -> rotulo.equals(String.valueOf(e.getHint())));
    }

    /** The lookup button of a form field. */
    private static Button consulta(Activity tela, String nome) {
        // Lookup buttons carry their field's OpenSSConfig as tag, matched here by its name, such
        // as "TIP_OS_COD".
        return achaView(tela.getWindow().getDecorView(), Button.class,
                b -> b.getTag() instanceof sigma2.android.model.OpenSSConfig && nome.equals(((sigma2.android.model.OpenSSConfig) b.getTag()).name));
    }

    private static Button botao(Activity tela, String texto) {
        return achaView(tela.getWindow().getDecorView(), Button.class, b -> texto.equals(b.getText().toString()));
    }

    private static CheckBox etapa(View etapas, String descricao) {
        return achaView(etapas, CheckBox.class, c -> c.getText().toString().equals(descricao));
    }

    /** The SS list's row opens its details ("model" = the Ss); an approved one finds its order. */
    private static SSDetailsActivity detalhesDaSs(Activity de, List<Ss> lista, String codigo) throws Exception {
        // get() throws when the list has no SS with that code.
        Ss ss = lista.stream().filter(s -> s.SS_CODIGO.equals(codigo)).findFirst().get();
        SSDetailsActivity tela = Robolectric.buildActivity(SSDetailsActivity.class, new Intent(de, SSDetailsActivity.class).putExtra("model", ss)).setup().get();
        Field os = SSDetailsActivity.class.getDeclaredField("os");
        os.setAccessible(true);
        // The private "os" field, read by reflection, is set once the screen has loaded the order;
        // an SS without OS_CODIGO returns at once.
        TestSupport.waitUntil(() -> ss.OS_CODIGO == null || osDe(os, tela) != null);
        return tela;
    }

    private static Object osDe(Field campo, Object tela) {
        try {
            return campo.get(tela);
        } catch (IllegalAccessException e) {
            // Wrapped as an AssertionError so the waitUntil lambda needs no checked exception.
            throw new AssertionError(e);
        }
    }

    private static String mensagem(AlertDialog dialog) {
        // android.R.id.message is the framework AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void baixaDadosOffline(MainActivity main) {
        main.findViewById(R.id.btnMenuDadosOffline).performClick();
        // Enough of the download is done once the cached open orders list isn't empty.
        TestSupport.waitUntil(() -> !SigmaApplication.prefs.getOsOffline().isEmpty());
    }

    private List<String> statusDasEtapas() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> e : server.rows("sigma_matriz", "etapas")) {
            out.add((String) e.get("STATUS"));
        }
        return out;
    }

    private Map<String, Object> ultima(String tabela) {
        List<Map<String, Object>> rows = server.rows("sigma_matriz", tabela);
        // Last row in table order; throws IndexOutOfBoundsException on an empty table.
        return rows.get(rows.size() - 1);
    }

    /** A small picture written in the app's files dir. */
    private static File png(Activity activity, int w, int h) throws Exception {
        // Same file name on every call, so a second call overwrites the first picture.
        File arquivo = new File(activity.getFilesDir(), "foto.png");
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A single opaque colour fills the whole picture.
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return arquivo;
    }

    /** MediaStore reads the picture the Uri names (Robolectric's own stand-in hands back a blank 100x100 one). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreLeArquivo {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Decodes the file the Uri names, so sizes checked later follow the real picture; used
            // only where a test's @Config lists this shadow.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }
}
