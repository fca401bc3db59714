package sigma2.android.model;

/**
 * A part (/api/pecas: code, description, stock, unit cost) or a part launched on a work order
 * (/api/os/pecas: with quantity, cost centre and lot).
 */
public class Peca {

    public String PC_CODIGO;
    public String PC_DESCRIC;
    public String PC_ESTOATU;
    public String CUS_UNIT;
    public String QTS;
    public String OS_CODIGO;
    public String CC_CODIGO;
    public String LOTE_CODIGO;

    @Override
    public String toString() {
        return PC_CODIGO + " - " + PC_DESCRIC;
    }
}
