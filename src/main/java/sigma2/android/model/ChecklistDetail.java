package sigma2.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * A checklist's assets (/api/checklist/{cod}) and items (/api/checklist/{cod}/itens). An asset's
 * progress is kept in the preferences with the ATIVO_STATUS_* values; an item's status is a
 * legend code (/api/checklist/legendas), ITEM_STATUS_UNKNOWN until it is inspected.
 */
public class ChecklistDetail implements Serializable {

    public static String ATIVO_STATUS_COMPLETED = "CONCLUIDO";
    public static String ATIVO_STATUS_PENDING = "PENDENTE";
    public static int ITEM_STATUS_UNKNOWN = 0;

    public List<Ativo> ativos;
    public List<Item> itens;

    /** An asset to inspect: its code (a machine, tag or equipment) and the items that do not apply. */
    public static class Ativo implements Serializable {

        public String CODIGO_TIPO;
        public String DESCRICAO;
        public List<String> nao_aplica;
        public boolean isChecked;

        @Override
        public String toString() {
            return CODIGO_TIPO + " - " + DESCRICAO;
        }
    }

    /** An item to inspect on each asset and the status given to it. */
    public static class Item implements Serializable {

        public String ITEM_CODIG;
        public String ITEM_DESCR;
        public int status = ITEM_STATUS_UNKNOWN;

        @Override
        public String toString() {
            return ITEM_CODIG + " - " + ITEM_DESCR;
        }
    }
}
