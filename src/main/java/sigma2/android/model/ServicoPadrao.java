package sigma2.android.model;

import java.io.Serializable;

/**
 * A standard service (/api/servico-padrao).
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class ServicoPadrao implements Serializable {

    public String SER_P_CODI;
    public String SERV_DESCR;

    @Override
    public String toString() {
        return SER_P_CODI + " - " + SERV_DESCR;
    }
}
