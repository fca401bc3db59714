/*
 * Drives the service-request (SS) screens end to end under Robolectric, against a server started
 * fresh for each test. Each test logs in and walks from the main menu into the SS tab host. It
 * fills forms through the entity pickers, submits, and then checks the rows the server stored. The
 * system does not launch screens here: a helper catches the intent a screen started, the test
 * builds the next activity from it, and results go back by hand with receiveResult. The shared
 * field pedido links each opened picker to the result handed back, so a picker must be opened and
 * answered before the next one opens.
 */
package sigma2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MultipartBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TestSupport;
import sigma2.android.abas.ControleAbasSS;
import sigma2.android.carrega_imagem.CarregarImagemActivity;
import sigma2.android.model.Assinatura;
import sigma2.android.service.RetrofitClient;
import sigma2.server.SigmaServer;

/**
 * Jobs of the service requests (SS) from the app's start (login, main menu, SS tab host) against
 * the server replacement: open an SS, pick entities, fill the hierarchy, attach photos, requester
 * signature, list and see an SS, edit and approve it.
 */
@RunWith(RobolectricTestRunner.class)
public class SsJobsTest {

    /**
     * Started with the seeded database for each test, so every test begins from the same three SS
     * rows and the same code counters.
     */
    private SigmaServer server;
    /**
     * The main menu after login; every path into the SS screens starts from one of its buttons.
     */
    private MainActivity main;

    /** Logs in as the seeded technician (all permissions) and opens the main menu. */
    @Before
    public void entra() throws Exception {
        server = TestSupport.startServer("sigma_matriz");
        main = TestSupport.entra("tecnico", "senha123");
    }

    @After
    public void sai() {
        TestSupport.paraServidor(server);
        // Restores the default time zone that editarEAprovarSS shifts; a null argument returns to
        // the zone the JVM started with, so later tests in the same JVM read times normally.
        TimeZone.setDefault(null);
    }

    @Test
    public void abasDoControleSS() {
        // The tab host is built from the intent the main menu started, not launched by the system.
        ControleAbasSS host = abreControleSS();
        // TabHost specs are read through Robolectric's shadow; with tags "0" and "1" present and
        // "2" absent, the host has exactly two tabs, and the first is selected.
        ShadowTabHost abas = Shadow.extract(host.findViewById(R.id.tabhost));
        ShadowTabHost.ShadowTabSpec abrir = Shadow.extract(abas.getSpecByTag("0"));
        ShadowTabHost.ShadowTabSpec consultar = Shadow.extract(abas.getSpecByTag("1"));
        assertEquals(host.getString(R.string.lblTelaControleAbasSSAbrir), abrir.getIndicatorLabel());
        assertEquals(AberturaDeSSActivity.class.getName(), abrir.getContentAsIntent().getComponent().getClassName());
        assertEquals(host.getString(R.string.lblTelaControleAbasSSConsultar), consultar.getIndicatorLabel());
        assertEquals(ConsultaSSActivity.class.getName(), consultar.getContentAsIntent().getComponent().getClassName());
        assertNull(abas.getSpecByTag("2"));
        assertEquals("0", abas.getCurrentTabSpec().getTag());
    }

    @Test
    public void abrirSS() {
        AberturaDeSSActivity tela = abreFormulario();
        campo(tela, "Descrição do problema").setText("Motor esquentando");
        devolve(tela, abrePicker(tela, "Tipo de OS"), 0);
        devolve(tela, abrePicker(tela, "Sintoma"), 2);
        botao(tela, "Data da solicitação").performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 11 is the twelfth month, which the field
        // shows as 12.
        data.updateDate(2026, 11, 20);
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the date-set callback posted by the button, which fills the
        // field before the time picker opens.
        shadowOf(Looper.getMainLooper()).idle();
        botao(tela, "Hora da solicitação").performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14 and 5 on a 24-hour clock; the field must zero-pad the minute to read 14:05.
        hora.updateTime(14, 5);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        caixa(tela, "Afeta produção").performClick();
        assertEquals("20/12/2026", campo(tela, "Data da solicitação").getText().toString());
        assertEquals("14:05", campo(tela, "Hora da solicitação").getText().toString());
        // Row index 2 of the symptom list is the third symptom; the server row holds its code S03,
        // not the label.
        assertEquals("S03 - Superaquecimento", campo(tela, "Sintoma").getText().toString());

        // envia confirms the submit and returns the alert text; with three seeded SS rows, the new
        // one gets code 104.
        assertEquals("SS 104 " + tela.getString(R.string.msgTelaAberturaDeSSAbertaComSucesso), envia(tela, "Abrir SS"));
        Map<String, Object> ss = ultima("ss");
        assertEquals("104", ss.get("SS_CODIGO"));
        assertEquals("Motor esquentando", ss.get("SS_DESCRIC"));
        // Row 0 of the OS-type picker is type 1; only the code is stored.
        assertEquals("1", ss.get("TIP_OS_COD"));
        assertEquals("S03", ss.get("SINT_CODIG"));
        // The server keeps the date as year-month-day, while the form shows day/month/year.
        assertEquals("2026-12-20", ss.get("DATA"));
        assertEquals("14:05", ss.get("SS_HORAEMI"));
        // The server row holds this column as a Double, so it is compared with 0.0 rather than 0.
        assertEquals(0.0, ss.get("AFETA_PROD"));
        // No requester was picked, and the row holds the logged-in technician's name.
        assertEquals("Carlos Técnico", ss.get("SOLICITANT"));
        // A newly opened SS is stored with approval state P; the approval path turns it into S.
        assertEquals("P", ss.get("APROVADO"));
    }

