/*
 * Writes rows to funcao_usuario; the AbstractDAO constructor creates the table first if it is
 * missing.
 */
package sigma2.android.database.objetos.funcoesusuario;

import android.content.ContentValues;
import android.content.Context;

import sigma2.android.database.dao.AbstractDAO;

/**
 * Acesso à tabela funcao_usuario.
 */
public class FuncaoUsuarioDAO extends AbstractDAO {

    public FuncaoUsuarioDAO(Context context) {
        super(context, FuncaoUsuario.class);
    }

    public boolean insert(FuncaoUsuario funcaoUsuario) {
        ContentValues values = new ContentValues();
        values.put("usuario", funcaoUsuario.getUsuario());
        values.put("funcao", funcaoUsuario.getFuncao());
        values.put("parametro", funcaoUsuario.getParametro());
        // SQLiteDatabase.insert returns -1 on failure, which becomes false; there is no duplicate
        // check, so repeated calls add repeated rows.
        return database.insert("funcao_usuario", null, values) != -1;
    }
}
