/*
 * Describes only the shape of table motivo: _id plus two TEXT columns, with COD_MOTIVO unique.
 */
package sigma2.android.database.objetos.motivo;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;
import sigma2.android.annotations.DBPrimaryKey;

/**
 * Motivo guardado no banco local (tabela motivo lida por MotivoDAO.verificaRegistroMotivo).
 */
@DBName(tableName = "motivo")
public class Motivo {

    @DBColumn(columnName = "_id")
    private int id = 0;

    @DBColumn(columnName = "COD_MOTIVO")
    @DBPrimaryKey
    private String COD_MOTIVO = "";

    @DBColumn(columnName = "DESC_MOTIVO")
    private String DESC_MOTIVO = "";
}
