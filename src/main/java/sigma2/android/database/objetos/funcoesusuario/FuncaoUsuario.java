/*
 * Row type for table funcao_usuario: SigmaDatabase turns its annotated fields into columns, and
 * FuncaoUsuarioDAO.insert reads the three text values through the getters. The insert leaves _id
 * out, so SQLite assigns it through the autoincrement key.
 */
package sigma2.android.database.objetos.funcoesusuario;

import sigma2.android.annotations.DBColumn;
import sigma2.android.annotations.DBName;

/**
 * Um módulo (função) liberado ao usuário, gravado no login.
 */
@DBName(tableName = "funcao_usuario")
public class FuncaoUsuario {

    @DBColumn(columnName = "_id")
    private int id = 0;

    @DBColumn(columnName = "usuario")
    private String usuario = "";

    @DBColumn(columnName = "funcao")
    private String funcao = "";

    @DBColumn(columnName = "parametro")
    private String parametro = "";

    /**
     * No argument is checked, so a null replaces the "" default.
     */
    public FuncaoUsuario(String usuario, String funcao, String parametro) {
        this.usuario = usuario;
        this.funcao = funcao;
        this.parametro = parametro;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getFuncao() {
        return funcao;
    }

    public String getParametro() {
        return parametro;
    }
}
