package sigma2.android.model;

/**
 * Unproductive time of an employee on a work order, kept offline in TEMPOIMPRODUTIVO_TEMP
 * (the fields of POST /api/parada_funci).
 */
public class TempoImprodutivo {

    public String ID_FUNCIONARIO;
    public String OS_CODIGO;
    public String DESCRICAO;
    public String HORA_INICIO;
    public String HORA_FIM;
    public String ID_PARADA;
    public String DATA_SAVE;
}
