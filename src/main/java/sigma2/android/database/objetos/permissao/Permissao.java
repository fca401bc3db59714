/*
 * Value type for permission rows: the constructor fills the three text columns, and PermissaoDAO
 * reads them through the getters. id stays 0, and the table's autoincrement key supplies _id.
 */
package sigma2.android.database.objetos.permissao;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;

/**
 * Uma permissão do usuário logado (uma linha por permissão), gravada no login.
 */
@DBName(tableName = "permissao")
public class Permissao {

    @DBColumn(columnName = "_id")
    private int id = 0;

    @DBColumn(columnName = "usuario")
    private String usuario = "";

    @DBColumn(columnName = "grupo")
    private String grupo = "";

    @DBColumn(columnName = "permissao")
    private String permissao = "";

    /**
     * No argument is checked; null values reach PermissaoDAO as they are.
     */
    public Permissao(String usuario, String grupo, String permissao) {
        this.usuario = usuario;
        this.grupo = grupo;
        this.permissao = permissao;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getGrupo() {
        return grupo;
    }

    public String getPermissao() {
        return permissao;
    }
}
