package sigma2.android.model;

/**
 * A status a checklist item can get (/api/checklist/legendas): its code (the item's status), its
 * description and its colour ("#RRGGBB").
 */
public class Legenda {

    public int CODIGO;
    public String DESCRICAO;
    public String COR;

    @Override
    public String toString() {
        return DESCRICAO;
    }
}
