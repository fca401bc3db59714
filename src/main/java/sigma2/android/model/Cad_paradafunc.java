package sigma2.android.model;

import java.io.Serializable;

/**
 * A stop reason for unproductive time (/api/cad_paradafunc).
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Cad_paradafunc implements Serializable {

    public String PARADA_CODIGO;
    public String DESCRIC;

    @Override
    public String toString() {
        return PARADA_CODIGO + " - " + DESCRIC;
    }
}
