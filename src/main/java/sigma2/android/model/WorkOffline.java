package sigma2.android.model;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Work on an order started without a connection: the day and the start and end times, sent later
 * as worked hours (postHorasTrab). Stored in the preferences as its own JSON (toString).
 */
public class WorkOffline {

    public String osId;
    public String date;
    public String horaInicio;
    public String horaFim;
    public String descricao;
    public boolean consluirOs;

    public WorkOffline(String osId) {
        this.osId = osId;
        Date now = new Date();
        this.date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now);
        this.horaInicio = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(now);
    }

    public void completeWork() {
        this.horaFim = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
