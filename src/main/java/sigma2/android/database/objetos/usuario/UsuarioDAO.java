/*
 * Reads and writes the usuario table through the database handle inherited from AbstractDAO.
 * insert adds a row only when the login is not stored yet, checking through usuarioExistente. That
 * check relies on buscaUsuarioPorUsuario throwing when no row exists. The other methods update
 * single columns of the row for a login (employee code, name, last sync, photo path) or read rows
 * back as Usuario objects. Each query closes its cursor before returning. After close(), the
 * shared handle is closed.
 */
package sigma2.android.database.objetos.usuario;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import sigma2.android.database.dao.AbstractDAO;

public class UsuarioDAO extends AbstractDAO {

	private static final String LOGTAG = "UsuarioDAO";


	/**
	 * Deletes every row of usuario, whatever class is passed, and returns the same open handle.
	 */
	@Override
	public SQLiteDatabase clearDatabase(Class<?> clazz) {
		database.delete("usuario", null, null);
        return database;
	}


	public UsuarioDAO(Context context) {
		super(context, Usuario.class);
	}
	
	/**
	 * Returns true both when the login already exists, in which case nothing is written, and after
	 * the insert. The database.insert result is not checked, so the return value does not report
	 * whether a row was added.
	 */
	public boolean insert(Usuario usuario) {
        //verifica se o usuario já existe
        if(usuarioExistente(usuario.getUsuario())){
            Log.d(LOGTAG, "insert() - Usuario ja existe: " + usuario.getUsuario());
            return true;
        }

		ContentValues values = new ContentValues();
		values.put("usuario", usuario.getUsuario());
		values.put("senha", usuario.getSenha());
		values.put("servidor", usuario.getServidor());
		values.put("ult_sync", usuario.getUltima_sync());
        values.put("NOMEUSER", usuario.getNome());
        values.put("COD_FUNC", usuario.getCodigoFuncionario());
        values.put("CAMINHO", usuario.getCaminhoDB());
        values.put("ROTACAO", usuario.getRotacaoImagem());
        values.put("DEPARTAMENTOS", usuario.getDepartamentos());

        database.insert("usuario", null, values);
		return true;
	}

	public ArrayList<Usuario> getAll() {
		ArrayList<Usuario> usuarios = new ArrayList<Usuario>();

		Cursor cursor = database.rawQuery("select * from usuario", null);

		// An empty cursor is closed and an empty list returned; otherwise the do-while reads the
		// first row before advancing.
		if (cursor.getCount() == 0) {
			cursor.close();
			return usuarios;
		}

		cursor.moveToFirst();

		do {
			usuarios.add(new Usuario(cursor));
		} while (cursor.moveToNext());
		cursor.close();

		return usuarios;
	}

    /**
     * Returns null when the table is empty. With LIMIT 1 and no ORDER BY, the result is whichever
     * row SQLite returns first.
     */
    public Usuario getCurrentUser(){
        String sql = "select * from usuario limit 1";

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
            
        Usuario usuario = new Usuario(cursor);
        cursor.close();
        return usuario;
    }

    /**
     * Parameter binding keeps the values out of the SQL text. Returns false when no row has that
     * login.
     */
    public boolean updateCodigoUsuario(String usuario, String novoCodigo){
        ContentValues values = new ContentValues();
        values.put("COD_FUNC", novoCodigo);

        String where = "usuario=?";
        String[] whereArgs = {usuario};

        int count = database.update("usuario", values, where, whereArgs);

        return (count > 0);
    }

    public boolean updateNomeUsuario(String usuario, String novoNome){
        ContentValues values = new ContentValues();
        values.put("NOMEUSER", novoNome);

        String where = "usuario=?";
        String[] whereArgs = {usuario};

        int count = database.update("usuario", values, where, whereArgs);

        return (count > 0);
    }

	
	
	/**
	 * Same change as updateCodigoUsuario, but through execSQL, so the caller gets no row count.
	 * Errors are only printed.
	 */
	public void VinculaCodFunc(String USUAR, String codigo_fun) {
	    try {
	          
	        String sql = "UPDATE usuario SET COD_FUNC = ? where usuario = ?";
	        database.execSQL(sql, new Object[]{codigo_fun, USUAR});
	            
	}catch (Exception e) {
	    e.printStackTrace();           
	    }
	    
	    
	}

