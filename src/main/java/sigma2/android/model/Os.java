package sigma2.android.model;

import java.io.Serializable;

/**
 * A work order (OS) as /api/os and /api/osconclu return it; also what the offline form, the QR
 * menu and the offline download keep in the preferences. Fields carry the server's column names.
 */
public class Os implements Serializable {

    public String OS_CODIGO;
    public String OS_DESCRIC;
    public String OS_OBSERVA;
    public String OS_DATAEMI;
    public String OS_HORAEMI;
    public String OS_DATAEQU;
    public String OS_HORAEQU;
    public String OS_DATATER;
    public String OS_AFETAPR;
    public String OS_RETRAB;
    public String OS_SOLICIT;
    public String OS_PENDENC;
    public String RETRABALHO;
    public String TIP_OS_COD;
    public String PRIORIDADE;
    public String SER_P_CODI;
    public String AREA_CODIG;
    public String FUNCI_CODI;
    public String DEP_CODIGO;
    public String SET_CODIGO;
    public String PROC_CODIG;
    public String CEL_CODIGO;
    public String CC_CODIGO;
    public String MAQ_CODIGO;
    public String TAG_CODIGO;
    public String EQUI_CODIG;
    public String SINT_CODIG;
    public String CAU_CODIGO;
    public String DEF_CODIGO;
    public String SOL_CODIGO;
    public String CHECK_COD;
    public String CHECK_ID;
    /** Signature of the executor; 0 when there is none. */
    public int ASSINATURA_COD;
    /** Signature of the requester; 0 when there is none. */
    public int ASSINATURA_SOLIC_COD;
    /** Code of the scanned asset of an order opened offline from the QR menu. */
    public String COD_ATIVO_TEMP;
    /** Machine downtime in minutes, sent when the order is concluded. */
    public int minutos_totais;
    /** Set on the app's side for concluded orders (and orders concluded offline). */
    public boolean isConclu;

    /**
     * The order as getOsListStringAssCod / getOsConcluListStringAssCod declare it (OsV2<String>);
     * it holds Os's columns unchanged.
     */
    public static class OsV2<T> extends Os {
    }

    /** Answer of POST /api/os/forms/cadastro: the new order's code, or the error. */
    public static class OpenOSResponse {

        public boolean success;
        public String id;
        public String error;

        public boolean isSuccess() {
            return success;
        }
    }
}
