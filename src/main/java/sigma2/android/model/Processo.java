package sigma2.android.model;

import java.io.Serializable;

/**
 * A process (/api/processos) of a sector.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Processo implements Serializable {

    public String PROC_CODIG;
    public String PROC_DESCR;
    public String SET_CODIGO;

    @Override
    public String toString() {
        return PROC_CODIG + " - " + PROC_DESCR;
    }
}
