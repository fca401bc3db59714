/*
 * Robolectric tests that drive RetrofitClient against a local SigmaServer seeded with the
 * "sigma_matriz" data set, checking login, list paging, search and filters, and the switch between
 * data sets. Before each test, setUp starts the server and a bare Activity, and tearDown stops the
 * server afterwards. Each call is passed with that activity to TestSupport.chama, which returns
 * the response body for the assertions.
 */
package sigma2.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sigma2.android.SigmaApplication;
import sigma2.android.TestSupport;
import sigma2.android.model.Departamento;
import sigma2.android.model.LoginResponse;
import sigma2.android.model.Maquina;
import sigma2.android.model.TipoOs;
import sigma2.server.SigmaServer;

/** RetrofitClient and CustomCallbackHandler against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private SigmaServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer("sigma_matriz");
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        TestSupport.paraServidor(server);
    }

    @Test
    public void loginSucceedsOnlyWithTheSeededPassword() {
        // The test expects the user's permission list to include "aberturass" after a correct
        // login.
        LoginResponse ok = TestSupport.chama(activity, RetrofitClient.connect().login("tecnico", "senha123", null, "A"));
        assertTrue(ok.isSuccess());
        assertEquals("F01", ok.funciCode);
        assertTrue(ok.permissoes.contains("aberturass"));

        // The same user with a different password must fail, so success depends on the password
        // and not only on the user name.
        LoginResponse wrong = TestSupport.chama(activity, RetrofitClient.connect().login("tecnico", "errada", null, "A"));
        assertFalse(wrong.isSuccess());
    }

    @Test
    public void listsFilterSearchAndPage() {
        List<String> codes = new ArrayList<>();
        // Pages are read with a limit of 2 until an empty page comes back, so with four types page
        // 1 gives 1 and 2, page 2 gives 6 and 7, and page 3 is empty and ends the loop.
        for (int page = 1; ; page++) {
            SigmaResponse<List<TipoOs>> r = TestSupport.chama(activity, RetrofitClient.connect().getTipoOs("TIP_OS_COD,TIP_OS_DES", "", "", "TIP_OS_COD", 2, page));
            if (r.data.isEmpty()) break;
            assertTrue(r.data.size() <= 2);
            for (TipoOs t : r.data) codes.add(t.TIP_OS_COD);
        }
        assertEquals(List.of("1", "2", "6", "7"), codes);

        // Here only the search text "Prev" is set, and exactly type 2 is expected to match.
        SigmaResponse<List<TipoOs>> search = TestSupport.chama(activity, RetrofitClient.connect().getTipoOs("TIP_OS_COD,TIP_OS_DES", "Prev", "", "", 10, 1));
        assertEquals(1, search.data.size());
        assertEquals("2", search.data.get(0).TIP_OS_COD);

        // The assertion expects the MAQ_ATIVA:S filter to leave machine M90 out of the result.
        SigmaResponse<List<Maquina>> active = TestSupport.chama(activity, RetrofitClient.connect().getMaquinas("MAQ_CODIGO,MAQ_DESCRI", "", "MAQ_ATIVA:S",
                null, null, null, null, null, "", 50, 1));
        assertFalse(active.data.isEmpty());
        for (Maquina m : active.data) assertFalse("M90".equals(m.MAQ_CODIGO));
    }

    @Test
    public void theChosenDatabaseSelectsTheData() {
        SigmaResponse<List<Departamento>> matriz = TestSupport.chama(activity, RetrofitClient.connect().getDepartamentos("DEP_CODIGO,DEP_DESCRI", "", "", "", 50, 1));
        // Calls made through RetrofitClient.connect() after this point must read the
        // "sigma_filial" data set.
        SigmaApplication.setDbID("sigma_filial");
        SigmaResponse<List<Departamento>> filial = TestSupport.chama(activity, RetrofitClient.connect().getDepartamentos("DEP_CODIGO,DEP_DESCRI", "", "", "", 50, 1));
        assertFalse(matriz.data.toString().equals(filial.data.toString()));
        // The branch list is compared with the server's own departamentos rows for that data set,
        // so the whole table fits in one page of 50.
        assertEquals(server.rows("sigma_filial", "departamentos").size(), filial.data.size());
    }
}
