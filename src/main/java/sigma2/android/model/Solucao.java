package sigma2.android.model;

import java.io.Serializable;

/**
 * A solution (/api/solucoes), picked when an intervention is launched.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Solucao implements Serializable {

    public String SOL_CODIGO;
    public String SOL_DESCRI;

    @Override
    public String toString() {
        return SOL_CODIGO + " - " + SOL_DESCRI;
    }
}
