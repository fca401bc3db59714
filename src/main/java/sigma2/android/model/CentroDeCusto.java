package sigma2.android.model;

import java.io.Serializable;

/**
 * A cost centre (/api/cc).
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class CentroDeCusto implements Serializable {

    public String CC_CODIGO;
    public String CC_DESCRIC;

    @Override
    public String toString() {
        return CC_CODIGO + " - " + CC_DESCRIC;
    }
}
