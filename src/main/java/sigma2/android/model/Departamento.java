package sigma2.android.model;

import java.io.Serializable;

/**
 * A department (/api/departamentos): the top of the location hierarchy.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Departamento implements Serializable {

    public String DEP_CODIGO;
    public String DEP_DESCRI;

    @Override
    public String toString() {
        return DEP_CODIGO + " - " + DEP_DESCRI;
    }
}
