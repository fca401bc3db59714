/*
 * Checks the local SQLite store under Robolectric in three tests that share no state through the
 * database handles they open. The first checks the usuario table's columns and its unique key. The
 * second shows that rows written through UsuarioDAO and PermissaoDAO are what PermissoesChecker
 * answers from, keyed by the static SigmaApplication.usuarioCorrente. The third follows one
 * offline job from start to the queue kept in SigmaApplication.prefs.
 */
package sigma2.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sigma2.android.SigmaApplication;
import sigma2.android.database.objetos.permissao.Permissao;
import sigma2.android.database.objetos.permissao.PermissaoDAO;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.model.WorkOffline;
import sigma2.android.utils.PermissoesChecker;

/** The local store the login and the offline work rest on: tables from annotations, DAOs, prefs. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * The application the runner provides; every DAO and database in these tests is opened on it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tableComesFromTheAnnotationsWithItsUniqueKey() {
        // The DAO is opened before the raw database handle and closed after it, bracketing the
        // schema checks.
        UsuarioDAO dao = new UsuarioDAO(context);
        SQLiteDatabase db = new SigmaDatabase(context).getWritableDatabase();
        List<String> columns = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(usuario)", null);
        while (c.moveToNext()) {
            columns.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        assertEquals(List.of("_id", "usuario", "senha", "servidor", "ult_sync", "NOMEUSER", "COD_FUNC",
                "CAMINHO", "ROTACAO", "DEPARTAMENTOS"), columns);

        // The same usuario value is inserted twice: the second insert must fail with a constraint
        // error, and reaching the throw means it was accepted.
        db.execSQL("insert into usuario (usuario) values (?)", new Object[]{"ana"});
        try {
            db.execSQL("insert into usuario (usuario) values (?)", new Object[]{"ana"});
            throw new AssertionError("@DBPrimaryKey column accepted a duplicate");
        } catch (SQLiteConstraintException expected) {
            // UNIQUE
        }
        db.close();
        dao.close();
    }

    @Test
    public void loginRowsAreWhatThePermissionCheckReads() {
        UsuarioDAO usuarios = new UsuarioDAO(context);
        // insert reports success as true; getAll then returns this row first.
        assertTrue(usuarios.insert(new Usuario("tecnico", "senha123", "http://127.0.0.1:1/", "Técnico",
                "null", "0", "7", "1,2")));
        Usuario salvo = usuarios.getAll().get(0);
        assertEquals("tecnico", salvo.getUsuario());
        assertEquals("7", salvo.getCodigoFuncionario());
        // A second user lands at index 1, so getAll keeps insertion order here.
        assertTrue(usuarios.insert(new Usuario("ana", "s", "http://127.0.0.1:1/", "Ana", "null", "0", "8", "1")));
        assertEquals("ana", usuarios.getAll().get(1).getUsuario());
        usuarios.close();

        PermissaoDAO permissoes = new PermissaoDAO(context);
        assertTrue(permissoes.inserePermissao(new Permissao("tecnico", "G1", "aberturass")));
        permissoes.close();

        SigmaApplication.usuarioCorrente = "tecnico";
        // Trace: tecnico holds "aberturass", so true; "aberturas" differs by one letter and is
        // false, so names must match exactly; the user "outro" has no rows and gets false.
        assertTrue(PermissoesChecker.temPermissao(context, "aberturass"));
        assertFalse(PermissoesChecker.temPermissao(context, "aberturas"));
        SigmaApplication.usuarioCorrente = "outro";
        assertFalse(PermissoesChecker.temPermissao(context, "aberturass"));

        SigmaApplication.usuarioCorrente = "tecnico";
        permissoes = new PermissaoDAO(context);
        // Removing tecnico's rows turns the same check that passed above into false.
        permissoes.DeletaPermissoes("tecnico");
        permissoes.close();
        assertFalse(PermissoesChecker.temPermissao(context, "aberturass"));
    }

    @Test
    public void offlineWorkIsStartedCompletedAndQueued() {
        // Starting work sets a current job for order "42" whose end time stays null until it is
        // completed.
        SigmaApplication.startOfflineWork("42");
        WorkOffline current = SigmaApplication.getCurrentOfflineWork();
        assertEquals("42", current.osId);
        assertNull(current.horaFim);

        // Completing clears the current job and appends it to the prefs queue with its
        // description, the flag to close the order and an end time in HH:MM form.
        SigmaApplication.completeOfflineWork("troca do rolamento", true);
        assertNull(SigmaApplication.getCurrentOfflineWork());
        List<WorkOffline> queued = SigmaApplication.prefs.getWorkOffline();
        assertEquals(1, queued.size());
        assertEquals("42", queued.get(0).osId);
        assertEquals("troca do rolamento", queued.get(0).descricao);
        assertTrue(queued.get(0).consluirOs);
        assertTrue(queued.get(0).horaFim.matches("\\d\\d:\\d\\d"));
    }
}
