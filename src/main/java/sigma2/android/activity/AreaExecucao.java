package sigma2.android.activity;

import java.io.Serializable;

/**
 * An execution area (/api/areaexec), a model kept in the activity package.
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class AreaExecucao implements Serializable {

    public String AREA_CODIG;
    public String AREA_DESCR;

    @Override
    public String toString() {
        return AREA_CODIG + " - " + AREA_DESCR;
    }
}
