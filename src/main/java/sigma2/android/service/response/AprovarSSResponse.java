package sigma2.android.service.response;

/**
 * Answer of POST /api/ss/aprovar (and /api/os/create): success and the code of the OS made.
 */
public class AprovarSSResponse {

    public boolean success;
    public String os_codigo;

    public boolean isSuccess() {
        return success;
    }
}
