package sigma2.android.model;

import java.io.Serializable;

/**
 * A sector (/api/setores) of a department.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Setor implements Serializable {

    public String SET_CODIGO;
    public String SET_DESCRI;
    public String DEP_CODIGO;

    @Override
    public String toString() {
        return SET_CODIGO + " - " + SET_DESCRI;
    }
}
