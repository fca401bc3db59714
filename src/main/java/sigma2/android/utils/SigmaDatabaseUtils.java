package sigma2.android.utils;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Utilitários do banco local.
 */
public class SigmaDatabaseUtils {

    /** Linhas alteradas pelo último INSERT/UPDATE/DELETE executado nesta conexão. */
    public static int countChanges(SQLiteDatabase database) {
        return (int) DatabaseUtils.longForQuery(database, "SELECT changes()", null);
    }
}
