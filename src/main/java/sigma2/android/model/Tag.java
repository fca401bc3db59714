package sigma2.android.model;

import java.io.Serializable;

/**
 * A tag (/api/tags): a position on a machine, with its place in the hierarchy.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Tag implements Serializable {

    public String TAG_CODIGO;
    public String TAG_DESCRI;
    public String MAQ_CODIGO;
    public String CEL_CODIGO;
    public String PROC_CODIG;
    public String SET_CODIGO;
    public String DEP_CODIGO;

    @Override
    public String toString() {
        return TAG_CODIGO + " - " + TAG_DESCRI;
    }
}
