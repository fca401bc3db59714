package sigma2.android.model;

import java.io.Serializable;

/**
 * An employee (/api/funcionarios).
 * Fields carry the server's column names; pickers show it as "code - description".
 */
public class Funcionario implements Serializable {

    public String FUNCI_CODI;
    public String FUNCI_NOME;

    @Override
    public String toString() {
        return FUNCI_CODI + " - " + FUNCI_NOME;
    }
}