    @Test
    public void formularioExigeCamposEGuardaOsValoresAposErro() {
        AberturaDeSSActivity tela = abreFormulario();
        // Row 1 picks type 2, which the last submit below must still carry after both failures.
        devolve(tela, abrePicker(tela, "Tipo de OS"), 1);

        // A required field left empty: the form's message, and nothing is sent.
        botao(tela, "Abrir SS").performClick();
        // With the description empty, the form's own validation alert shows; the count staying at
        // three proves no request reached the server.
        assertEquals(tela.getString(R.string.msgTelaAberturaDeSSValidacaoCampos), mensagem());
        assertEquals(3, server.rows("sigma_matriz", "ss").size());

        // Blanks pass the form but not the server: its error is shown.
        campo(tela, "Descrição do problema").setText("   ");
        // Three spaces pass the client's emptiness check, but the server rejects them, and its
        // message comes back as the text envia returns.
        assertEquals("Campo obrigatório não informado: Descrição do problema", envia(tela, "Abrir SS"));
        assertEquals(3, server.rows("sigma_matriz", "ss").size());

        // The form still holds every value for the next submit.
        campo(tela, "Descrição do problema").setText("Correia gasta");
        // Only the description changed, so the OS type picked earlier survived both failures; the
        // code is still 104 because neither failed submit took one.
        assertEquals("SS 104 " + tela.getString(R.string.msgTelaAberturaDeSSAbertaComSucesso), envia(tela, "Abrir SS"));
        assertEquals("2", ultima("ss").get("TIP_OS_COD"));
        assertEquals("Correia gasta", ultima("ss").get("SS_DESCRIC"));
    }

    @Test
    public void escolherEntidades() {
        AberturaDeSSActivity tela = abreFormulario();
        // label, picker, rows it lists (filtered by the parents picked above it), row picked, field after
        Object[][] casos = {
                {"Tipo de OS", TipoOSActivity.class, "1 - Corretiva|2 - Preventiva|6 - Inspeção|7 - Checklist", 1, "2 - Preventiva"},
                {"Departamento", DepartamentosActivity.class, "D01 - Produção|D02 - Manutenção|D03 - Utilidades", 0, "D01 - Produção"},
                {"Setor", SetorActivity.class, "S10 - Usinagem|S11 - Montagem", 0, "S10 - Usinagem"},
                {"Processo", ProcessoActivity.class, "P100 - Torneamento", 0, "P100 - Torneamento"},
                {"Máquina", MaquinaActivity.class, "M01 - Torno CNC Romi", 0, "M01 - Torno CNC Romi"},
                {"TAG", TagActivity.class, "T01 - Motor principal do torno", 0, "T01 - Motor principal do torno"},
                {"Equipamento", EquipamentoActivity.class, "E01 - Motor elétrico 15cv", 0, "E01 - Motor elétrico 15cv"},
                {"Sintoma", SintomaActivity.class, "S01 - Vazamento|S02 - Ruído anormal|S03 - Superaquecimento", 1, "S02 - Ruído anormal"},
                {"Prioridade", PrioridadeActivity.class, "1 - Alta|2 - Média|3 - Baixa", 2, "3 - Baixa"},
                {"Funcionário", FuncionarioActivity.class, "F01 - Carlos Técnico|F02 - Ana Demonstração|F03 - Vera Visitante", 1, "F02 - Ana Demonstração"},
                {"Serviço padrão", ServicoPadraoActivity.class, "SP01 - Troca de rolamento|SP02 - Lubrificação geral", 0, "SP01 - Troca de rolamento"},
                {"Área de execução", AreaExecucaoActivity.class, "A1 - Mecânica|A2 - Elétrica", 1, "A2 - Elétrica"},
                {"Solicitante", UsuarioActivity.class, "Carlos Técnico|Usuário Demonstração|Vera Visitante", 2, "Vera Visitante - Vera Visitante"},
        };
        // Each case passes its label as the assertion message, so a failure names the field. The
        // cases must run in this order, because every pick narrows the lists of the ones below it.
        for (Object[] caso : casos) {
            String rotulo = (String) caso[0];
            ListEntityActivity picker = abrePicker(tela, rotulo);
            assertEquals(rotulo, caso[1], picker.getClass());
            assertEquals(rotulo, caso[2], String.join("|", linhas(picker)));
            // The row index is stored as an Object and unboxed here.
            devolve(tela, picker, (Integer) caso[3]);
            assertEquals(rotulo, caso[4], campo(tela, rotulo).getText().toString());
        }
    }

