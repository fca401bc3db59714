package sigma2.android.model;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * A service request (SS) as /api/ss returns it and /api/ss/update takes it; also what the QR menu
 * keeps offline. Fields carry the server's column names; null ones are left out of an update.
 */
public class Ss implements Serializable {

    public String SS_CODIGO;
    public String TAG_CODIGO;
    public String EQUI_CODIG;
    public String MAQ_CODIGO;
    public String SINT_CODIG;
    public String OS_CODIGO;
    public String OBSERVACAO;
    public String DATA;
    public String SOLICITANT;
    public String APROVADO;
    public String SS_HORAEMI;
    public String SERV_CODIG;
    public String AFETA_PROD;
    public String TIP_OS_COD;
    public String NEGOCIO;
    public String FILIAL_EXE;
    public String MOTIVO;
    public String AREA_CODIG;
    public String FUNCIONARIO;
    public String FUNCI_CODI;
    public String SET_CODIGO;
    public String PEND_CODIG;
    public String ATUALIZADO;
    public String DATA_EQU_DISP;
    public String DATATER;
    public String VISUALIZADO_ALERTA;
    public String PRI_APROVACAO;
    public String PRIORIDADE;
    public String SS_DESCRIC;
    public String RETRABALHO;
    public String SER_P_CODI;
    public String SUB_TAG;
    public String DEP_CODIGO;
    public String CC_CODIGO;
    public String PROC_CODIG;
    public String CEL_CODIGO;
    public String AVALIADORSS;
    public String SERVICO_RISCO;
    public String PARADA_PARCIAL;
    public String DHATU;
    public String OFERECERISCO;
    public String PRI_CODIGO;
    public String DH_REPROVA;
    public String COD_ATIVO_TEMP;

    /**
     * Sets the field named as the column (e.g. a form config's name) to value; a name that is not
     * a column of Ss is ignored.
     */
    public void setValue(String name, String value) {
        try {
            Field field = Ss.class.getField(name);
            field.set(this, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // not a column of the SS
        }
    }

    /** Answer of POST /api/ss/forms/cadastro: the new request's code, or the error. */
    public static class OpenSSResponse {

        public boolean success;
        public String id;
        public String error;

        public boolean isSuccess() {
            return success;
        }
    }
}
