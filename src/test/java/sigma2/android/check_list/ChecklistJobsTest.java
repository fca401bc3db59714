/*
 * Robolectric tests of the checklist screens against a SigmaServer started on sigma_matriz before
 * each test and stopped after it. The helpers chain the screens in order: abreLista logs in and
 * opens the pending list, abreDetalhes taps a checklist, abreItens taps an asset and marca picks a
 * legend for an item. Each step takes the intent the previous screen started (proxima), builds the
 * next activity from it and waits through TestSupport.waitUntil for its data. Screens are read as
 * joined row texts (linhas), and server tables are read as flat value lists (colunas). Two tests
 * go through OsDetailsActivity instead, built from an Os converted from the server's os table.
 */
package sigma2.android.check_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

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

import sigma2.android.R;
import sigma2.android.TestSupport;
import sigma2.android.activity.AssinaturaActivity;
import sigma2.android.activity.LoginActivity;
import sigma2.android.activity.MainActivity;
import sigma2.android.activity.OsDetailsActivity;
import sigma2.android.model.Os;
import sigma2.android.service.RetrofitClient;
import sigma2.server.SigmaServer;

/**
 * Jobs of the checklists, from the main menu against the server replacement: list the pending
 * ones and open one, fill in an asset's items, sign, conclude; the checklist of a type-7 OS.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistJobsTest {

    private static final String DB = "sigma_matriz";
    /**
     * The toast the OS screen shows when it refuses to conclude a type-7 order whose checklist is
     * not done.
     */
    private static final String RECUSA_OS = "Checklist não está em conformidade! Proibido concluir a OS!";
    private SigmaServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(DB);
    }

    @After
    public void tearDown() {
        TestSupport.paraServidor(server);
    }

    @Test
    public void listarPendentesEAbrirUma() {
        ActivityController<ListaCheckListActivity> lista = abreLista();
        assertEquals(List.of("CK1 - Inspeção diária dos tornos", "CK2 - Checklist semanal das prensas"),
                linhas(lista.get().findViewById(R.id.listCheckList)));

        DetalhesCheckListActivity detalhes = abreDetalhes(lista.get(), 0).get();
        assertEquals("CK1", TestSupport.texto(detalhes, R.id.idLblCheckCodigo));
        assertEquals("Inspeção diária dos tornos", TestSupport.texto(detalhes, R.id.idlblCheckDescricao));
        // Each grid row joins the asset's code, description and status, with spaces between them.
        assertEquals(List.of("M01 Torno CNC Romi Pendente", "M90 Torno convencional Pendente"), linhas(grade(detalhes)));
        // The sign button stays hidden while any asset is pending.
        assertEquals(View.GONE, detalhes.findViewById(R.id.btnAddAssinatura).getVisibility());
    }

    @Test
    public void preencherItensDeUmAtivo() {
        ActivityController<DetalhesCheckListActivity> detalhes = abreDetalhes(abreLista().get(), 0);
        // Position 1 is the second asset, M90.
        ItensCLActivity itens = abreItens(detalhes.get(), 1);
        // M90 leaves out I3 (nao_aplica).
        assertEquals(List.of("I1 - Nível de óleo Não inspecionado", "I2 - Ruído e vibração Não inspecionado"),
                linhas(itens.findViewById(R.id.listItensCL)));

        marca(itens, 0, "Conforme");
        marca(itens, 1, "Não conforme");
        assertEquals(List.of("I1 - Nível de óleo Conforme", "I2 - Ruído e vibração Não conforme"),
                linhas(itens.findViewById(R.id.listItensCL)));
        itens.findViewById(R.id.btnEnviarItensCL).performClick();
        TestSupport.waitUntil(itens::isFinishing);
        assertEquals(itens.getString(R.string.itens_cl_enviados), ShadowToast.getTextOfLatestToast());

        // colunas flattens the six columns row after row, so this is two rows. Their status values
        // 1 and 2 follow the two legends marked above.
        assertEquals(List.of("CK1", "1", "M90", "I1", "Nível de óleo", "1", "CK1", "1", "M90", "I2", "Ruído e vibração", "2"),
                colunas(server.rows(DB, "checklist_retorno"), "CHECK_COD", "CHECK_ID", "CODIGO_TIPO", "ITEM_CODIG", "ITEM_DESCR", "status"));

        // Pause and resume reload the grid, which now shows M90 as done.
        detalhes.pause().resume();
        assertEquals(List.of("M01 Torno CNC Romi Pendente", "M90 Torno convencional Concluído"), linhas(grade(detalhes.get())));
        clicaItem(grade(detalhes.get()), 1);
        assertEquals("Este item já foi finalizado!", ShadowToast.getTextOfLatestToast());
        // A finished asset gives only a toast and starts no screen.
        assertNull(shadowOf(detalhes.get()).getNextStartedActivity());
    }

    @Test
    public void assinarERemoverAssinatura() {
        ActivityController<DetalhesCheckListActivity> detalhes = abreDetalhes(abreLista().get(), 0);
        preencheTodos(detalhes);
        assertEquals(View.VISIBLE, detalhes.get().findViewById(R.id.btnAddAssinatura).getVisibility());

        int cod = assina(detalhes.get(), "Marta Supervisora");
        List<Map<String, Object>> salvas = server.rows(DB, "assinaturas");
        // Checks only the newest assinaturas row, the one whose COD is the code assina returned.
        assertEquals(List.of(String.valueOf(cod), "Marta Supervisora"), colunas(salvas.subList(salvas.size() - 1, salvas.size()), "COD", "NOME"));
        AdapterView<?> lista = detalhes.get().findViewById(R.id.listAssinaturas);
        // "Excluir" is the delete button's text, which linhas joins with the name.
        assertEquals(List.of("Marta Supervisora Excluir"), linhas(lista));
        assertEquals(View.VISIBLE, detalhes.get().findViewById(R.id.labelAssinaturas).getVisibility());

        ((ViewGroup) lista.getChildAt(0)).findViewById(R.id.btnExcluir).performClick();
        TestSupport.waitUntil(() -> true);
        assertEquals(List.of(), linhas(lista));
        assertEquals(View.GONE, detalhes.get().findViewById(R.id.labelAssinaturas).getVisibility());
    }

    @Test
    public void concluirLigaAssinaturasEReprograma() {
        ActivityController<ListaCheckListActivity> lista = abreLista();
        ActivityController<DetalhesCheckListActivity> detalhes = abreDetalhes(lista.get(), 0);
        DetalhesCheckListActivity tela = detalhes.get();

        // With an asset pending the screen refuses.
        AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
        tela.findViewById(R.id.btnConclui).performClick();
        assertEquals("Finalize todos os itens para concluir!", ShadowToast.getTextOfLatestToast());
        assertSame(antes, ShadowAlertDialog.getLatestAlertDialog());

        preencheTodos(detalhes);
        int cod = assina(tela, "Marta Supervisora");
        tela.findViewById(R.id.btnConclui).performClick();
        AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tela.getString(R.string.msgtelaTabelaCheckConcluirReprogamar), shadowOf(confirma).getMessage().toString());
        confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(tela::isFinishing);
        assertEquals(tela.getString(R.string.tstTelaTAbelaCheckConcluidoReprogramado), ShadowToast.getTextOfLatestToast());

        assertEquals(List.of("CK1", "1", String.valueOf(cod)),
                colunas(server.rows(DB, "checklist_assinaturas"), "CHECK_COD", "CHECK_ID", "ASSINATURA_COD"));
        // CK1/1 is concluded (C), CK2/4 stays pending (P), and the reprogramming adds a new run
        // CK1/2 with status A.
        assertEquals(List.of("CK1", "1", "C", "CK2", "4", "P", "CK1", "2", "A"),
                colunas(server.rows(DB, "checklists"), "CHECK_COD", "CHECK_ID", "STATUS"));

        lista.pause().resume();
        // The list reloads asynchronously, so the test waits until the concluded checklist drops
        // out.
        TestSupport.waitUntil(() -> linhas(lista.get().findViewById(R.id.listCheckList)).size() == 1);
        assertEquals(List.of("CK2 - Checklist semanal das prensas"), linhas(lista.get().findViewById(R.id.listCheckList)));
    }

    @Test
    public void checklistDeUmaOsTipo7() {
        entra();
        // OS 1000 is on machine "PR 03", an asset of checklist CK2/4.
        ActivityController<OsDetailsActivity> controle = abreOs("1000");
        OsDetailsActivity os = controle.get();
        assertEquals(View.VISIBLE, os.findViewById(R.id.btn_checkList).getVisibility());
        // Before the checklist is filled, concluding the order is refused with a toast.
        os.findViewById(R.id.concluirOS).performClick();
        assertEquals(RECUSA_OS, ShadowToast.getTextOfLatestToast());

        os.findViewById(R.id.btn_checkList).performClick();
        TestSupport.waitUntil(() -> shadowOf(os).peekNextStartedActivity() != null);
        // On a type-7 order the checklist button goes straight to the items screen of the order's
        // machine.
        ItensCLActivity itens = Robolectric.buildActivity(ItensCLActivity.class, proxima(os, ItensCLActivity.class)).setup().get();
        assertEquals("CK2 - Checklist semanal das prensas\nPR 03 - Prensa excêntrica 30t", TestSupport.texto(itens, R.id.txtItensCLTitulo));
        preencheEEnvia(itens);
        // Only the two items of PR 03 were sent.
        assertEquals(List.of("PR 03", "I1", "PR 03", "I2"), colunas(server.rows(DB, "checklist_retorno"), "CODIGO_TIPO", "ITEM_CODIG"));

        controle.pause().resume();
        // On resume the order screen checks the checklist again and reports it as done.
        assertEquals("A checklist já está em conformidade! É possível concluir a OS!", ShadowToast.getTextOfLatestToast());
        assertFalse(os.findViewById(R.id.btn_checkList).isEnabled());
        os.findViewById(R.id.concluirOS).performClick();
        // Concluding now reaches the confirmation dialog instead of the refusal toast.
        assertEquals("Concluir OS?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Another type-7 order, whose checklist asset is not done, is still refused.
        OsDetailsActivity outra = abreOs("1003").get();
        outra.findViewById(R.id.concluirOS).performClick();
        assertEquals(RECUSA_OS, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sending with any item unmarked is refused: only item 0 is marked, nothing is stored, and the
     * screen stays open.
     */
    @Test
    public void itensSemStatusNaoSaoEnviados() {
        ItensCLActivity itens = abreItens(abreDetalhes(abreLista().get(), 0).get(), 0);
        marca(itens, 0, "Conforme");
        itens.findViewById(R.id.btnEnviarItensCL).performClick();
        assertEquals(itens.getString(R.string.itens_cl_sem_status), ShadowToast.getTextOfLatestToast());
        assertFalse(itens.isFinishing());
        assertEquals(List.of(), server.rows(DB, "checklist_retorno"));
    }

    /**
     * A conclusion the server refuses shows the server's message and leaves the details screen
     * open, with its progress dialogs closed.
     */
    @Test
    public void conclusaoRecusadaPeloServidorMantemATela() throws Exception {
        ActivityController<DetalhesCheckListActivity> detalhes = abreDetalhes(abreLista().get(), 0);
        DetalhesCheckListActivity tela = detalhes.get();
        preencheTodos(detalhes);
        assina(tela, "Marta Supervisora");
        // Meanwhile this run is concluded elsewhere.
        assertTrue(RetrofitClient.connect().concluirChecklist("CK1", "1").execute().body().isSuccess());

        tela.findViewById(R.id.btnConclui).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait is for the progress dialog to be replaced by the error dialog.
        TestSupport.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog erro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tela.getString(R.string.erro_servidor_titulo), shadowOf(erro).getTitle().toString());
        assertEquals("Resposta do servidor: Checklist pendente não encontrada: CK1/1", shadowOf(erro).getMessage().toString());
        // The progress dialogs of linking and concluding are closed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertTrue(d == erro || !d.isShowing());
        }
        assertFalse(tela.isFinishing());
        assertEquals(List.of("M01 Torno CNC Romi Concluído", "M90 Torno convencional Concluído"), linhas(grade(tela)));
    }

    @Test
    public void osTipo7SemMaquinaOuSemCodigosDaChecklist() {
        entra();
        // Without a machine its checklist cannot be opened.
        Os semMaquina = os("1000");
        // Without a machine code the checklist button shows a dialog instead of opening items.
        semMaquina.MAQ_CODIGO = null;
        OsDetailsActivity tela = abreOs(semMaquina).get();
        tela.findViewById(R.id.btn_checkList).performClick();
        assertEquals("Sem máquina...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // An order that comes without its checklist codes gets them from the server.
        Os semCodigos = os("1000");
        semCodigos.CHECK_COD = null;
        semCodigos.CHECK_ID = null;
        OsDetailsActivity outra = abreOs(semCodigos).get();
        // The order object the screen received. The wait below lasts until its checklist codes
        // hold the values fetched from the server.
        Os dela = (Os) outra.getIntent().getSerializableExtra("model");
        TestSupport.waitUntil(() -> "CK2".equals(dela.CHECK_COD) && "4".equals(dela.CHECK_ID));
        outra.findViewById(R.id.btn_checkList).performClick();
        TestSupport.waitUntil(() -> shadowOf(outra).peekNextStartedActivity() != null);
        Intent itens = proxima(outra, ItensCLActivity.class);
        assertEquals("CK2 - Checklist semanal das prensas", itens.getSerializableExtra("model").toString());
        assertEquals("PR 03 - Prensa excêntrica 30t", itens.getSerializableExtra("ativo").toString());

        // Once it is concluded elsewhere the server lists no such open order: the codes stay missing.
        Os concluida = os("1000");
        concluida.CHECK_COD = null;
        // Concludes order 1000 through the app's client, using a single multipart field with the
        // order code.
        List<MultipartBody.Part> conclusao = List.of(MultipartBody.Part.createFormData("os_codigo", "1000"));
        assertTrue(TestSupport.chama(outra, RetrofitClient.connect().finishOSApp(conclusao)).isSuccess());
        OsDetailsActivity terceira = abreOs(concluida).get();
        terceira.findViewById(R.id.btn_checkList).performClick();
        assertEquals("Sem dados...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** An order as the server's OS list gives it. */
    private Os os(String codigo) {
        // The first os row with that OS_CODIGO; get() throws if there is none. The row is
        // round-tripped through JSON so its columns land on the Os fields of the same names.
        Map<String, Object> linha = server.rows(DB, "os").stream().filter(o -> codigo.equals(o.get("OS_CODIGO"))).findFirst().get();
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(linha), Os.class);
    }

    private ActivityController<OsDetailsActivity> abreOs(String codigo) {
        return abreOs(os(codigo));
    }

    /** The order's screen as the OS list opens it, with the order as "model". */
    private static ActivityController<OsDetailsActivity> abreOs(Os model) {
        // Built as the OS list would build it, with the order under "model".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OsDetailsActivity.class).putExtra("model", model);
        ActivityController<OsDetailsActivity> os = Robolectric.buildActivity(OsDetailsActivity.class, intent).setup();
        TestSupport.waitUntil(() -> true);
        return os;
    }

    /** Logs in as the seeded technician through LoginActivity and opens the main menu. */
    private static MainActivity entra() {
        MainActivity menu = TestSupport.entra("tecnico", "senha123");
        // What the menu starts by itself on opening: the runtime permission request.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            TestSupport.waitUntil(() -> true);
        }
        return menu;
    }

    /** The checklist entry of the main menu opens the pending list, loaded from the server. */
    private static ActivityController<ListaCheckListActivity> abreLista() {
        MainActivity menu = entra();
        menu.findViewById(R.id.btnMenuCheckList).performClick();
        ActivityController<ListaCheckListActivity> lista = Robolectric.buildActivity(ListaCheckListActivity.class,
                proxima(menu, ListaCheckListActivity.class)).setup();
        // Waits for at least one checklist to load, so an empty pending list would make this step
        // hang.
        TestSupport.waitUntil(() -> lista.get().<AdapterView<?>>findViewById(R.id.listCheckList).getCount() > 0);
        return lista;
    }

    /** Taps a checklist of the list; the details screen shows once its assets and items came. */
    private static ActivityController<DetalhesCheckListActivity> abreDetalhes(ListaCheckListActivity lista, int posicao) {
        clicaItem(lista.findViewById(R.id.listCheckList), posicao);
        ActivityController<DetalhesCheckListActivity> detalhes = Robolectric.buildActivity(DetalhesCheckListActivity.class,
                proxima(lista, DetalhesCheckListActivity.class)).setup();
        // The details screen counts as open once its grid has at least one asset.
        TestSupport.waitUntil(() -> grade(detalhes.get()).getCount() > 0);
        return detalhes;
    }

    /** Taps an asset of the grid; its items screen shows once the legends came. */
    private static ItensCLActivity abreItens(DetalhesCheckListActivity detalhes, int posicao) {
        clicaItem(grade(detalhes), posicao);
        ItensCLActivity itens = Robolectric.buildActivity(ItensCLActivity.class, proxima(detalhes, ItensCLActivity.class))
                .setup().get();
        // The items screen hides its loading view once the legends have come.
        TestSupport.waitUntil(() -> itens.findViewById(R.id.loadingItensCL).getVisibility() == View.GONE);
        return itens;
    }

    /** Taps an item and picks a legend from the dialog. */
    private static void marca(ItensCLActivity itens, int posicao, String legenda) {
        clicaItem(itens.findViewById(R.id.listItensCL), posicao);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        AdapterView<?> opcoes = dialogo.getListView();
        for (int i = 0; i < opcoes.getCount(); i++) {
            // Options are matched by their text. A legend the dialog does not offer fails the test
            // instead of silently marking nothing.
            if (legenda.equals(String.valueOf(opcoes.getItemAtPosition(i)))) {
                shadowOf(dialogo).clickOnItem(i);
                TestSupport.waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("sem a legenda " + legenda);
    }

    /** Fills in every asset of the grid as "Conforme" and comes back to the details screen. */
    private static void preencheTodos(ActivityController<DetalhesCheckListActivity> detalhes) {
        // Reads the grid count again each pass. The pause and resume refresh the grid after each
        // asset is sent, before the next asset is tapped.
        for (int a = 0; a < grade(detalhes.get()).getCount(); a++) {
            preencheEEnvia(abreItens(detalhes.get(), a));
            detalhes.pause().resume();
        }
    }

    /** Marks every item "Conforme" and sends them; the screen closes. */
    private static void preencheEEnvia(ItensCLActivity itens) {
        TestSupport.waitUntil(() -> itens.findViewById(R.id.loadingItensCL).getVisibility() == View.GONE);
        for (int i = 0; i < itens.<AdapterView<?>>findViewById(R.id.listItensCL).getCount(); i++) {
            marca(itens, i, "Conforme");
        }
        itens.findViewById(R.id.btnEnviarItensCL).performClick();
        TestSupport.waitUntil(itens::isFinishing);
    }

    /**
     * The sign button opens AssinaturaActivity (request 1289); a name and a stroke are saved on the
     * server and the result comes back to the details screen. Returns the signature's code.
     */
    private static int assina(DetalhesCheckListActivity detalhes, String nome) {
        detalhes.findViewById(R.id.btnAddAssinatura).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(detalhes).getNextStartedActivityForResult();
        // The request code must be the one the details screen uses to recognise the returned
        // signature.
        assertEquals(DetalhesCheckListActivity.REQUEST_ASSINATURA, pedido.requestCode);
        assertEquals(AssinaturaActivity.class.getName(), pedido.intent.getComponent().getClassName());
        AssinaturaActivity assinatura = Robolectric.buildActivity(AssinaturaActivity.class, pedido.intent).setup().get();
        TestSupport.waitUntil(() -> true);
        assertEquals("Inspeção diária dos tornos", TestSupport.texto(assinatura, R.id.txtAssinaturaTitulo));

        ((EditText) assinatura.findViewById(R.id.edtAssinaturaNome)).setText(nome);
        // The drawing view is the first child of the frame. Three events draw one stroke, from
        // (10,10) through (60,40) to (90,20), all with the same timestamp.
        View quadro = ((FrameLayout) assinatura.findViewById(R.id.quadroAssinatura)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
        assinatura.findViewById(R.id.btnSalvarAssinatura).performClick();
        TestSupport.waitUntil(assinatura::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(assinatura).getResultCode());
        Intent resultado = shadowOf(assinatura).getResultIntent();
        // Hands the signature screen's result to the details screen as its activity result; this
        // is what adds the signature to its list.
        shadowOf(detalhes).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
        TestSupport.waitUntil(() -> true);
        // The new signature's code travels as a string extra; parseInt throws if it is absent or
        // not a number.
        return Integer.parseInt(resultado.getStringExtra("id_assinatura"));
    }

    private static Intent proxima(Activity de, Class<? extends Activity> tela) {
        // Consumes the next started screen and fails unless it is the expected class. It throws if
        // no screen was started.
        Intent intent = shadowOf(de).getNextStartedActivity();
        assertEquals(tela.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AdapterView<?> grade(DetalhesCheckListActivity detalhes) {
        return detalhes.findViewById(R.id.gridView1);
    }

    private static void clicaItem(AdapterView<?> lista, int posicao) {
        // Waits until the position is laid out as a child view, then taps it with the adapter's
        // own id for that position.
        TestSupport.waitUntil(() -> lista.getChildCount() > posicao);
        lista.performItemClick(lista.getChildAt(posicao), posicao, lista.getItemIdAtPosition(posicao));
    }

    /** What each row of a list or grid shows: its texts joined by spaces. */
    private static List<String> linhas(AdapterView<?> lista) {
        // Waits until every adapter item is laid out as a child, so no row is left out.
        TestSupport.waitUntil(() -> lista.getChildCount() == lista.getCount());
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            List<String> textos = new ArrayList<>();
            juntaTextos(lista.getChildAt(i), textos);
            linhas.add(String.join(" ", textos));
        }
        return linhas;
    }

    private static void juntaTextos(View v, List<String> textos) {
        // Views that are not visible are skipped together with everything inside them.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only TextViews with text are kept. A Button is a TextView too, so a row reads, for
        // example, "Marta Supervisora Excluir".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            textos.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                juntaTextos(((ViewGroup) v).getChildAt(i), textos);
            }
        }
    }

    /** The values of these columns, row after row, numbers as integers. */
    private static List<String> colunas(List<Map<String, Object>> linhas, String... colunas) {
        List<String> valores = new ArrayList<>();
        for (Map<String, Object> linha : linhas) {
            for (String c : colunas) {
                Object v = linha.get(c);
                // Numbers are normalised through longValue, so a Double 1.0 reads "1". A missing
                // column reads "null".
                valores.add(v instanceof Number ? String.valueOf(((Number) v).longValue()) : String.valueOf(v));
            }
        }
        return valores;
    }
}
