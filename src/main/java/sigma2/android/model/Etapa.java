package sigma2.android.model;

/**
 * A step of a preventive work order (the "steps" of /api/os/{codigo}): order, description and
 * status ("S" when done); OS_CODIGO is set by the app when it keeps steps offline.
 */
public class Etapa {

    public String MPREV_ORDE;
    public String MPREV_DESC;
    public String STATUS;
    public String OS_CODIGO;
}
