/*
 * Describes the shape of table os: each String field becomes a TEXT column, and OS_CODIGO carries
 * a UNIQUE constraint. The two @DBUpdatable fields are added with default '' by initDatabases when
 * an existing table lacks them. Any other field added later would appear only in freshly created
 * tables.
 */
package sigma2.android.database.objetos.ordemservico;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;
import sigma2.android.annotations.DBPrimaryKey;
import sigma2.android.annotations.DBUpdatable;

/**
 * Ordem de serviço guardada no banco local (tabela os de OrdemServicoDAO).
 */
@DBName(tableName = "os")
public class OrdemServico {

    @DBColumn(columnName = "_id")
    private int id = 0;

    /**
     * UNIQUE, not PRIMARY KEY: the row key is still _id, but the same code cannot be stored twice.
     */
    @DBColumn(columnName = "OS_CODIGO")
    @DBPrimaryKey
    private String OS_CODIGO = "";

    @DBColumn(columnName = "OS_DESCRIC")
    private String OS_DESCRIC = "";

    /**
     * Date and time are held as Strings, so they are stored as TEXT, and SQL comparisons on them
     * are textual.
     */
    @DBColumn(columnName = "OS_DATAEMI")
    private String OS_DATAEMI = "";

    @DBColumn(columnName = "OS_HORAEMI")
    private String OS_HORAEMI = "";

    @DBColumn(columnName = "OS_AFETAPR")
    private String OS_AFETAPR = "";

    @DBColumn(columnName = "OS_OBSERVA")
    private String OS_OBSERVA = "";

    @DBColumn(columnName = "EQUI_CODIG")
    private String EQUI_CODIG = "";

    @DBColumn(columnName = "CC_CODIGO")
    private String CC_CODIGO = "";

    @DBColumn(columnName = "DEP_CODIGO")
    private String DEP_CODIGO = "";

    @DBColumn(columnName = "SET_CODIGO")
    private String SET_CODIGO = "";

    @DBColumn(columnName = "PROC_CODIG")
    private String PROC_CODIG = "";

    @DBColumn(columnName = "SINT_CODIG")
    private String SINT_CODIG = "";

    @DBColumn(columnName = "AREA_CODIG")
    private String AREA_CODIG = "";

    @DBColumn(columnName = "TIP_OS_COD")
    private String TIP_OS_COD = "";

    @DBColumn(columnName = "TAG_CODIGO")
    private String TAG_CODIGO = "";

    @DBColumn(columnName = "MAQ_CODIGO")
    private String MAQ_CODIGO = "";

    @DBColumn(columnName = "CEL_CODIGO")
    private String CEL_CODIGO = "";

    @DBColumn(columnName = "RETRABALHO")
    private String RETRABALHO = "";

    @DBColumn(columnName = "STATUS")
    private String STATUS = "";

    /**
     * Here the ALTER TABLE in atualizaTabela fills existing rows with '' when the column is
     * missing.
     */
    @DBColumn(columnName = "OS_SOLICIT")
    @DBUpdatable
    private String OS_SOLICIT = "";

    /**
     * Like OS_SOLICIT, this column is added to existing tables with default ''.
     */
    @DBColumn(columnName = "FUNCI_CODI")
    @DBUpdatable
    private String FUNCI_CODI = "";
}
