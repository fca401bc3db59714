/*
 * Maintains table permissao. inserePermissao first checks temPermissao, so through this method a
 * user holds each permission at most once. DeletaPermissoes removes all of one user's rows.
 */
package sigma2.android.database.objetos.permissao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import sigma2.android.database.dao.AbstractDAO;

/**
 * Acesso à tabela permissao.
 */
public class PermissaoDAO extends AbstractDAO {

    public PermissaoDAO(Context context) {
        super(context, Permissao.class);
    }

    /** Grava a permissão; se o usuário já a tem, nada muda e retorna true. */
    public boolean inserePermissao(Permissao permissao) {
        // The duplicate test matches user and permission only, so an existing row with a different
        // grupo is kept unchanged and the call still returns true.
        if (temPermissao(permissao.getUsuario(), permissao.getPermissao()))
            return true;

        ContentValues values = new ContentValues();
        values.put("usuario", permissao.getUsuario());
        values.put("grupo", permissao.getGrupo());
        values.put("permissao", permissao.getPermissao());
        return database.insert("permissao", null, values) != -1;
    }

    public boolean temPermissao(String usuario, String permissao) {
        // The values are bound as ? arguments, so they are never spliced into the SQL text.
        Cursor cursor = database.rawQuery("select _id from permissao where usuario = ? and permissao = ?",
                new String[]{usuario, permissao});
        // Only whether a row exists matters, so the count is taken and the cursor closed at once.
        boolean tem = cursor.getCount() > 0;
        cursor.close();
        return tem;
    }

    public void DeletaPermissoes(String usuario) {
        // Every row of that user is removed; rows of other users stay.
        database.delete("permissao", "usuario = ?", new String[]{usuario});
    }
}
