package sigma2.android.model;

import java.io.Serializable;

/**
 * A symptom (/api/sintomas) reported in an SS or OS.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Sintoma implements Serializable {

    public String SINT_CODIG;
    public String SINT_DESCR;

    @Override
    public String toString() {
        return SINT_CODIG + " - " + SINT_DESCR;
    }
}
