package sigma2.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the QR menu knows of a scanned asset: its types (/api/qrcode/{c}/tipos), technical sheet
 * (/fichas) and schedules (/progs).
 */
public class QrCodeResponse {

    public ArrayList<String> tipos;
    public ArrayList<Ficha> ficha;
    public ArrayList<Prog> progs;

    /** One line of the technical sheet of an asset of type TIPO (MAQUINA, TAG, EQUIPAMENTO). */
    public static class Ficha implements Serializable {

        public String TIPO;
        public String CODIGO;
        public String DESCRICAO;
        public String VALOR;

        @Override
        public String toString() {
            return DESCRICAO + ": " + VALOR;
        }
    }

    /** A maintenance schedule of the asset: its plan, description and next date. */
    public static class Prog implements Serializable {

        public String CODIGO;
        public String DESCRICAO;
        public String DATA;

        @Override
        public String toString() {
            return CODIGO + " - " + DESCRICAO;
        }
    }
}
