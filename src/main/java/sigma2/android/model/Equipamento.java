package sigma2.android.model;

import java.io.Serializable;

/**
 * An equipment (/api/equipamentos) mounted on a tag, with its place in the hierarchy.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Equipamento implements Serializable {

    public String EQUI_CODIG;
    public String EQUI_DESCR;
    public String TAG_CODIGO;
    public String MAQ_CODIGO;
    public String CEL_CODIGO;
    public String PROC_CODIG;
    public String SET_CODIGO;
    public String DEP_CODIGO;

    @Override
    public String toString() {
        return EQUI_CODIG + " - " + EQUI_DESCR;
    }
}
