package sigma2.android.model;

import java.io.Serializable;

/**
 * A machine (/api/maquinas) and where it sits in the location hierarchy.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Maquina implements Serializable {

    public String MAQ_CODIGO;
    public String MAQ_DESCRI;
    public String CEL_CODIGO;
    public String PROC_CODIG;
    public String SET_CODIGO;
    public String DEP_CODIGO;

    @Override
    public String toString() {
        return MAQ_CODIGO + " - " + MAQ_DESCRI;
    }
}
