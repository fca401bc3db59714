/*
 * Reads and writes rows of the maquina table through the database handle inherited from
 * AbstractDAO. Rows are written either by a plain insert or update, or by
 * InserirOuAtualizarMaquina, which tries the update first and inserts only when nothing changed.
 * verificaRegistroMaquina turns every row into a "code - description" string, and
 * deletaMaquinaSemPermissao removes rows by department. Most methods print and swallow exceptions,
 * so callers get no signal of failure; deletaMaquinaSemPermissao and close let exceptions through.
 */
package sigma2.android.database.objetos.maquina;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import sigma2.android.database.dao.AbstractDAO;
import sigma2.android.utils.SigmaDatabaseUtils;

public class MaquinaDAO extends AbstractDAO {
		
	public static final String LOGTAG = "MaquinaDAO";
	

	public MaquinaDAO(Context context) {
		super(context, Maquina.class);
	}		
	
	/**
	 * The seven values are bound in the same order as the column list; any SQL failure is printed
	 * and swallowed, so the caller cannot tell whether the row was written.
	 */
	public void GravaTabelaMaquina(String MAQ_CODIGO,String MAQ_DESCRI,
			   String DEP_CODIGO,
			   String SET_CODIGO,
			   String PROC_CODIG,
			   String CEL_CODIGO,
			   String CC_CODIGO){
		String sql;
		try {
			sql = "INSERT INTO maquina(MAQ_CODIGO,MAQ_DESCRI,DEP_CODIGO,SET_CODIGO,PROC_CODIG,CEL_CODIGO,CC_CODIGO) values(?,?,?,?,?,?,?)";
			database.execSQL(sql, new String[] {MAQ_CODIGO, MAQ_DESCRI, DEP_CODIGO, SET_CODIGO, PROC_CODIG, CEL_CODIGO, CC_CODIGO});

		} catch (Exception e) {
			e.printStackTrace();
		}				
		
	}

	public void ModificaTabelaMaquina(String MAQ_CODIGO,String MAQ_DESCRI,
									  String DEP_CODIGO,
									  String SET_CODIGO,
									  String PROC_CODIG,
									  String CEL_CODIGO,
									  String CC_CODIGO){
		String sql;
		try {
			sql = "UPDATE maquina set MAQ_DESCRI = ?, DEP_CODIGO = ?, SET_CODIGO = ?,PROC_CODIG = ?, CEL_CODIGO = ?, CC_CODIGO = ? where MAQ_CODIGO = ?";

			// MAQ_CODIGO goes last because it fills the WHERE placeholder; a code with no matching
			// row updates nothing and raises no error.
			database.execSQL(sql, new String[] {MAQ_DESCRI, DEP_CODIGO, SET_CODIGO, PROC_CODIG, CEL_CODIGO, CC_CODIGO, MAQ_CODIGO});
		} catch (Exception e) {
			e.printStackTrace();
		}				
		
	}	
	
	/**
	 * Rows come back ordered by code as "MAQ_CODIGO - MAQ_DESCRI"; code 7 with description X gives
	 * "7 - X". An empty table or an exception yields an empty list, never null.
	 */
	public ArrayList<String> verificaRegistroMaquina(){
		ArrayList<String> lista = new ArrayList<>();		
		try {			
			Cursor cursor = database.rawQuery("select * from maquina order by MAQ_CODIGO", new String[] {} );
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String linha = cursor.getString(cursor.getColumnIndex("MAQ_CODIGO")) +" - "+ cursor.getString(cursor.getColumnIndex("MAQ_DESCRI"));
					lista.add(linha);
					cursor.moveToNext();
				}
			}
			cursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			return lista;
		}
		return lista;
	}	   
	
	/**
	 * Update first, insert only when the update changed no row, so two calls with the same code
	 * leave one row holding the latest values, provided the first call's row was written.
	 */
	public void InserirOuAtualizarMaquina(String MAQ_CODIGO, String MAQ_DESCRI, String DEP_CODIGO, String SET_CODIGO, String PROC_CODIG, String CEL_CODIGO, String CC_CODIGO){

		if(!AtualizarMaquina(MAQ_CODIGO, MAQ_DESCRI, DEP_CODIGO, SET_CODIGO, PROC_CODIG, CEL_CODIGO, CC_CODIGO)) {
			try {

				database.execSQL("INSERT INTO maquina (MAQ_CODIGO, MAQ_DESCRI, DEP_CODIGO, SET_CODIGO, PROC_CODIG, CEL_CODIGO, CC_CODIGO) values (?, ?, ?, ?, ?, ?, ?)",
						new String[] {MAQ_CODIGO, MAQ_DESCRI, DEP_CODIGO, SET_CODIGO, PROC_CODIG, CEL_CODIGO, CC_CODIGO} );

			} catch (Exception e) {
				Log.d(LOGTAG, "InserirOuAtualizarMaquina Exception:");
				e.printStackTrace();
			}
		}
	}

	private boolean AtualizarMaquina(String MAQ_CODIGO, String MAQ_DESCRI, String DEP_CODIGO, String SET_CODIGO, String PROC_CODIG, String CEL_CODIGO, String CC_CODIGO){
		boolean atualizado = false;

		try {
			database.execSQL("UPDATE maquina set MAQ_DESCRI = ?, DEP_CODIGO = ?, SET_CODIGO = ?, PROC_CODIG = ?, CEL_CODIGO = ?, CC_CODIGO = ? where MAQ_CODIGO = ?",
					new String[]{ MAQ_DESCRI, DEP_CODIGO, SET_CODIGO, PROC_CODIG, CEL_CODIGO, CC_CODIGO, MAQ_CODIGO });

			// The update counts as done only when countChanges reports a value above zero;
			// otherwise the caller goes on to insert.
			atualizado = SigmaDatabaseUtils.countChanges(database) > 0;

		} catch (Exception e) {
			Log.d(LOGTAG, "AtualizarMaquina Exception:");
			e.printStackTrace();
		}

		return atualizado;
	}

	/**
	 * The argument is pasted into the SQL as the body of the IN list, so it must already be a
	 * comma-separated list of quoted codes. Rows with an empty dep_codigo are kept. Rows with a
	 * NULL dep_codigo are also kept, because both tests evaluate to NULL for them. Exceptions are
	 * not caught here.
	 */
	public void deletaMaquinaSemPermissao(String departamentosPermitidos) {
		String sql = "delete from maquina where dep_codigo not in (" + departamentosPermitidos + ") and dep_codigo != ''";
		database.execSQL(sql);
	}
	
	public void close() {
		if(database != null)
			database.close();
	}	

}
