package sigma2.android.model;

import java.io.Serializable;

/**
 * A priority (/api/prioridades).
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Prioridade implements Serializable {

    public String PRI_CODIGO;
    public String PRI_DESCRI;

    @Override
    public String toString() {
        return PRI_CODIGO + " - " + PRI_DESCRI;
    }
}
