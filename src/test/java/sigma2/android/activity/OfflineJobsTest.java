/*
 * Drives the main screen's offline work against a SigmaServer started before each test and stopped
 * after it, loaded with the "sigma_matriz" data. Tapping the offline-data button downloads steps,
 * departments, machines, cells and employees into SigmaApplication.prefs and also sends the orders
 * queued offline. A connectivity broadcast syncs the queued work, hours, parts, steps, SSs and
 * OSs. The network is faked by switching the ConnectivityManager shadow's active network between
 * the one present at setup and null. Every test logs in through TestSupport.entra before touching
 * prefs, then checks results in the server's tables through rows(database, table) rather than on
 * the screens.
 */
package sigma2.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TestSupport;
import sigma2.android.model.HorasTrab;
import sigma2.android.model.Os;
import sigma2.android.model.Peca;
import sigma2.android.model.Ss;
import sigma2.android.model.WorkOffline;
import sigma2.android.utils.PreferencesManager;
import sigma2.server.SigmaServer;

/**
 * The offline jobs of the main screen against the server replacement: the download of the lists
 * for offline use (and the pickers working without a connection), and the sync of what was queued
 * offline when the network returns.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

    private SigmaServer server;
    /**
     * The active network captured before any test switches it off; conectado(true) puts this same
     * object back, so the app sees the connection it had at start.
     */
    private NetworkInfo rede;

    @Before
    public void inicio() throws Exception {
        server = TestSupport.startServer("sigma_matriz");
        // Must be read before any call to conectado(false): after that getActiveNetworkInfo
        // returns null and there would be nothing to restore.
        rede = conectividade().getActiveNetworkInfo();
    }

    @After
    public void fim() {
        // Runs after each test, failed ones included, so no server is left running.
        TestSupport.paraServidor(server);
    }

    @Test
    public void baixarDadosParaUsoOffline() {
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        // This order has a type and a machine and is flagged concluded, so the download both opens
        // it on the server and concludes it, adding exactly one osconclu row.
        Os aberta = new Os();
        aberta.OS_CODIGO = "OFF-97000000001";
        aberta.OS_DESCRIC = "Troca do filtro aberta offline";
        aberta.TIP_OS_COD = "1";
        aberta.MAQ_CODIGO = "M02";
        aberta.isConclu = true; // concluded offline: opened, then finished under the server's code
        SigmaApplication.prefs.saveOsOfflineNew(aberta);
        Os semTipo = new Os(); // the server refuses it (no type): it stays pending
        semTipo.OS_CODIGO = "OFF-97000000002";
        semTipo.OS_DESCRIC = "Aberta offline sem tipo";
        SigmaApplication.prefs.saveOsOfflineNew(semTipo);

        // Baseline count, so the wait below can require exactly one new conclusion row: the first
        // queued order's.
        int concluidas = server.rows("sigma_matriz", "osconclu").size();
        main.findViewById(R.id.btnMenuDadosOffline).performClick();
        // Each list must reach the size the server data gives (3 steps, 3 departments, 5 machines,
        // 2 cells, employees present) and the conclusion row must have arrived before any
        // assertion runs.
        TestSupport.waitUntil(() -> SigmaApplication.prefs.getEtapas().size() == 3
                && SigmaApplication.prefs.getOfflineList(PreferencesManager.OFFLINE_LISTDEP).size() == 3
                && SigmaApplication.prefs.getOfflineList(PreferencesManager.OFFLINE_LISTMAQUINA).size() == 5
                && SigmaApplication.prefs.getOfflineList(PreferencesManager.OFFLINE_LISTCELULA).size() == 2
                && SigmaApplication.prefs.getFuncionarios() != null && server.rows("sigma_matriz", "osconclu").size() == concluidas + 1);

        // Found by its description, since its OFF- code is not what the server stores.
        Map<String, Object> enviada = linha(server.rows("sigma_matriz", "osconclu"), "OS_DESCRIC", aberta.OS_DESCRIC);
        assertEquals("M02", enviada.get("MAQ_CODIGO"));
        // Only the refused order is left in the new-orders queue; the accepted one was taken out.
        assertEquals(List.of(semTipo.OS_CODIGO), SigmaApplication.prefs.getOsOfflineNew().stream()
                .map(os -> os.OS_CODIGO).collect(Collectors.toList()));
        // The technician's OSs, each once, with the steps of each.
        assertEquals(List.of("1002", "1001"), SigmaApplication.prefs.getOsOffline().stream()
                .map(os -> os.OS_CODIGO).collect(Collectors.toList()));
        // the active employees only
        assertEquals(3, SigmaApplication.prefs.getFuncionarios().size());

        // From here on there is no network, so the department picker's 3 entries can only come
        // from what the download stored.
        conectado(false);
        DepartamentosActivity picker = Robolectric.buildActivity(DepartamentosActivity.class,
                new Intent(main, DepartamentosActivity.class)).setup().get();
        ListView lista = picker.findViewById(R.id.listEntityList);
        assertEquals(3, lista.getAdapter().getCount());
        // Item 1 is the second department; each entry's toString joins code and name with " - ".
        assertEquals("D02 - Manutenção", lista.getAdapter().getItem(1).toString());
    }

    @Test
    public void sincronizarQuandoARedeVolta() throws Exception {
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        // Offline before the work starts, so starting and completing it queue one work record
        // instead of sending it, as the first wait's getWorkOffline size of 1 confirms.
        conectado(false);
        // Work started offline at midnight (a minute at least has passed) and finished now.
        while (LocalTime.now().getHour() == 0 && LocalTime.now().getMinute() == 0) {
            // Sleeps through the first minute after midnight so that the start forced to "00:00"
            // below lies before the completion time; at 00:00:30, for example, it waits until
            // 00:01.
            Thread.sleep(1000);
        }
        SigmaApplication.startOfflineWork("1001");
        WorkOffline trabalho = SigmaApplication.getCurrentOfflineWork();
        // The changed start is saved back under CURRENT_WORK_OFFLINE so the stored current work
        // carries it when it is completed.
        trabalho.horaInicio = "00:00";
        SigmaApplication.prefs.save(PreferencesManager.CURRENT_WORK_OFFLINE, trabalho.toString());
        // The text given here becomes the HT_DESCRIC of order 1001's hours row on the server.
        SigmaApplication.completeOfflineWork("Rolamento trocado", false);

        HorasTrab horas = new HorasTrab();
        horas.OS_CODIGO = "1002";
        horas.FUNCI_CODI = "F01";
        horas.HT_DATA = "2026-12-14";
        horas.VIRTUA_HNI = "08:00";
        horas.VIRTUA_HNF = "09:30";
        horas.HT_DESCRIC = "Filtro trocado";
        horas.TZ = "-0300";
        SigmaApplication.prefs.saveHorasTrabTemporario(horas);
        Peca peca = new Peca();
        peca.OS_CODIGO = "1001";
        peca.PC_CODIGO = "PC001";
        peca.QTS = "2";
        peca.CC_CODIGO = "CC10";
        SigmaApplication.prefs.savePecaTemporario(peca);
        // Three step entries in all (2 and 3 of order 1002, 1 of order 1001), the count the first
        // wait expects to survive a failed sync.
        SigmaApplication.prefs.saveEtapasTemporario("1002", new ArrayList<>(List.of("2", "3")));
        SigmaApplication.prefs.saveEtapasTemporario("1001", new ArrayList<>(List.of("1")));
        Ss ss = new Ss();
        ss.SS_DESCRIC = "Vazamento visto offline";
        ss.TIP_OS_COD = "1";
        ss.COD_ATIVO_TEMP = "E01";
        // Only a temporary asset code is set; the sync has to fill in the asset's hierarchy, as
        // the assertions on the new SS and OS show.
        SigmaApplication.prefs.saveSsOfflineTemporario(ss);
        Os os = new Os();
        os.OS_DESCRIC = "Ruído no compressor visto offline";
        os.TIP_OS_COD = "2";
        os.COD_ATIVO_TEMP = "CMP-01";
        SigmaApplication.prefs.saveOsOfflineTemporario(os);

        // Baseline, so the second wait can require exactly one new os row.
        int ordens = server.rows("sigma_matriz", "os").size();
        conectado(true);
        // The network is back but the server can't be reached yet: what failed stays for the next sync.
        SigmaApplication.domain = "http://127.0.0.1:1/";
        // The connectivity broadcast starts the sync; idleFor advances the main looper four
        // seconds, running whatever was posted with a delay in that time.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Each queue keeps its earlier size (one work, one hours, one part, three steps, one SS,
        // one OS), showing that every failed send left its entry in place.
        TestSupport.waitUntil(() -> SigmaApplication.prefs.getWorkOffline().size() == 1
                && SigmaApplication.prefs.getHorasTrabTemporario().size() == 1 && SigmaApplication.prefs.getPecasTemporario().size() == 1
                && SigmaApplication.prefs.getEtapasTemporario().size() == 3 && SigmaApplication.prefs.getSsOfflineTemporario().size() == 1
                && SigmaApplication.prefs.getOsOfflineTemporario().size() == 1);
        // Points the app back at the server replacement's port, so the second broadcast reaches
        // it.
        SigmaApplication.domain = "http://127.0.0.1:" + server.getPort() + "/";
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Ends once the server holds the hours of both the completed work and the queued entry,
        // the part, the SS and exactly one new order.
        TestSupport.waitUntil(() -> server.rows("sigma_matriz", "horastrab").size() == 2
                && server.rows("sigma_matriz", "os_pecas").size() == 2
                && server.rows("sigma_matriz", "ss").size() == 4 && server.rows("sigma_matriz", "os").size() == ordens + 1);

        List<Map<String, Object>> horasTrab = server.rows("sigma_matriz", "horastrab");
        assertEquals("Rolamento trocado", linha(horasTrab, "OS_CODIGO", "1001").get("HT_DESCRIC"));
        assertEquals("09:30", linha(horasTrab, "OS_CODIGO", "1002").get("VIRTUA_HNF"));
        // QTS sent as "2" is read back from the server table as "2.0000".
        assertEquals("2.0000", linha(server.rows("sigma_matriz", "os_pecas"), "OS_CODIGO", "1001").get("QTS"));
        // Step 3 is awaited on its own before step 2 is read, so the step statuses are not read
        // before the step sync has landed.
        TestSupport.waitUntil(() -> "S".equals(linha(server.rows("sigma_matriz", "etapas"), "MPREV_ORDE", "3").get("STATUS")));
        assertEquals("S", linha(server.rows("sigma_matriz", "etapas"), "MPREV_ORDE", "2").get("STATUS"));
        // The SS and the OS come with the hierarchy of their asset (CMP-01 is a machine and a tag).
        Map<String, Object> novaSs = linha(server.rows("sigma_matriz", "ss"), "SS_DESCRIC", ss.SS_DESCRIC);
        assertEquals("E01", novaSs.get("EQUI_CODIG"));
        assertEquals("M01", novaSs.get("MAQ_CODIGO"));
        Map<String, Object> novaOs = linha(server.rows("sigma_matriz", "os"), "OS_DESCRIC", os.OS_DESCRIC);
        assertEquals("CMP-01", novaOs.get("MAQ_CODIGO"));
        assertEquals("D03", novaOs.get("DEP_CODIGO"));
        // Both queues are empty once their entries reached the server.
        assertTrue(SigmaApplication.prefs.getWorkOffline().isEmpty());
        assertTrue(SigmaApplication.prefs.getSsOfflineTemporario().isEmpty());
    }

    @Test
    public void osOfflineSincronizadaSemSsAntes() {
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        Os os = new Os();
        os.OS_DESCRIC = "Correia solta vista offline";
        os.TIP_OS_COD = "2";
        os.COD_ATIVO_TEMP = "M02";
        SigmaApplication.prefs.saveOsOfflineTemporario(os);
        ((SigmaApplication) main.getApplication()).syncOfflineOS(main);
        // No SS is queued, so this passes only if syncOfflineOS sends an OS without an SS sent
        // before it; the row is found by description because the OS has no code.
        TestSupport.waitUntil(() -> server.rows("sigma_matriz", "os").stream().anyMatch(o -> os.OS_DESCRIC.equals(o.get("OS_DESCRIC"))));
    }

    @Test
    public void semRedeNadaSeBaixaNemSeEnvia() {
        MainActivity main = TestSupport.entra("tecnico", "senha123");
        conectado(false);
        // With no active network the download stops at the no-connection alert.
        main.findViewById(R.id.btnMenuDadosOffline).performClick();
        assertEquals("Você está sem conexão de internet. Tente sincronizar conectado em uma rede!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        HorasTrab horas = new HorasTrab();
        horas.OS_CODIGO = "1002";
        horas.HT_DATA = "2026-12-14";
        horas.VIRTUA_HNI = "08:00";
        horas.VIRTUA_HNF = "09:30";
        SigmaApplication.prefs.saveHorasTrabTemporario(horas);
        // Broadcast while still offline: the app shows "Sem internet", the queued hours stay, and
        // the server's horastrab table stays empty.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Sem internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, SigmaApplication.prefs.getHorasTrabTemporario().size());
        assertTrue(server.rows("sigma_matriz", "horastrab").isEmpty());

        // A new main screen, its form settings not stored yet, can't reach the server: the user stays.
        SigmaApplication.systemParams = null;
        // Removing both the in-memory params and their stored copy makes the new MainActivity
        // fetch the form settings, and with the domain pointing away from the server that fetch
        // fails.
        SigmaApplication.prefs.delete(PreferencesManager.SYSTEM_PARAMS);
        SigmaApplication.domain = "http://127.0.0.1:1/";
        MainActivity nova = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A hidden loader marks the end of the failed fetch; after that the screen must still be
        // open and the user still set.
        TestSupport.waitUntil(() -> nova.findViewById(R.id.mainLoader).getVisibility() == View.GONE);
        assertFalse(nova.isFinishing());
        assertEquals("tecnico", SigmaApplication.usuarioCorrente);
    }

    private static Map<String, Object> linha(List<Map<String, Object>> linhas, String coluna, String valor) {
        // First row whose column equals the value; valor.equals copes with null cells, and get()
        // throws NoSuchElementException when no row matches, failing the test.
        return linhas.stream().filter(l -> valor.equals(l.get(coluna))).findFirst().get();
    }

    private void conectado(boolean sim) {
        // A null active network is what the app reads as offline; true restores the network
        // captured in inicio.
        shadowOf(conectividade()).setActiveNetworkInfo(sim ? rede : null);
    }

    private static ConnectivityManager conectividade() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
