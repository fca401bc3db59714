package sigma2.android.model;

import java.io.Serializable;

/**
 * A work order type (/api/tipoos).
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class TipoOs implements Serializable {

    public String TIP_OS_COD;
    public String TIP_OS_DES;

    @Override
    public String toString() {
        return TIP_OS_COD + " - " + TIP_OS_DES;
    }
}
