/*
 * Robolectric tests that drive the basic registry screens against a server started inside the
 * test. Each test follows the same order. entra starts the server and logs in, which sets server,
 * db and main. abreCadastros then opens the registries index into indice, and only after that can
 * abreHost tap a grid cell and build that type's tab host. The list and form screens are built
 * from the intents read out of the host's tab specs (aba). Results are checked on screen through
 * adapter rows, toasts and dialogs, and also directly in the server's tables through server.rows.
 */
package sigma2.android.cadastros_basicos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.TestSupport;
import sigma2.android.activity.CelulaActivity;
import sigma2.android.activity.DepartamentosActivity;
import sigma2.android.activity.EquipamentoActivity;
import sigma2.android.activity.LoginActivity;
import sigma2.android.activity.MainActivity;
import sigma2.android.activity.MaquinaActivity;
import sigma2.android.activity.ProcessoActivity;
import sigma2.android.activity.SetorActivity;
import sigma2.android.activity.TagActivity;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaService;
import sigma2.server.SigmaServer;

/**
 * Jobs of the basic registries, from the login through the main menu's registries: browse the
 * seven types, and list/search, create, edit and delete rows of each. Robolectric's TabHost keeps
 * a host's tabs as specs without starting them, so each tab's screen is started with the intent
 * its host built.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistryJobsTest {

    /** One registry type: its screens, server table and columns, the parent picked first, its delete call. */
    private static final class Tipo {
        /**
         * host is the screen a grid cell opens; lista and form are the screens behind its tab 0
         * and tab 1.
         */
        final Class<? extends Activity> host, lista, form;
        /**
         * tabela names the server table, and codigo and descricao are its column names. pai is the
         * column holding the parent's code, and it is null only for the first type.
         */
        final String tabela, codigo, descricao, pai;
        /**
         * Builds the app's own delete call for a code; only criarDoPrimeiroRegistroEmDiante uses
         * it, to empty the tables before creating rows.
         */
        final BiFunction<SigmaService, String, Call<?>> exclui;

        Tipo(Class<? extends Activity> host, Class<? extends Activity> lista, Class<? extends Activity> form,
             String tabela, String codigo, String descricao, String pai, BiFunction<SigmaService, String, Call<?>> exclui) {
            this.host = host;
            this.lista = lista;
            this.form = form;
            this.tabela = tabela;
            this.codigo = codigo;
            this.descricao = descricao;
            this.pai = pai;
            this.exclui = exclui;
        }
    }

    /** In grid order; each parent is the type before it. */
    private static final Tipo[] TIPOS = {
            new Tipo(ControleAbasCBDepartamento.class, DepartamentosActivity.class, ActivityCadastroDepartamento.class,
                    "departamentos", "DEP_CODIGO", "DEP_DESCRI", null, SigmaService::deleteDepartamento),
            new Tipo(ControleAbasCBSetor.class, SetorActivity.class, ActivityCadastroSetor.class,
                    "setores", "SET_CODIGO", "SET_DESCRI", "DEP_CODIGO", SigmaService::deleteSetor),
            new Tipo(ControleAbasCBProcesso.class, ProcessoActivity.class, ActivityCadastroProcesso.class,
                    "processos", "PROC_CODIG", "PROC_DESCR", "SET_CODIGO", SigmaService::deleteProcesso),
            new Tipo(ControleAbasCBCelula.class, CelulaActivity.class, ActivityCadastroCelula.class,
                    "celulas", "CEL_CODIGO", "CEL_DESCRICAO", "PROC_CODIG", SigmaService::deleteCelula),
            new Tipo(ControleAbasCBMaquina.class, MaquinaActivity.class, ActivityCadastroMaquina.class,
                    "maquinas", "MAQ_CODIGO", "MAQ_DESCRI", "CEL_CODIGO", SigmaService::deleteMaquina),
            new Tipo(ControleAbasCBTag.class, TagActivity.class, ActivityCadastroTag.class,
                    "tags", "TAG_CODIGO", "TAG_DESCRI", "MAQ_CODIGO", SigmaService::deleteTag),
            new Tipo(ControleAbasCBEquipamento.class, EquipamentoActivity.class, ActivityCadastroEquipamento.class,
                    "equipamentos", "EQUI_CODIG", "EQUI_DESCR", "TAG_CODIGO", SigmaService::deleteEquipamento),
    };

    /**
     * server and db are set by entra and read by rotulo, linhaNoServidor and the row checks, so
     * entra must run first in every test.
     */
    private SigmaServer server;
    private String db;
    private MainActivity main;
    /**
     * Set by abreCadastros; abreHost taps cells of this index, so it needs abreCadastros to have
     * run.
     */
    private ActivityCadastrosBasicosIndex indice;

    /**
     * Runs after every test to stop the server that entra started.
     */
    @After
    public void paraServidor() {
        TestSupport.paraServidor(server);
    }

    /**
     * Checks that the grid has one cell per type in TIPOS order, and that each host opens on its
     * query tab with the list and form classes behind its two tabs.
     */
    @Test
    public void navegarPelosCadastros() throws Exception {
        entra("sigma_matriz", "tecnico", "senha123");
        abreCadastros();
        GridView grade = indice.findViewById(R.id.gridViewCadastrosBasicos);
        // 7 matches TIPOS.length, and the loop below relies on cell i matching TIPOS[i].
        assertEquals(7, grade.getChildCount());
        for (int i = 0; i < TIPOS.length; i++) {
            // Each cell is labelled as the server's form config labels its code column.
            assertEquals(rotulo(TIPOS[i].codigo), ((TextView) grade.getChildAt(i).findViewById(R.id.cadastrosBasicosText)).getText());
            Activity host = abreHost(i);
            TabHost abas = host.findViewById(R.id.tabhost);
            assertEquals(0, abas.getCurrentTab());
            assertEquals(host.getString(R.string.lblTelaCadastroBasicosConsulta), indicador(abas, 0));
            assertEquals(host.getString(R.string.lblTelaCadastroBasicosCadastros), indicador(abas, 1));
            // The tab intents name the screen classes, so a wrong class in a host fails here and
            // not when the tab is used.
            assertEquals(TIPOS[i].lista.getName(), aba(host, 0).getComponent().getClassName());
            assertEquals(TIPOS[i].form.getName(), aba(host, 1).getComponent().getClassName());
        }
    }

    /**
     * The visitor user may not open the registries: the click starts no screen and shows the
     * permission-denied dialog.
     */
    @Test
    public void semPermissaoOsCadastrosNaoAbrem() throws Exception {
        entra("sigma_matriz", "visitante", "visita123");
        // Clears screens started earlier, during login, so the assertNull below sees only what
        // this click starts.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btnMenuCadastros).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.permissao_negada_titulo),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void listarEBuscar() throws Exception {
        entra("sigma_matriz", "tecnico", "senha123");
        abreCadastros();
        for (int i = 0; i < TIPOS.length; i++) {
            Tipo tipo = TIPOS[i];
            Activity lista = Robolectric.buildActivity(tipo.lista, aba(abreHost(i), 0)).setup().get();
            // The machine list shows active machines only.
            List<String> esperadas = new ArrayList<>();
            // Builds the expected rows in the list's "code - description" form. Tables without
            // MAQ_ATIVA give null, and !"N".equals(null) is true, so only rows whose MAQ_ATIVA is
            // "N" are dropped.
            for (Map<String, Object> row : server.rows(db, tipo.tabela)) {
                if (!"N".equals(row.get("MAQ_ATIVA"))) esperadas.add(row.get(tipo.codigo) + " - " + row.get(tipo.descricao));
            }
            // Compared as sets, so row order and duplicates do not matter; the table name is the
            // failure message.
            assertEquals(tipo.tabela, new HashSet<>(esperadas), new HashSet<>(carregadas(lista)));

            // A tap in the registry tab picks nothing: the tab stays.
            ListView linhas = lista.findViewById(R.id.listEntityList);
            // The click passes a null view, position 0 and id 0.
            linhas.performItemClick(null, 0, 0);
            assertFalse(tipo.tabela, lista.isFinishing());

            // Searches the last expected row by its description. For "X1 - Foo", indexOf gives 2
            // and the substring from 5 is "Foo", and the list must narrow to that one row. An
            // empty table would make get(-1) throw.
            String ultima = esperadas.get(esperadas.size() - 1);
            ((SearchView) lista.findViewById(R.id.listEntityBusca)).setQuery(ultima.substring(ultima.indexOf(" - ") + 3), true);
            assertEquals(List.of(ultima), carregadas(lista));
        }
    }

    /**
     * Empties every table of sigma_filial, then creates one row per type in grid order, each
     * picking the row made for the type before it as its parent.
     */
    @Test
    public void criarDoPrimeiroRegistroEmDiante() throws Exception {
        entra("sigma_filial", "tecnico", "senha123");
        // Every registry of this database starts empty (emptied with the app's own delete calls).
        for (Tipo tipo : TIPOS) {
            for (Map<String, Object> row : server.rows(db, tipo.tabela)) {
                // execute() runs the delete synchronously and its response is not checked; the
                // empty-list toast checked below shows whether the table really emptied.
                tipo.exclui.apply(RetrofitClient.connect(), (String) row.get(tipo.codigo)).execute();
            }
        }
        abreCadastros();

        // Carry the previous type's new code and its "code - description" line into the next pass.
        // Both are null on the first pass, whose type has no parent.
        String codigoAntes = null, linhaAntes = null;
        for (int i = 0; i < TIPOS.length; i++) {
            Tipo tipo = TIPOS[i];
            Activity host = abreHost(i);
            // Reset so the wait below sees only the toast from this list.
            ShadowToast.reset();
            ActivityController<? extends Activity> lista = Robolectric.buildActivity(tipo.lista, aba(host, 0)).setup();
            // An empty list says so and keeps the registry tab open.
            TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(lista.get().getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, rotulo(tipo.codigo)),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(tipo.tabela, lista.get().isFinishing());

            Activity form = Robolectric.buildActivity(tipo.form, aba(host, 1)).setup().get();
            // The code is the first letter of the code column plus "9", so "DEP_CODIGO" gives "D9"
            // and "SET_CODIGO" gives "S9". The description is "Novo " plus the column's label.
            String codigo = tipo.codigo.charAt(0) + "9", descricao = "Novo " + rotulo(tipo.codigo);
            ((EditText) form.findViewById(R.id.txtCodigoCadastro)).setText(codigo);
            ((EditText) form.findViewById(R.id.txtDescricaoCadastro)).setText(descricao);
            if (tipo.pai != null) {
                // The first parent field opens the parent's picker, which lists the row made just before.
                EditText campoPai = (EditText) ((LinearLayout) form.findViewById(R.id.paisCadastro)).getChildAt(0);
                // The picker returns exactly one row because the parent's table holds only the row
                // made in the previous pass.
                campoPai.performClick();
                assertEquals(linhaAntes, escolhe(form));
                assertEquals(linhaAntes, campoPai.getText().toString());
            }
            // Cleared again so the save's toast is not confused with the list's empty-list toast.
            ShadowToast.reset();
            form.findViewById(R.id.btnSalvarCadastro).performClick();
            TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(form.getString(R.string.cadastro_salvo), ShadowToast.getTextOfLatestToast());
            // A successful create clears the code field and leaves the form open.
            assertEquals("", ((EditText) form.findViewById(R.id.txtCodigoCadastro)).getText().toString());

            // get(0) is safe because the table was emptied, so the new row is its only row.
            Map<String, Object> row = server.rows(db, tipo.tabela).get(0);
            assertEquals(codigo, row.get(tipo.codigo));
            assertEquals(descricao, row.get(tipo.descricao));
            if (tipo.pai != null) {
                // The parent column stores the parent's bare code, not the "code - description"
                // text shown in the field.
                assertEquals(codigoAntes, row.get(tipo.pai));
            }
            codigoAntes = codigo;
            linhaAntes = codigo + " - " + descricao;
            // Back on the list tab the new row shows (the machine list asks for active machines).
            lista.pause().resume();
            assertEquals(List.of(linhaAntes), carregadas(lista.get()));
        }
    }

    /**
     * For each type, edits the first listed row's description through the long-press menu and
     * checks that the server row changed only in that column.
     */
    @Test
    public void editar() throws Exception {
        entra("sigma_matriz", "tecnico", "senha123");
        abreCadastros();
        for (int i = 0; i < TIPOS.length; i++) {
            Tipo tipo = TIPOS[i];
            ActivityController<? extends Activity> lista = Robolectric.buildActivity(tipo.lista, aba(abreHost(i), 0)).setup();
            String linha = carregadas(lista.get()).get(0);
            String codigo = linha.substring(0, linha.indexOf(" - "));
            // A snapshot of the full server row, including parent columns, compared after the save
            // to show that nothing but the description changed.
            Map<String, Object> antes = linhaNoServidor(tipo, codigo);

            acaoNaLinha(lista.get(), 0);
            Intent intent = shadowOf(lista.get()).getNextStartedActivity();
            assertEquals(tipo.form.getName(), intent.getComponent().getClassName());
            ActivityController<? extends Activity> form = Robolectric.buildActivity(tipo.form, intent).setup();
            EditText campoCodigo = form.get().findViewById(R.id.txtCodigoCadastro);
            EditText campoDescricao = form.get().findViewById(R.id.txtDescricaoCadastro);
            assertEquals(codigo, campoCodigo.getText().toString());
            // In edit mode the code field is disabled, so the key cannot change.
            assertFalse(campoCodigo.isEnabled());
            assertEquals(antes.get(tipo.descricao), campoDescricao.getText().toString());

            campoDescricao.setText(antes.get(tipo.descricao) + " revisado");
            ShadowToast.reset();
            form.get().findViewById(R.id.btnSalvarCadastro).performClick();
            // Unlike a create, a successful edit closes the form.
            TestSupport.waitUntil(() -> form.get().isFinishing());
            assertEquals(form.get().getString(R.string.cadastro_alterado), ShadowToast.getTextOfLatestToast());

            // Only the description changed: the parents the list did not fetch stay.
            antes.put(tipo.descricao, antes.get(tipo.descricao) + " revisado");
            assertEquals(antes, linhaNoServidor(tipo, codigo));
            lista.pause().resume();
            // Appending to the description appends to the shown line, so the edited row reads as
            // the old line plus " revisado".
            assertTrue(carregadas(lista.get()).contains(linha + " revisado"));
        }
    }

    /**
     * Deletes each type's first listed row in sigma_filial through the long-press menu and the
     * confirmation dialog.
     */
    @Test
    public void excluir() throws Exception {
        entra("sigma_filial", "tecnico", "senha123");
        abreCadastros();
        for (int i = 0; i < TIPOS.length; i++) {
            Tipo tipo = TIPOS[i];
            Activity lista = Robolectric.buildActivity(tipo.lista, aba(abreHost(i), 0)).setup().get();
            String linha = carregadas(lista).get(0);
            String codigo = linha.substring(0, linha.indexOf(" - "));

            ShadowToast.reset();
            // Action 1 is delete (see acaoNaLinha).
            acaoNaLinha(lista, 1);
            AlertDialog confirma = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(lista.getString(R.string.listaEntidadeConfirmaExclusao), shadowOf(confirma).getMessage().toString());
            confirma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Excluído com sucesso!", ShadowToast.getTextOfLatestToast());
            // The list drops the row without a pause and resume, and linhaNoServidor returns null
            // once the server row is gone.
            assertFalse(tipo.tabela, carregadas(lista).contains(linha));
            assertNull(tipo.tabela, linhaNoServidor(tipo, codigo));
        }
    }

    /**
     * Save validation on the department form: blank fields never reach the server, and a duplicate
     * code is refused by the server.
     */
    @Test
    public void salvarPedeCodigoEDescricaoNovos() throws Exception {
        entra("sigma_matriz", "tecnico", "senha123");
        abreCadastros();
        Activity form = Robolectric.buildActivity(ActivityCadastroDepartamento.class, aba(abreHost(0), 1)).setup().get();
        EditText codigo = form.findViewById(R.id.txtCodigoCadastro);
        EditText descricao = form.findViewById(R.id.txtDescricaoCadastro);
        // Row count before the attempts; it must be unchanged after each refused save.
        int linhas = server.rows(db, "departamentos").size();

        // A blank code or a blank description stops the save with the form's message.
        descricao.setText("Qualidade");
        // The code is still empty here.
        salva(form);
        assertEquals(form.getString(R.string.msgTelaAberturaDeSSValidacaoCampos), ShadowToast.getTextOfLatestToast());
        codigo.setText("D07");
        // A description of spaces counts as blank.
        descricao.setText("  ");
        salva(form);
        assertEquals(form.getString(R.string.msgTelaAberturaDeSSValidacaoCampos), ShadowToast.getTextOfLatestToast());
        assertEquals(linhas, server.rows(db, "departamentos").size());

        // A code already taken comes back as the server's error; the form keeps what was typed.
        codigo.setText("D01");
        descricao.setText("Qualidade");
        salva(form);
        // The duplicate error comes back asynchronously as a dialog, so the test waits for one;
        // salva cleared the earlier dialogs.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Código já cadastrado: D01", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("D01", codigo.getText().toString());
        assertEquals(linhas, server.rows(db, "departamentos").size());
    }

    /** Starts the server on the database and logs in through LoginActivity; the main screen after its form settings load. */
    private MainActivity entra(String banco, String usuario, String senha) throws Exception {
        // db is stored for rotulo, linhaNoServidor and the row checks.
        db = banco;
        server = TestSupport.startServer(banco);
        main = TestSupport.entra(usuario, senha);
        return main;
    }

    /** The main menu's registries entry (as the logged-in technician). */
    private void abreCadastros() {
        // Clears earlier starts so the next started activity is the one this click opens.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.btnMenuCadastros).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCadastrosBasicosIndex.class.getName(), intent.getComponent().getClassName());
        indice = Robolectric.buildActivity(ActivityCadastrosBasicosIndex.class, intent).setup().get();
    }

    /** Taps the registry cell and starts the tab host it opens. */
    private Activity abreHost(int celula) {
        GridView grade = indice.findViewById(R.id.gridViewCadastrosBasicos);
        shadowOf(indice).clearNextStartedActivities();
        // Passes the cell's own view and position, as a real tap would.
        grade.performItemClick(grade.getChildAt(celula), celula, 0);
        // peek waits without consuming, and the get on the next line consumes the intent.
        TestSupport.waitUntil(() -> shadowOf(indice).peekNextStartedActivity() != null);
        Intent intent = shadowOf(indice).getNextStartedActivity();
        assertEquals(TIPOS[celula].host.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TIPOS[celula].host, intent).setup().get();
    }

    /** The intent the host gave its tab. */
    private static Intent aba(Activity host, int aba) {
        TabHost abas = host.findViewById(R.id.tabhost);
        // Tabs are looked up by the tags "0" and "1", so the host must tag its tabs with their
        // indexes.
        return shadowOf(shadowOf(abas).getSpecByTag(String.valueOf(aba))).getContentAsIntent();
    }

    private static String indicador(TabHost abas, int aba) {
        return shadowOf(shadowOf(abas).getSpecByTag(String.valueOf(aba))).getIndicatorLabel();
    }

    /** The label the server's form config gives the column. */
    private String rotulo(String coluna) {
        // Scans the form_os config rows for the one whose "name" is the column. A missing column
        // throws, so the test fails there instead of comparing against null.
        for (Map<String, Object> config : server.rows(db, "form_os")) {
            if (coluna.equals(config.get("name"))) return (String) config.get("label");
        }
        throw new AssertionError(coluna);
    }

    /**
     * Linear scan by the code column; returns null when no row has the code, which excluir relies
     * on.
     */
    private Map<String, Object> linhaNoServidor(Tipo tipo, String codigo) {
        for (Map<String, Object> row : server.rows(db, tipo.tabela)) {
            if (codigo.equals(row.get(tipo.codigo))) return row;
        }
        return null;
    }

    /** Waits for the list to load; the rows as shown. */
    private static List<String> carregadas(Activity lista) {
        ListView linhas = lista.findViewById(R.id.listEntityList);
        // Waits only for an adapter to exist, not for a given count.
        TestSupport.waitUntil(() -> linhas.getAdapter() != null);
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < linhas.getAdapter().getCount(); i++) {
            // Builds each row's view through getView with no recycled view, so every adapter item
            // is read, not only the rows laid out on screen.
            textos.add(((TextView) linhas.getAdapter().getView(i, null, linhas).findViewById(R.id.txtEntidade)).getText().toString());
        }
        return textos;
    }

    /** Long-presses the first row and picks the action (0 edit, 1 delete). */
    private static void acaoNaLinha(Activity lista, int acao) {
        ListView linhas = lista.findViewById(R.id.listEntityList);
        // Calls the long-click listener directly and requires it to report the press as handled.
        // The menu it opens is then the latest dialog.
        assertTrue(linhas.getOnItemLongClickListener().onItemLongClick(linhas, linhas.getChildAt(0), 0, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(acao);
    }

    /** Runs the picker the form started for a result and taps its only row; the row picked, fed back to the form. */
    private static String escolhe(Activity form) {
        // The picker was started for a result, so the form is the one that gets its reply.
        ShadowActivity.IntentForResult pedido = shadowOf(form).getNextStartedActivityForResult();
        ActivityController<? extends Activity> controle =
                Robolectric.buildActivity(classe(pedido.intent), pedido.intent);
        // Set before setup so the picker sees the form as its caller while it is created.
        shadowOf(controle.get()).setCallingActivity(form.getComponentName());
        Activity picker = controle.setup().get();
        List<String> linhas = carregadas(picker);
        assertEquals(1, linhas.size());
        ((ListView) picker.findViewById(R.id.listEntityList)).performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        // Feeds the picker's result code and intent back to the form as its activity result; this
        // is what fills the parent field.
        shadowOf(form).receiveResult(pedido.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return linhas.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classe(Intent intent) {
        try {
            // Loads the activity class named in the intent, and turns a missing class into a test
            // failure.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void salva(Activity form) {
        // Both resets make the checks after a save see only this save's toast or dialog, never one
        // left by an earlier attempt.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        form.findViewById(R.id.btnSalvarCadastro).performClick();
    }
}
