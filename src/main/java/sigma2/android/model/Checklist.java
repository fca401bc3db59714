package sigma2.android.model;

import java.io.Serializable;

/**
 * A pending checklist (/api/checklist/pendentes): its code, the id of this run and its
 * description.
 */
public class Checklist implements Serializable {

    public String CHECK_COD;
    public String CHECK_ID;
    public String CHECK_DESC;

    @Override
    public String toString() {
        return CHECK_COD + " - " + CHECK_DESC;
    }
}
