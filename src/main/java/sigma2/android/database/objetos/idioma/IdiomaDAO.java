/*
 * Stores language rows and counts them, so callers can tell whether any language has been saved
 * yet.
 */
package sigma2.android.database.objetos.idioma;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import sigma2.android.database.dao.AbstractDAO;

/**
 * Acesso à tabela idioma.
 */
public class IdiomaDAO extends AbstractDAO {

    public IdiomaDAO(Context context) {
        super(context, Idioma.class);
    }

    public boolean insert(Idioma idioma) {
        ContentValues values = new ContentValues();
        values.put("idioma", idioma.getIdioma());
        return database.insert("idioma", null, values) != -1;
    }

    public int size() {
        // queryNumEntries runs a COUNT(*) over the whole table; its long result is cast to int.
        return (int) DatabaseUtils.queryNumEntries(database, "idioma");
    }
}
