/*
 * Writes stop reasons into the motivo_parada table and lists the rows of the motivo table as "code
 * - description" strings, using the database handle inherited from AbstractDAO. Write failures are
 * printed and swallowed.
 */
package sigma2.android.database.objetos.motivo;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import sigma2.android.database.dao.AbstractDAO;

public class MotivoDAO extends AbstractDAO {

	public MotivoDAO(Context context) {
		super(context, Motivo.class);
	}

	public void GravaTabelaMotivoParada(String TIPO_COD, String TIPO_DESC, String GERA_OS){

		String sql;
		try {
			sql = "INSERT INTO motivo_parada(TIPO_COD, TIPO_DESC, GERA_OS) values(?,?,?)";
			// The three values are bound in column order; an existing code or any other SQL error
			// is only printed.
			database.execSQL(sql, new String[] {TIPO_COD, TIPO_DESC, GERA_OS});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void ModificaTabelaMotivoParada(String TIPO_COD, String TIPO_DESC, String GERA_OS){

		String sql;
		try {
			sql = "UPDATE motivo_parada set TIPO_DESC = ?, GERA_OS = ? where TIPO_COD = ? ;";
			// TIPO_COD is bound last to fill the WHERE placeholder; an unknown code changes
			// nothing.
			database.execSQL(sql, new String[] {TIPO_DESC, GERA_OS, TIPO_COD});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//	Retorna os motivos no formato "código - descrição", ou null se não houver registros.
	public ArrayList<String> verificaRegistroMotivo(){
		ArrayList<String> lista_motivo = new ArrayList<>();
		try {
			Cursor cursor = database.rawQuery("select * from motivo order by COD_MOTIVO", new String[] {} );
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				lista_motivo = new ArrayList<>();
				while (!cursor.isAfterLast()) {
					String linha = cursor.getString(cursor.getColumnIndex("COD_MOTIVO")) +" - "+ cursor.getString(cursor.getColumnIndex("DESC_MOTIVO"));
					lista_motivo.add(linha);
					cursor.moveToNext();
				}
				cursor.close();
				return lista_motivo;
			}
			cursor.close();
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			// On an exception the list built so far is returned, which may be empty or partial, so
			// callers must handle null, empty and partial results.
			return lista_motivo;
		}
	}

	public void close() {
		if(database != null)
			database.close();
	}



}
