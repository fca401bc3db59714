package sigma2.android.service;

import java.util.List;

import sigma2.android.model.Etapa;

/**
 * The server's envelope: {success, data, error, error_description}, plus the preventive steps of
 * GET /api/os/{codigo} and the minutes of GET api/os/horas_maquina.
 */
public class SigmaResponse<T> {

    public boolean success;
    public T data;
    public String error;
    public String error_description;
    public List<Etapa> steps;
    public int horas_maquina;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorDescription() {
        return error_description;
    }
}
