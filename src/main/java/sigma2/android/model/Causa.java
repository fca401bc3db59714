package sigma2.android.model;

import java.io.Serializable;

/**
 * A failure cause (/api/causas), picked when an intervention is launched.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Causa implements Serializable {

    public String CAU_CODIGO;
    public String CAU_DESCRI;

    @Override
    public String toString() {
        return CAU_CODIGO + " - " + CAU_DESCRI;
    }
}
