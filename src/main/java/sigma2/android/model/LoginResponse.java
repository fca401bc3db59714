package sigma2.android.model;

import java.util.List;

/**
 * Answer of POST /api/login: the user's name, employee code, group, departments, permissions and
 * modules.
 */
public class LoginResponse {

    public boolean success;
    public String nome;
    public String funciCode;
    public String grupoId;
    public List<String> departamentos;
    public List<String> permissoes;
    public List<String> modulos;

    public boolean isSuccess() {
        return success;
    }
}
