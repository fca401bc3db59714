package sigma2.android.model;

/**
 * A rule of the intervention form (/api/os/forms/intervencao): CAMPO (DBCAUSA, DBDEFEITO,
 * DBSOLUCAO) is required when REQUERIDO is "S".
 */
public class Camposreq {

    public String CAMPO;
    public String REQUERIDO;
}
