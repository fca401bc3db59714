/*
 * Describes only the shape of table maquina: it has no constructor parameters and no accessors,
 * and SigmaDatabase reads its annotated fields to derive seven TEXT columns besides _id.
 */
package sigma2.android.database.objetos.maquina;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;
import sigma2.android.annotations.DBPrimaryKey;

/**
 * Máquina guardada no banco local (tabela maquina de MaquinaDAO).
 */
@DBName(tableName = "maquina")
public class Maquina {

    @DBColumn(columnName = "_id")
    private int id = 0;

    @DBColumn(columnName = "MAQ_CODIGO")
    @DBPrimaryKey
    private String MAQ_CODIGO = "";

    @DBColumn(columnName = "MAQ_DESCRI")
    private String MAQ_DESCRI = "";

    @DBColumn(columnName = "DEP_CODIGO")
    private String DEP_CODIGO = "";

    @DBColumn(columnName = "SET_CODIGO")
    private String SET_CODIGO = "";

    @DBColumn(columnName = "PROC_CODIG")
    private String PROC_CODIG = "";

    @DBColumn(columnName = "CEL_CODIGO")
    private String CEL_CODIGO = "";

    @DBColumn(columnName = "CC_CODIGO")
    private String CC_CODIGO = "";
}
