package sigma2.android.model;

import java.io.Serializable;

/**
 * A signature (/api/assinaturas): its code, the signer and the path of the signature image on the
 * server.
 */
public class Assinatura implements Serializable {

    public int COD;
    public String NOME;
    public String FUNCAO;
    public String EMAIL;
    public String ASSINATURA;

    public String getNOME() {
        return NOME;
    }

    public String getASSINATURA() {
        return ASSINATURA;
    }

    @Override
    public String toString() {
        return COD + " - " + NOME;
    }
}
