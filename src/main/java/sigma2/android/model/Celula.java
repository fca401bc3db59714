package sigma2.android.model;

import java.io.Serializable;

/**
 * A cell (/api/celulas): a part of a process in the location hierarchy.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Celula implements Serializable {

    public String CEL_CODIGO;
    public String CEL_DESCRICAO;
    public String PROC_CODIG;
    public String DEP_CODIGO;

    @Override
    public String toString() {
        return CEL_CODIGO + " - " + CEL_DESCRICAO;
    }
}
