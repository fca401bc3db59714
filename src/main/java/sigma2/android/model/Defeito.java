package sigma2.android.model;

import java.io.Serializable;

/**
 * A defect (/api/defeitos), picked when an intervention is launched.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Defeito implements Serializable {

    public String DEF_CODIGO;
    public String DEF_DESCRI;

    @Override
    public String toString() {
        return DEF_CODIGO + " - " + DEF_DESCRI;
    }
}
