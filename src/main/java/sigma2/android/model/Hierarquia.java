package sigma2.android.model;

/**
 * Answer of GET /api/hierarquia (a bare object): an asset and the places above it, each as
 * "code - description"; null where the asset has no such level.
 */
public class Hierarquia {

    public String DEP_CODIGO;
    public String SET_CODIGO;
    public String PROC_CODIG;
    public String CEL_CODIGO;
    public String CC_CODIGO;
    public String MAQ_CODIGO;
    public String TAG_CODIGO;
    public String EQUI_CODIG;
    public String SINT_CODIG;
    public String FUNCI_CODI;
    public String TIP_OS_COD;
}
