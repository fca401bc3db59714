package sigma2.android.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback base das chamadas Retrofit: uma resposta 2xx com corpo vai a onSuccess; erro de rede,
 * resposta não 2xx ou corpo vazio vão a onFailure (alerta de comunicação). onRequestDone roda
 * no fim, nos dois casos.
 */
public abstract class CustomCallbackHandler<T> implements Callback<T> {

    private static final String TAG = "CustomCallbackHandler";

    protected Context context;

    public CustomCallbackHandler(Context context) {
        this.context = context;
    }

    /** Trata o corpo da resposta; o texto retornado é só informativo. */
    protected abstract String onSuccess(T data);

    /** Roda depois de onSuccess ou de onFailure. */
    protected abstract void onRequestDone();

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        T body = response.body();
        if (!response.isSuccessful() || body == null) {
            onFailure(call, new IOException("HTTP " + response.code() + " sem corpo válido: "
                    + call.request().url()));
            return;
        }
        onSuccess(body);
        onRequestDone();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "falha em " + call.request().url(), t);
        if (context != null)
            RetrofitClient.showCommunicationErrorMessage(context);
        onRequestDone();
    }
}