	/**
	 * Retorna boolean para indicar se o usuario ja existe
	 */
    public boolean usuarioExistente(String usuario){
        //Valida se já existe um usuário registado com esse login.
        try{
            // Only the exception matters here; the loaded Usuario is discarded.
            buscaUsuarioPorUsuario(usuario);

            return true;
        } catch(IllegalStateException ise){
            return false;
        }
    }
	
	/**
	 * Both values must match the stored text exactly. Returns null on no match and the first row
	 * if several match.
	 */
	public Usuario buscaUsuarioPorLogin(String usuario, String senha) {
        Log.d("Debugar", "busca por usuario: " + usuario);

		String sql = "select * from usuario where usuario = ? and senha = ?";
		
		// String.valueOf turns a null argument into the literal text "null", so a null login is
		// searched as that word.
		Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(usuario), String.valueOf(senha)});

		if (cursor.getCount() == 0) {
            Log.e("Debugar", "UsuÃ¡rio nÃ£o encontrado!");
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
			
		Usuario encontrado = new Usuario(cursor);
		cursor.close();
		return encontrado;
	}

    /**
     * Signals absence by throwing IllegalStateException rather than returning null;
     * usuarioExistente depends on this.
     */
    public Usuario buscaUsuarioPorUsuario(String usuario) {
        String sql = "select * from usuario where usuario = ?";

        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(usuario)});

        if (cursor.getCount() == 0) {
            cursor.close();
            throw new IllegalStateException("Usuario inexistente!");
        }

        cursor.moveToFirst();

        Usuario encontrado = new Usuario(cursor);
        cursor.close();
        return encontrado;
    }

    
	
    public void close() {
        if (database != null) {
            database.close();
        }
    }
   

	/**
	 * Returns "" when the login has no row, when ult_sync is NULL, or when the query fails. The
	 * early return inside try still runs the finally block, so the cursor is closed.
	 */
	public String UltSync(String USUAR) {
	    
             Cursor cursor = null;
             String retorno;
	 try {
		String sql = "select * from usuario where usuario = ? and ult_sync IS NOT NULL";
                cursor = database.rawQuery(sql, new String[]{String.valueOf(USUAR)});

		
		if (cursor.getCount() == 0) {
		return "";
		}
	      
		cursor.moveToFirst();
		retorno = cursor.getString(cursor.getColumnIndexOrThrow("ult_sync"));
		} catch (Exception e) {
		e.printStackTrace();
            retorno = "";
		} finally {
		    if (cursor != null) cursor.close();
		}
            
                    return retorno;
            }
 
      
 public void GravaUltSyncUser(String ult_sync, String user) {
	    try {
	          
	        String sql = "UPDATE usuario SET ult_sync = ? where usuario = ?";
	        // Logs only the statement with its placeholders, not the bound values.
	        Log.d(LOGTAG, "GravaUltSyncUser: Atualizando a ult_sync: " + sql);
	        database.execSQL(sql, new Object[]{ult_sync, user});
	            
	}catch (Exception e) {
	    e.printStackTrace();           
	    }
 }


    public void gravaCampoCaminhoOuModifica(String caminho, String usuario) {
        try {

            // Storing a new photo path also resets ROTACAO to '0', so imagemUsuario shows the new
            // photo without rotation.
            String sql = "UPDATE usuario SET CAMINHO = ?, ROTACAO = '0' where usuario = ?";
            Log.d("Debugar", "BANCO SQL UPDATE== " + sql);
            database.execSQL(sql, new Object[]{caminho, usuario});

        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    public String verificaRegistroUsuario (String usuario) {

        Cursor cursor = null;
        String retorno;
        try {
            String sql = "select * from usuario where usuario = ?";
            Log.d("Debugar", "SELECT == " + sql);
            cursor = database.rawQuery(sql, new String[]{String.valueOf(usuario)});

            Log.d("Debugar", "teste");

            // On an empty result moveToFirst returns false and the following getString throws. The
            // catch then returns the text "NULL", not a null reference.
            cursor.moveToFirst();
            retorno = cursor.getString(cursor.getColumnIndexOrThrow("CAMINHO"));

            Log.d("Debugar", "resultado");
        } catch (Exception e) {
            e.printStackTrace();
            return "NULL";
        } finally {
            cursor.close();
        }

        return retorno;

    }

    /**
     * Same effect as the overload that takes a class: all rows are removed.
     */
    @Override
    public SQLiteDatabase clearDatabase(){

        database.delete("usuario", null, null);
        return database;
    }

}