    @Test
    public void pickersBuscamPaginamEUsamCacheOffline() throws Exception {
        // A list that fits on the screen asks for the next page, which comes back empty: the
        // picker says nothing and stays open.
        AberturaDeSSActivity tela = abreFormulario();
        // Nineteen picker classes, built straight from an intent rather than through the form's
        // lookup buttons.
        Class<?>[] pickers = {TipoOSActivity.class, DepartamentosActivity.class, SetorActivity.class, ProcessoActivity.class,
                CelulaActivity.class, CentroDeCustoActivity.class, MaquinaActivity.class, TagActivity.class,
                EquipamentoActivity.class, SintomaActivity.class, PrioridadeActivity.class, FuncionarioActivity.class,
                ServicoPadraoActivity.class, AreaExecucaoActivity.class, UsuarioActivity.class, CausaActivity.class,
                DefeitoActivity.class, PendenciaActivity.class, Cad_ParadaFunciActivity.class};
        // Clears toasts shown earlier, so a non-null latest toast below could only come from these
        // pickers.
        ShadowToast.reset();
        for (Class<?> classe : pickers) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    classe.asSubclass(Activity.class), new Intent(tela, classe));
            // Setting the calling activity makes the picker act as if it was started for a result,
            // as it would be from the form.
            shadowOf(c.get()).setCallingActivity(tela.getComponentName());
            ListEntityActivity picker = (ListEntityActivity) c.setup().get();
            // Page 2 with the progress bar hidden means the first page loaded, the short list
            // asked for the second, and that empty request has finished.
            TestSupport.waitUntil(() -> picker.page == 2
                    && picker.findViewById(R.id.listEntityProgress).getVisibility() == View.GONE);
            assertNull(classe.getSimpleName(), ShadowToast.getTextOfLatestToast());
            assertFalse(classe.getSimpleName(), picker.isFinishing());
        }

        // Search: the typed text narrows the list from page 1.
        ListEntityActivity tipos = abrePicker(tela, "Tipo de OS");
        ((SearchView) tipos.findViewById(R.id.listEntityBusca)).setQuery("prev", true);
        // waitUntil polls until the asynchronous search settles; "prev" matches only the
        // preventive type of the four.
        TestSupport.waitUntil(() -> linhas(tipos).equals(List.of("2 - Preventiva")));

        // Paging: the end of a full page (10 rows) asks for the next one; an empty next page
        // leaves the picker open.
        for (int i = 3; i <= 10; i++) {
            // Eight new equipments, codes E13 through E20, bring the unfiltered equipment list to
            // exactly one full page of ten.
            criaEquipamento("E" + (10 + i));
        }
        ListEntityActivity equipamentos = abrePicker(tela, "Equipamento");
        // adapter is read straight from the picker's field; ten is the page size here.
        assertEquals(10, equipamentos.adapter.getCount());
        // Scrolling to row 9 asks for page 2, which is empty, so the count stays at ten and the
        // picker does not close.
        rolaAteOFim(equipamentos);
        assertFalse(equipamentos.isFinishing());
        assertEquals(10, equipamentos.adapter.getCount());
        // An eleventh equipment gives page 2 exactly one row.
        criaEquipamento("E99");
        ListEntityActivity mais = abrePicker(tela, "Equipamento");
        rolaAteOFim(mais);
        // Index 10 is the eleventh row, the only one from page 2; E99 sorts after E20 by code.
        assertEquals("E99 - Equipamento E99", linhas(mais).get(10));

        // A machine row tapped in the registry tab (not started for a result) picks nothing.
        MaquinaActivity registro = Robolectric.buildActivity(MaquinaActivity.class).setup().get();
        // Built without a calling activity, the way the registry tab opens it; only the adapter is
        // awaited, and the tap must not finish the screen.
        TestSupport.waitUntil(() -> registro.adapter != null);
        shadowOf((ListView) registro.findViewById(R.id.listEntityList)).performItemClick(0);
        assertFalse(registro.isFinishing());

        // Offline: the lists downloaded from the main menu are what the pickers show.
        main.findViewById(R.id.btnMenuDadosOffline).performClick();
        // The main menu's offline button downloads the lists into the app's preferences; three
        // sectors in that stored list mark the download as done.
        TestSupport.waitUntil(() -> SigmaApplication.prefs.getOfflineList("OFFLINE_LISTSETOR").size() == 3);
        // With no active network the app sees no connection, so the sector picker shows the stored
        // list instead of asking the server.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The department code extra is passed the way the form passes it to the sector picker.
        ActivityController<SetorActivity> c = Robolectric.buildActivity(SetorActivity.class,
                new Intent(tela, SetorActivity.class).putExtra("DEP_CODIGO", "D01"));
        shadowOf(c.get()).setCallingActivity(tela.getComponentName());
        SetorActivity setores = c.setup().get();
        assertEquals(List.of("S10 - Usinagem", "S11 - Montagem", "S30 - Casa de máquinas"), linhas(setores));
        ((SearchView) setores.findViewById(R.id.listEntityBusca)).setQuery("casa", true);
        // Search also works on the stored list: "casa" leaves only S30.
        TestSupport.waitUntil(() -> linhas(setores).equals(List.of("S30 - Casa de máquinas")));
        shadowOf((ListView) setores.findViewById(R.id.listEntityList)).performItemClick(0);
        // Offline too, the pick returns its code under the form's SELECT_ENTITY_CODE key.
        assertEquals("S30", shadowOf(setores).getResultIntent().getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE));
    }

    @Test
    public void preencherHierarquia() {
        AberturaDeSSActivity tela = abreFormulario();
        // Picking only the equipment fills every level above it, from TAG up to department, once
        // the loading dialog is gone.
        devolve(tela, abrePicker(tela, "Equipamento"), 0);
        assertEquals("E01 - Motor elétrico 15cv", campo(tela, "Equipamento").getText().toString());
        assertEquals("T01 - Motor principal do torno", campo(tela, "TAG").getText().toString());
        assertEquals("M01 - Torno CNC Romi", campo(tela, "Máquina").getText().toString());
        assertEquals("P100 - Torneamento", campo(tela, "Processo").getText().toString());
        assertEquals("S10 - Usinagem", campo(tela, "Setor").getText().toString());
        assertEquals("D01 - Produção", campo(tela, "Departamento").getText().toString());

        // The trash icon of the department clears it and what hangs from it; the machine picker
        // is then no longer held to the cleared codes.
        toqueNaLixeira(campo(tela, "Departamento"));
        // All six fields from the department down are emptied, not just the one touched.
        for (String rotulo : new String[]{"Departamento", "Setor", "Processo", "Máquina", "TAG", "Equipamento"}) {
            assertEquals(rotulo, "", campo(tela, rotulo).getText().toString());
        }
        // With the parents cleared, the machine picker lists every machine, sorted by code.
        ListEntityActivity maquinas = abrePicker(tela, "Máquina");
        assertEquals(List.of("CMP-01 - Compressor de ar Atlas", "M01 - Torno CNC Romi", "M02 - Prensa hidráulica 60t",
                "PR 03 - Prensa excêntrica 30t"), linhas(maquinas));
        // Row 2 is M02; picking it fills its sector back in from the machine's own hierarchy.
        devolve(tela, maquinas, 2);
        assertEquals("M02 - Prensa hidráulica 60t", campo(tela, "Máquina").getText().toString());
        assertEquals("S11 - Montagem", campo(tela, "Setor").getText().toString());

        campo(tela, "Descrição do problema").setText("Vibração");
        devolve(tela, abrePicker(tela, "Tipo de OS"), 0);
        // The returned text is not checked; the stored row is what this test is about.
        envia(tela, "Abrir SS");
        Map<String, Object> ss = ultima("ss");
        assertEquals("D01", ss.get("DEP_CODIGO"));
        assertEquals("S11", ss.get("SET_CODIGO"));
        // Process, cell and cost centre come from the picked machine's hierarchy, though this form
        // shows no cell or cost-centre field.
        assertEquals("P110", ss.get("PROC_CODIG"));
        assertEquals("C2", ss.get("CEL_CODIGO"));
        assertEquals("CC10", ss.get("CC_CODIGO"));
        assertEquals("M02", ss.get("MAQ_CODIGO"));
        // TAG and equipment stay null, because the trash icon cleared them and the machine pick
        // fills only levels above it.
        assertNull(ss.get("TAG_CODIGO"));
        assertNull(ss.get("EQUI_CODIG"));
    }

    @Test
    @Config(shadows = OsJobsTest.MediaStoreLeArquivo.class)
    public void anexarFotos() throws Exception {
        AberturaDeSSActivity tela = abreFormulario();
        // The button is looked up by its string resource, so the test follows the current locale's
        // text.
        botao(tela, tela.getString(R.string.btnTelaAberturaDeSSAdicionarFoto)).performClick();
        // The form started the image screen for a result; that request intent is kept to hand the
        // result back later.
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        CarregarImagemActivity fotos = Robolectric.buildActivity(CarregarImagemActivity.class, pedido.intent).setup().get();

        // The "+" cell, then the gallery, which hands back a picture in the app's files.
        GridView grade = fotos.findViewById(R.id.gridCarregarImagem);
        // Position 0 is the add cell of the grid.
        grade.performItemClick(null, 0, 0);
        // Item 1 of the chooser dialog is the gallery option, which starts an ACTION_GET_CONTENT
        // request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult galeria = shadowOf(fotos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.getAction());
        // The gallery's answer is faked with a file Uri to the PNG written by foto.
        shadowOf(fotos).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(foto(tela)));
        // Two cells: the add cell plus the one picture.
        assertEquals(2, grade.getAdapter().getCount());
        fotos.findViewById(R.id.btnConcluirImagens).performClick();

        // The result crosses to the form as the system hands it: written to a parcel and read back.
        shadowOf(tela).receiveResult(pedido.intent, shadowOf(fotos).getResultCode(), viaParcel(shadowOf(fotos).getResultIntent()));
        campo(tela, "Descrição do problema").setText("Painel queimado");
        devolve(tela, abrePicker(tela, "Tipo de OS"), 0);
        envia(tela, "Abrir SS");

        // The last image row belongs to SS 104, the one just opened.
        Map<String, Object> imagem = ultima("imagens");
        assertEquals("104", imagem.get("SS_CODIGO"));
        byte[] servida;
        // CAMINHO is a server path joined to the app's base URL and downloaded over HTTP, so the
        // check reads the file as the server serves it.
        try (InputStream in = new URL(SigmaApplication.domain + imagem.get("CAMINHO")).openStream()) {
            servida = in.readAllBytes();
        }
        Bitmap lida = BitmapFactory.decodeByteArray(servida, 0, servida.length);
        // The served image is 48 pixels wide, and (24, 24) is its centre; there, blue above 200
        // and red below 60 still read as the blue the picture was filled with.
        assertEquals(48, lida.getWidth());
        assertTrue(Color.blue(lida.getPixel(24, 24)) > 200 && Color.red(lida.getPixel(24, 24)) < 60);

        SSDetailsActivity detalhes = abreDetalhes("104");
        RecyclerView grid = detalhes.findViewById(R.id.imageListView);
        TestSupport.waitUntil(() -> grid.getAdapter() != null);
        // One image in the details grid: the one attached above.
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void assinaturaDoSolicitante() {
        AberturaDeSSActivity tela = abreFormulario();
        botao(tela, tela.getString(R.string.add_assinatura_solicitante)).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        // assina drives the signature screen from the intent the form started and returns the
        // saved Assinatura.
        Assinatura assinatura = assina(pedido.intent, "Ana Solicitante");
        // The signature travels as a Serializable extra; viaParcel makes the form read a copy
        // rebuilt from bytes, as it would across processes.
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, viaParcel(new Intent().putExtra("assinatura", assinatura)));

        campo(tela, "Descrição do problema").setText("Porta travando");
        devolve(tela, abrePicker(tela, "Tipo de OS"), 0);
        envia(tela, "Abrir SS");
        // The SS row keeps the signature code as a string, so COD is converted with String.valueOf
        // before comparing.
        assertEquals(String.valueOf(assinatura.COD), ultima("ss").get("ASSINATURA_SOLIC_COD"));
        assertEquals("Ana Solicitante", ultima("assinaturas").get("NOME"));
    }

    @Test
    public void consultarSS() throws Exception {
        // Eighteen SS opened through the API, plus the three seeded, give 21 rows with codes 101
        // to 121: one more than a first page of 20.
        for (int i = 1; i <= 18; i++) {
            List<MultipartBody.Part> campos = new ArrayList<>();
            campos.add(MultipartBody.Part.createFormData("SS_DESCRIC", "Inspeção de rotina " + i));
            campos.add(MultipartBody.Part.createFormData("TIP_OS_COD", "6"));
            // Each call must return a body with an id; the request carries only a description and
            // type 6.
            assertNotNull(RetrofitClient.connect().openSS(campos).execute().body().id);
        }
        // Tab "1" of the host is the query screen.
        ConsultaSSActivity consulta = Robolectric.buildActivity(ConsultaSSActivity.class, aba(abreControleSS(), "1")).setup().get();
        ListView lista = consulta.findViewById(R.id.consultaSsLista);
        TestSupport.waitUntil(() -> lista.getAdapter().getCount() == 20);
        // Each row reads code, description and "date - status"; SS 101 is listed first and is
        // still pending.
        assertEquals("SS 101|Vazamento de óleo no torno|2026-12-10 - " + consulta.getString(R.string.consultaSsPendente),
                linhaSS(lista, 0));
        // The end of the first page brings the next one.
        lista.setSelection(19);
        // Selecting row 19, the last of the first page, loads the second page with its single
        // remaining row.
        TestSupport.waitUntil(() -> lista.getAdapter().getCount() == 21);
        // Index 20 is SS 121, the eighteenth SS opened above.
        assertTrue(linhaSS(lista, 20).startsWith("SS 121|Inspeção de rotina 18|"));

        ((SearchView) consulta.findViewById(R.id.consultaSsBusca)).setQuery("prensa", true);
        // Searching "prensa" leaves only SS 102, which is approved.
        TestSupport.waitUntil(() -> lista.getAdapter().getCount() == 1);
        assertEquals("SS 102|Ruído na prensa|2026-12-11 - " + consulta.getString(R.string.consultaSsAprovada), linhaSS(lista, 0));
        shadowOf(lista).performItemClick(0);
        // The tap starts the details screen; iniciada catches that intent, and the test builds the
        // activity from it.
        SSDetailsActivity detalhes = Robolectric.buildActivity(SSDetailsActivity.class,
                iniciada(consulta, SSDetailsActivity.class)).setup().get();

        // Rows with the descriptions looked up on the server.
        TestSupport.waitUntil(() -> linhasDetalhe(detalhes).size() == 16);
        List<String> linhas = linhasDetalhe(detalhes);
        // Each value pairs a code with the description fetched from the server; the whole list is
        // printed when a check fails.
        assertTrue(linhas.toString(), linhas.contains("Código da OS:=1001"));
        assertTrue(linhas.toString(), linhas.contains("Departamento:=D01 - Produção"));
        assertTrue(linhas.toString(), linhas.contains("Setor:=S11 - Montagem"));
        assertTrue(linhas.toString(), linhas.contains("Máquina:=M02 - Prensa hidráulica 60t"));
        assertTrue(linhas.toString(), linhas.contains("Sintoma:=S02 - Ruído anormal"));
        assertTrue(linhas.toString(), linhas.contains("Tipo de OS:=1 - Corretiva"));
        assertTrue(linhas.toString(), linhas.contains("Data abertura:=11/12/2026"));

        // Its history.
        detalhes.findViewById(R.id.resumeHistoryButton).performClick();
        // The history arrives in an alert; the wait is on its last entry, and then the full text
        // is compared.
        TestSupport.waitUntil(() -> mensagem() != null && mensagem().contains("SS aprovada; OS 1001 gerada"));
        assertEquals("11/12/2026 09:30 - usuario.demo@empresa.example: SS aberta: Ruído na prensa\n"
                + "11/12/2026 09:40 - tecnico: SS aprovada; OS 1001 gerada", mensagem());

        // An approved SS takes the requester's signature on its OS, then shows it.
        Button assinar = detalhes.findViewById(R.id.addAssinaturaSolic);
        // For an approved SS the signature button is shown and the edit button is gone.
        assertEquals(View.VISIBLE, assinar.getVisibility());
        assertEquals(View.GONE, detalhes.findViewById(R.id.editSSButton).getVisibility());
        // (the screen has found the SS's OS, which the signature goes to)
        TestSupport.waitUntil(() -> ReflectionHelpers.getField(detalhes, "os") != null);
        assinar.performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(detalhes).getNextStartedActivityForResult();
        Assinatura assinatura = assina(pedido.intent, "Bruno Solicitante");
        // Unlike the form case, this result is handed over directly, without viaParcel.
        shadowOf(detalhes).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().putExtra("assinatura", assinatura));
        // Answers yes on the latest alert, the one that follows the returned signature.
        clica(DialogInterface.BUTTON_POSITIVE);
        TextView titulo = detalhes.findViewById(R.id.TitleAssinaturaSolicitante);
        // The title shows the signer's name once the save has gone through.
        TestSupport.waitUntil(() -> titulo.getText().toString().equals("Solicitante: Bruno Solicitante"));
        // The server row holds this code as a long, hence the cast on COD.
        assertEquals((long) assinatura.COD, server.rows("sigma_matriz", "os").get(0).get("ASSINATURA_SOLIC_COD"));
        // After one signature the button is disabled, so a second cannot be added from this
        // screen.
        assertFalse(assinar.isEnabled());
    }

    @Test
    public void editarEAprovarSS() {
        // SS 101 is pending, so its details offer the edit button.
        SSDetailsActivity detalhes = abreDetalhes("101");
        detalhes.findViewById(R.id.editSSButton).performClick();
        AberturaDeSSActivity tela = Robolectric.buildActivity(AberturaDeSSActivity.class,
                iniciada(detalhes, AberturaDeSSActivity.class)).setup().get();
        // Waits for both the edit-and-approve button and the machine field, which fill in only
        // after the SS has been fetched.
        TestSupport.waitUntil(() -> botoes(tela, tela.getString(R.string.editar_aprovar)).size() > 0
                && campo(tela, "Máquina").getText().toString().equals("M01 - Torno CNC Romi"));
        assertEquals("Vazamento de óleo no torno", campo(tela, "Descrição do problema").getText().toString());
        assertEquals("10/12/2026", campo(tela, "Data da solicitação").getText().toString());
        assertTrue(caixa(tela, "Afeta produção").isChecked());

        // Editing draws the hidden hierarchy fields with their pickers too.
        assertEquals(List.of("C1 - Célula de tornos"), linhas(abrePicker(tela, "Célula")));
        // In edit mode the cost-centre field and its picker exist; two cost centres are listed.
        ListEntityActivity centros = abrePicker(tela, "Centro de custo");
        assertEquals(List.of("CC10 - Produção", "CC30 - Utilidades"), linhas(centros));
        // Row 1 is CC30, which replaces the stored cost centre.
        devolve(tela, centros, 1);
        campo(tela, "Descrição do problema").setText("Vazamento de óleo no cabeçote");
        // Saved in an afternoon hour, where a 12-hour clock would be twelve hours off.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((51 - LocalDateTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        assertEquals("SS " + tela.getString(R.string.msgTelaAberturaDeSSAEditadaComSucesso),
                envia(tela, tela.getString(R.string.editar_aprovar)));
        // The approval message names the SS and the new OS code 1004.
        String aprovada = tela.getString(R.string.success_ss_aprovacao, "101", "1004");
        // The toast comes after the edit alert, so it is awaited separately.
        TestSupport.waitUntil(() -> aprovada.equals(ShadowToast.getTextOfLatestToast()));

        // Row 0 of the ss table is SS 101 in this seed.
        Map<String, Object> ss = server.rows("sigma_matriz", "ss").get(0);
        assertEquals("Vazamento de óleo no cabeçote", ss.get("SS_DESCRIC"));
        assertEquals("S", ss.get("APROVADO"));
        assertEquals("1004", ss.get("OS_CODIGO"));
        // The date is unchanged, since only the description and the cost centre were edited.
        assertEquals("2026-12-10", ss.get("DATA"));
        assertEquals("M01", ss.get("MAQ_CODIGO"));
        assertEquals("CC30", ss.get("CC_CODIGO"));
        assertEquals("Carlos Técnico", ss.get("SOLICITANT"));
        assertEquals(0.0, ss.get("AFETA_PROD"));
        // DHATU on the 24-hour clock: within a minute or two of now.
        LocalDateTime dhatu = LocalDateTime.parse((String) ss.get("DHATU"), DateTimeFormatter.ofPattern("yyyy-M-dd HH:mm:ss"));
        // The single M parses both one- and two-digit months, and HH expects a 24-hour hour. Both
        // times use the shifted default zone, so a 12-hour value like 03 instead of 15 would be
        // about twelve hours off and fail the two-minute bound.
        assertTrue(ss.get("DHATU").toString(), Math.abs(Duration.between(dhatu, LocalDateTime.now()).toMinutes()) < 2);
        // Approval created an OS that copies the edited description and points back to SS 101.
        Map<String, Object> os = ultima("os");
        assertEquals("1004", os.get("OS_CODIGO"));
        assertEquals("Vazamento de óleo no cabeçote", os.get("OS_DESCRIC"));
        assertEquals("101", os.get("SS_CODIGO"));
    }

    @Test
    public void aprovarRespondidoNaoDeixaOSalvarSoEditar() {
        SSDetailsActivity detalhes = abreDetalhes("101");
        detalhes.findViewById(R.id.editSSButton).performClick();
        AberturaDeSSActivity tela = Robolectric.buildActivity(AberturaDeSSActivity.class,
                iniciada(detalhes, AberturaDeSSActivity.class)).setup().get();
        TestSupport.waitUntil(() -> botoes(tela, tela.getString(R.string.editar_aprovar)).size() > 0);
        // Edit-and-approve first asks a question; answering no turns the action into a plain edit,
        // whose button then reads btnEditar.
        botao(tela, tela.getString(R.string.editar_aprovar)).performClick();
        clica(DialogInterface.BUTTON_NEGATIVE);
        campo(tela, "Descrição do problema").setText("Vazamento no cabeçote");
        assertEquals("SS " + tela.getString(R.string.msgTelaAberturaDeSSAEditadaComSucesso),
                envia(tela, tela.getString(R.string.btnEditar)));
        // (time for an approval the edit would send next)
        long fim = System.currentTimeMillis() + 300;
        // Busy-waits 300 ms, so any request queued after the edit has time to reach the server
        // before the row is read.
        TestSupport.waitUntil(() -> System.currentTimeMillis() > fim);
        assertEquals("Vazamento no cabeçote", server.rows("sigma_matriz", "ss").get(0).get("SS_DESCRIC"));
        // Still P: the edit was saved, and no approval followed it.
        assertEquals("P", server.rows("sigma_matriz", "ss").get(0).get("APROVADO"));
    }

    @Test
    public void edicaoRecusadaPeloServidorMostraOErro() throws Exception {
        SSDetailsActivity detalhes = abreDetalhes("101");
        detalhes.findViewById(R.id.editSSButton).performClick();
        AberturaDeSSActivity tela = Robolectric.buildActivity(AberturaDeSSActivity.class,
                iniciada(detalhes, AberturaDeSSActivity.class)).setup().get();
        // Here the form is awaited on the plain edit button.
        TestSupport.waitUntil(() -> botoes(tela, tela.getString(R.string.btnEditar)).size() > 0);

        // Someone else evaluates the SS while it is being edited.
        assertTrue(RetrofitClient.connect().aprovarSS("N", "101", "Duplicada", "2026-12-18 10:00:00").execute().body().isSuccess());
        campo(tela, "Descrição do problema").setText("Vazamento no cabeçote");
        // The server's refusal comes back as the alert text, and the stored description is left as
        // it was.
        assertEquals("SS 101 já foi avaliada", envia(tela, tela.getString(R.string.btnEditar)));
        assertEquals("Vazamento de óleo no torno", server.rows("sigma_matriz", "ss").get(0).get("SS_DESCRIC"));
    }

    // ---- shared steps

    /** The SS entry of the main menu opens the tab host. */
    private ControleAbasSS abreControleSS() {
        // The click only records the started intent; iniciada finds it, and the tab host is built
        // from it.
        main.findViewById(R.id.btnMenuSS).performClick();
        return Robolectric.buildActivity(ControleAbasSS.class, iniciada(main, ControleAbasSS.class)).setup().get();
    }

    /**
     * The intent of the host's tab. Robolectric's TabHost keeps the tabs without starting their
     * activities: each test starts the tab's activity with that intent.
     */
    private static Intent aba(ControleAbasSS host, String tag) {
        ShadowTabHost abas = Shadow.extract(host.findViewById(R.id.tabhost));
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(abas.getSpecByTag(tag))).getContentAsIntent();
    }

    /** Tab 0 of the SS host: AberturaDeSSActivity, its form drawn. */
    private AberturaDeSSActivity abreFormulario() {
        AberturaDeSSActivity tela = Robolectric.buildActivity(AberturaDeSSActivity.class, aba(abreControleSS(), "0")).setup().get();
        // The form is ready once its submit button exists; before that, button lookups would find
        // nothing.
        TestSupport.waitUntil(() -> botoes(tela, "Abrir SS").size() > 0);
        return tela;
    }

    /** ConsultaSSActivity searching the code, then a tap on its row: the details screen. */
    private SSDetailsActivity abreDetalhes(String codigo) {
        // Built with no intent, rather than through the tab host.
        ConsultaSSActivity consulta = Robolectric.buildActivity(ConsultaSSActivity.class).setup().get();
        ListView lista = consulta.findViewById(R.id.consultaSsLista);
        ((SearchView) consulta.findViewById(R.id.consultaSsBusca)).setQuery(codigo, true);
        // The row must start with the code followed by "|", so a search for 101 cannot settle on a
        // row such as SS 1010.
        TestSupport.waitUntil(() -> lista.getAdapter().getCount() > 0 && linhaSS(lista, 0).startsWith("SS " + codigo + "|"));
        shadowOf(lista).performItemClick(0);
        return Robolectric.buildActivity(SSDetailsActivity.class, iniciada(consulta, SSDetailsActivity.class)).setup().get();
    }

    /**
     * The request intent of the last opened picker. devolve answers against it, so each abrePicker
     * must be followed by its own devolve before another picker is opened.
     */
    private ShadowActivity.IntentForResult pedido;

    /** Clicks the field's lookup button and opens the picker it asks for, as started for a result. */
    private ListEntityActivity abrePicker(Activity tela, String rotulo) {
        // The lookup button's text is the consult string, a space, the field's label and "(s)".
        botao(tela, tela.getString(R.string.lblTelaAberturaDeSSConsultar) + " " + rotulo + "(s)").performClick();
        pedido = shadowOf(tela).getNextStartedActivityForResult();
        // The picker's class comes from the intent's component, so any picker the form starts can
        // be built without knowing its type in advance.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(classe(pedido.intent), pedido.intent);
        shadowOf(c.get()).setCallingActivity(tela.getComponentName());
        ListEntityActivity picker = (ListEntityActivity) c.setup().get();
        // A picker that finishes at once never gets an adapter, so the wait stops on either
        // condition.
        TestSupport.waitUntil(() -> picker.adapter != null || picker.isFinishing());
        return picker;
    }

    /** Taps the row and hands the picker's result back to the form; waits for the hierarchy it loads. */
    private void devolve(Activity tela, ListEntityActivity picker, int linha) {
        shadowOf((ListView) picker.findViewById(R.id.listEntityList)).performItemClick(linha);
        // The tap must finish the picker, which it does only when the picker was started for a
        // result.
        assertTrue(picker.isFinishing());
        // Robolectric matches the request intent to the request code the form waits for.
        shadowOf(tela).receiveResult(pedido.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Waits until no progress dialog is showing, so the hierarchy load set off by the pick has
        // ended; other alerts do not hold the wait.
        TestSupport.waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Clicks the submit button, confirms, and returns the message the app then shows. */
    private static String envia(Activity tela, String botao) {
        botao(tela, botao).performClick();
        // The submit raises a confirmation, and its positive button sends the request.
        AlertDialog confirmacao = ShadowAlertDialog.getLatestAlertDialog();
        confirmacao.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once a new alert has replaced the confirmation and no progress dialog is showing,
        // so the message read is the answer to the submit.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmacao
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return mensagem();
    }

    /** Signs on AssinaturaActivity (started by the intent): a name, a stroke, save; its result. */
    private Assinatura assina(Intent intent, String nome) {
        // The signature screen is built from the intent the caller started.
        AssinaturaActivity tela = Robolectric.buildActivity(AssinaturaActivity.class, intent).setup().get();
        ((EditText) tela.findViewById(R.id.edtAssinaturaNome)).setText(nome);
        View quadro = ((FrameLayout) tela.findViewById(R.id.quadroAssinatura)).getChildAt(0);
        // Touches need a laid-out canvas; a zero width means layout has not run yet.
        TestSupport.waitUntil(() -> quadro.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // One stroke on the frame's first child: down at (10,10), a move to (60,40) after 10 ms,
        // and up at (90,20) after 20 ms.
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        quadro.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        tela.findViewById(R.id.btnSalvarAssinatura).performClick();
        // The screen finishes when the save completes.
        TestSupport.waitUntil(tela::isFinishing);
        Intent resultado = shadowOf(tela).getResultIntent();
        Assinatura assinatura = (Assinatura) resultado.getSerializableExtra("assinatura");
        assertEquals(nome, assinatura.NOME);
        // The result carries the code twice, inside the Assinatura and as a string extra, and the
        // two must agree.
        assertEquals(String.valueOf(assinatura.COD), resultado.getStringExtra("id_assinatura"));
        return assinatura;
    }

    /** A touch released over the trash icon at the end of the field. */
    private static void toqueNaLixeira(EditText campo) {
        long t = SystemClock.uptimeMillis();
        // Only ACTION_UP is sent, 5 pixels from the top and two pixels left of the right edge
        // given by getRight, where the trash icon sits.
        campo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, campo.getRight() - 2, 5, 0));
    }

    /** A 48x48 PNG in the app's files dir, as a file Uri. */
    private static Uri foto(Activity tela) throws Exception {
        // Filled with pure blue so the served picture's colour can be checked; PNG is lossless, so
        // the quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File arquivo = new File(tela.getFilesDir(), "painel.png");
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file Uri into the app's own files dir, handed to the image screen as the gallery's
        // answer.
        return Uri.fromFile(arquivo);
    }

    /** The intent as another process gets it: written to a parcel and read back. */
    private static Intent viaParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds to the start; without it the read would begin at the end of what was
            // written.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even if reading fails.
            parcel.recycle();
        }
    }

    /** Registers an equipment on the server (the registry's create call). */
    private static void criaEquipamento(String codigo) throws Exception {
        // Only the code, the name and department D01 are given, with the other fields null; the
        // server's success flag must be true.
        assertTrue(RetrofitClient.connect().createEquipamento(codigo, "Equipamento " + codigo, null, null, null, null, null, "D01")
                .execute().body().isSuccess());
    }

    /** Scrolls the picker's list to its last row and waits for the next page it then asks for. */
    private static void rolaAteOFim(ListEntityActivity picker) {
        ListView lista = picker.findViewById(R.id.listEntityList);
        // The expected page number is taken before the scroll changes it.
        int proxima = picker.page + 1;
        // Selecting the last row is what makes the picker ask for the next page.
        lista.setSelection(picker.adapter.getCount() - 1);
        TestSupport.waitUntil(() -> picker.page == proxima
                && picker.findViewById(R.id.listEntityProgress).getVisibility() == View.GONE);
    }

    /** Waits for the screen to start an activity of the class (other starts, such as permission requests, are skipped). */
    private static Intent iniciada(Activity tela, Class<?> classe) {
        // A one-element array, so the lambda can store what it found.
        Intent[] achada = new Intent[1];
        TestSupport.waitUntil(() -> {
            Intent i;
            // Each poll drains started intents and drops those of other classes until one matches;
            // if none has matched yet, the next poll keeps draining.
            while (achada[0] == null && (i = shadowOf(tela).getNextStartedActivity()) != null) {
                // Intents with no component, such as implicit ones, are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(classe.getName())) achada[0] = i;
            }
            return achada[0] != null;
        });
        return achada[0];
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classe(Intent intent) {
        try {
            // A class that cannot be found fails the test as an assertion.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> linhas(ListEntityActivity picker) {
        List<String> out = new ArrayList<>();
        ListView lista = picker.findViewById(R.id.listEntityList);
        // A null adapter yields an empty list.
        for (int i = 0; picker.adapter != null && i < picker.adapter.getCount(); i++) {
            // getView without a recycled view builds a fresh row for each position, so rows off
            // screen are read too.
            View v = picker.adapter.getView(i, null, lista);
            out.add(((TextView) v.findViewById(R.id.txtEntidade)).getText().toString());
        }
        return out;
    }

    private static String linhaSS(ListView lista, int i) {
        View v = lista.getAdapter().getView(i, null, lista);
        // The three text fields joined with "|", the form the tests compare against.
        return ((TextView) v.findViewById(R.id.itemConsultaSsCodigo)).getText() + "|"
                + ((TextView) v.findViewById(R.id.itemConsultaSsDescricao)).getText() + "|"
                + ((TextView) v.findViewById(R.id.itemConsultaSsInfo)).getText();
    }

    /** The key/value rows of the details screen as "key=value". */
    private static List<String> linhasDetalhe(SSDetailsActivity detalhes) {
        List<String> out = new ArrayList<>();
        ViewGroup wrapper = detalhes.findViewById(R.id.resume_wrapper);
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            View v = wrapper.getChildAt(i);
            // Children without a key view are skipped.
            if (v.findViewById(R.id.key) != null) {
                out.add(((TextView) v.findViewById(R.id.key)).getText() + "=" + ((TextView) v.findViewById(R.id.value)).getText());
            }
        }
        return out;
    }

    private static EditText campo(Activity tela, String rotulo) {
        for (View v : views(tela.getWindow().getDecorView())) {
            // String.valueOf turns a null hint into "null", so a field without a hint is passed
            // over without throwing.
            if (v instanceof EditText && rotulo.equals(String.valueOf(((EditText) v).getHint()))) {
                return (EditText) v;
            }
        }
        // No match fails the test with the label in the message.
        throw new AssertionError("campo " + rotulo);
    }

    private static CheckBox caixa(Activity tela, String rotulo) {
        for (View v : views(tela.getWindow().getDecorView())) {
            if (v instanceof CheckBox && rotulo.equals(((CheckBox) v).getText().toString())) {
                return (CheckBox) v;
            }
        }
        throw new AssertionError("caixa " + rotulo);
    }

    private static Button botao(Activity tela, String texto) {
        List<Button> b = botoes(tela, texto);
        if (b.isEmpty()) throw new AssertionError("botão " + texto);
        return b.get(0);
    }

    private static List<Button> botoes(Activity tela, String texto) {
        List<Button> out = new ArrayList<>();
        for (View v : views(tela.getWindow().getDecorView())) {
            // CheckBox is a Button subclass, so it is excluded to keep checkboxes out of button
            // lookups.
            if (v instanceof Button && !(v instanceof CheckBox) && texto.equals(((Button) v).getText().toString())) {
                out.add((Button) v);
            }
        }
        return out;
    }

    private static List<View> views(View raiz) {
        List<View> out = new ArrayList<>();
        out.add(raiz);
        if (raiz instanceof ViewGroup) {
            // Depth-first with each parent before its children, so the first match is the one
            // earliest in layout order.
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) out.addAll(views(((ViewGroup) raiz).getChildAt(i)));
        }
        return out;
    }

    private static String mensagem() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has been shown or the latest one has no message.
        return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    private static void clica(int botao) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        // Running the looper lets the click's handler finish before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, Object> ultima(String tabela) {
        List<Map<String, Object>> rows = server.rows("sigma_matriz", tabela);
        // The last row is taken as the newest one; an empty table throws.
        return rows.get(rows.size() - 1);
    }
}
