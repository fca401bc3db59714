package sigma2.android.model;

import java.io.Serializable;

/**
 * A pendency (/api/pendencias) set on a work order when service ends.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Pendencia implements Serializable {

    public String PEND_CODIG;
    public String PEND_DESCR;

    @Override
    public String toString() {
        return PEND_CODIG + " - " + PEND_DESCR;
    }
}
