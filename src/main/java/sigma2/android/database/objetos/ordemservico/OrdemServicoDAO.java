/*
 * Manages the os table through the inherited database handle: a 21-column insert, an update of 18
 * fields keyed by OS_CODIGO, and deletion by single code, by department, by a list of codes or of
 * every row. getListCodes pages through codes 200 at a time, and its result fits removeByCodes
 * directly. updateTable adds OS_SOLICIT and FUNCI_CODI, which GravaTabelaOS writes, so on an older
 * table it has to run before that insert. RetornaUltSyncDateSS reads the newest row of the ss
 * table, not of os.
 */
package sigma2.android.database.objetos.ordemservico;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import sigma2.android.database.dao.AbstractDAO;

public class OrdemServicoDAO extends AbstractDAO {

	public OrdemServicoDAO(Context context) {
		super(context, OrdemServico.class);
	}
		
	/*
	 Método utilizado para gravar uma OS na tabela OS!
	 * */
	
	public void GravaTabelaOS(String OS_CODIGO, String OS_DESCRIC, String OS_DATAEMI,
			String OS_HORAEMI, String OS_AFETAPR, String OS_OBSERVA, String EQUI_CODIG,
			String CC_CODIGO, String DEP_CODIGO, String SET_CODIGO, String PROC_CODIG,
			String SINT_CODIG, String AREA_CODIG, String TIP_OS_COD, String TAG_CODIGO,
			String MAQ_CODIGO, String CEL_CODIGO, String RETRABALHO, String STATUS,
            String OS_SOLICIT, String FUNCI_CODI) {
	
		String sql;
		try {
			// There are 21 columns and 21 placeholders (5+4+3+3+6), bound in the same order as the
			// array below; adding a column means changing all three.
			sql = "INSERT INTO os(OS_CODIGO,OS_DESCRIC,OS_DATAEMI,OS_HORAEMI,OS_AFETAPR,OS_OBSERVA,EQUI_CODIG,CC_CODIGO,DEP_CODIGO,SET_CODIGO,PROC_CODIG,SINT_CODIG,AREA_CODIG,TIP_OS_COD,TAG_CODIGO,MAQ_CODIGO,CEL_CODIGO,RETRABALHO,STATUS, OS_SOLICIT, FUNCI_CODI) " +
					"values(?,?,?,?,?," +
					"?,?,?,?," +
					"?,?,?," +
					"?,?,?," +
					"?,?,?,?,?,?" +
					")";

			database.execSQL(sql, new String[] {OS_CODIGO, OS_DESCRIC, OS_DATAEMI, OS_HORAEMI, OS_AFETAPR,
					OS_OBSERVA, EQUI_CODIG, CC_CODIGO, DEP_CODIGO,
					SET_CODIGO, PROC_CODIG, SINT_CODIG,
					AREA_CODIG, TIP_OS_COD, TAG_CODIGO,
					MAQ_CODIGO, CEL_CODIGO, RETRABALHO, STATUS, OS_SOLICIT, FUNCI_CODI});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	
	/*
	 Método utilizado para MODIFICAR a tabela OS!
	 * */
	
			public void ModificaTabelaOS(String OS_CODIGO, String OS_DESCRIC, String OS_DATAEMI,
			String OS_HORAEMI, String OS_AFETAPR, String OS_OBSERVA, String EQUI_CODIG,
			String CC_CODIGO, String DEP_CODIGO, String SET_CODIGO, String PROC_CODIG,
			String SINT_CODIG, String AREA_CODIG, String TIP_OS_COD, String TAG_CODIGO,
			String MAQ_CODIGO, String CEL_CODIGO, String RETRABALHO, String STATUS) {
	
		String sql;
		try {
			// There are 18 SET fields plus the WHERE key, giving 19 binds. OS_SOLICIT and
			// FUNCI_CODI are not touched, so they keep the values they got at insert.
			sql = "UPDATE os set OS_DESCRIC = ?, " +
						 "OS_DATAEMI = ?, " +
						 "OS_HORAEMI = ?," +
						 "OS_AFETAPR = ?, " +
						 "OS_OBSERVA = ?, " +
						 "EQUI_CODIG = ?, " +
						 "CC_CODIGO = ?," +
						 "DEP_CODIGO = ?, " +
						 "SET_CODIGO = ?, " +
						 "PROC_CODIG = ?, " +
						 "SINT_CODIG = ?," +
						 "AREA_CODIG = ?, " +
						 "TIP_OS_COD = ?, " +
						 "TAG_CODIGO = ?, " +
						 "MAQ_CODIGO = ?," +
						 "CEL_CODIGO = ?, " +
						 "RETRABALHO = ?, " +
						 "STATUS = ? " +
						 "where OS_CODIGO = ?";
			
			database.execSQL(sql, new String[] {OS_DESCRIC, OS_DATAEMI, OS_HORAEMI, OS_AFETAPR, OS_OBSERVA,
					EQUI_CODIG, CC_CODIGO, DEP_CODIGO, SET_CODIGO, PROC_CODIG, SINT_CODIG, AREA_CODIG,
					TIP_OS_COD, TAG_CODIGO, MAQ_CODIGO, CEL_CODIGO, RETRABALHO, STATUS, OS_CODIGO});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
		
	
	/*
	 Método utilizado para excluir uma OS pelo código
	 
	 * */
	
	public void DeletaOSPorId(String id){				
		// Unlike the insert and update, this delete has no try, so SQL errors reach the caller.
		String sql = "delete from os where os_codigo = ?";
		Log.d("Debug_OS", "Deletando a OS: " + id);
		database.execSQL(sql, new String[] {id});
	}

	public void deletaOSSemPermissao(String departamentosPermitidos) {
		// The argument is inserted verbatim as the IN list body and must be a ready
		// comma-separated list of quoted codes. Rows with an empty or NULL dep_codigo survive, and
		// errors propagate.
		String sql = "delete from os where dep_codigo not in (" + departamentosPermitidos + ") and dep_codigo != ''";
		database.execSQL(sql);
	}

	public void updateTable() {

		try {
			// ALTER TABLE fails when the column already exists. Both statements share one try, so
			// if the first throws, the second is not attempted.
			database.execSQL("alter table os add column OS_SOLICIT TEXT default ''");
			database.execSQL("alter table os add column FUNCI_CODI TEXT default ''");
		} catch (Exception e) {
			// colunas já existentes
		}

	}

	public void close() {
		if(database != null)
			database.close();
	}

	public List<String> getListCodes(int pagina) {
		int limit = 200;
		// pagina is zero-based: pagina 2 gives offset 400, which is rows 401 to 600 of the result.
		int offset = limit * pagina;
		
		String sql = "select OS_CODIGO from os limit " + limit + " offset " + offset;
		
		Cursor c = database.rawQuery(sql, new String[] { });
		// A page past the end returns null rather than an empty list, which marks where paging
		// stops.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		// Placing the cursor before the first row lets the while loop's moveToNext visit row 0.
		c.moveToPosition(-1);
		List<String> codigos = new ArrayList<String>();
		while (c.moveToNext()) {
			codigos.add(c.getString(c.getColumnIndex("OS_CODIGO")));
		}
		c.close();
		
		return codigos;
	}

	public void removeByCodes(List<String> codigos) {
		
		String[] codigosParam = codigos.toArray(new String[codigos.size()]);
		
		// Builds one placeholder per code, so three codes give "?, ?, ?", matching the bind array
		// of the same length.
		String inClause = "";
		for (int i = 0; i < codigos.size(); i++) {
			String param = inClause.isEmpty() ? "?" : ", ?";
			inClause += param;
		}
		
		database.delete("os", "OS_CODIGO IN (" + inClause + ")", codigosParam);
	}



	public void limparTabela() {
		// A null WHERE clause deletes every row of os.
		database.delete("os", null, null);
	}

	/**
	 * Returns OS_DATAEMI and OS_HORAEMI of the row with the greatest DATA, with ":00" seconds
	 * appended, so a date D and time 14:30 give "D 14:30:00". The result is null when the table is
	 * empty or the query throws.
	 */
	public String RetornaUltSyncDateSS() {

		String data = null;
		try {
			Cursor cursor = database.rawQuery("select OS_DATAEMI, OS_HORAEMI from ss order by DATA DESC" , null );
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();

				data = cursor.getString(cursor.getColumnIndex("OS_DATAEMI")) + " " + cursor.getString(cursor.getColumnIndex("OS_HORAEMI")) + ":00";

			}

			cursor.close();

		} catch (Exception e) {
			Log.d("SolicitacaoServicoDAO", "RetornaUltIDSS Exception: ");
			e.printStackTrace();
			return null;
		}
		return data;
	}
}
