package sigma2.android.model;

/**
 * Worked hours on a work order (POST /api/horastrab/registrar, kept offline in HORAS_TRAB_TEMP);
 * GET /api/me/horastrab returns the open work session in the same shape.
 */
public class HorasTrab {

    public String OS_CODIGO;
    public String FUNCI_CODI;
    public String HT_DATA;
    public String VIRTUA_HNI;
    public String VIRTUA_HNF;
    public String HT_DESCRIC;
    public String TZ;
}
