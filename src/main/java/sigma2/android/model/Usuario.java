package sigma2.android.model;

import java.io.Serializable;

/**
 * A system user (/api/usuarios), picked as the requester of an SS or OS: the name is both its
 * code and its description.
 */
public class Usuario implements Serializable {

    public String NOME_COMPLETO;

    @Override
    public String toString() {
        return NOME_COMPLETO;
    }
}
