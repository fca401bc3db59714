package sigma2.android.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.GsonBuilder;

import java.net.CookieHandler;
import java.util.Objects;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import sigma2.android.R;
import sigma2.android.SigmaApplication;

/**
 * O cliente Retrofit da API no domínio escolhido (SigmaApplication.domain), com os cookies da
 * sessão e o banco escolhido (SigmaApplication.dbId) em toda chamada; e os alertas de erro.
 */
public class RetrofitClient {

    /** Cabeçalho que leva o banco escolhido em cada chamada. */
    public static final String HEADER_DATABASE = "X-Database";

    private static SigmaService service;
    private static String dominioAtual;
    private static String bancoAtual;
    private static CookieHandler cookiesAtuais;

    /** O serviço para o domínio e banco atuais; refeito quando um deles (ou o cookie store) muda. */
    public static synchronized SigmaService connect() {
        String dominio = SigmaApplication.domain;
        final String banco = SigmaApplication.dbId;
        CookieHandler cookies = CookieHandler.getDefault();

        if (service == null || !Objects.equals(dominio, dominioAtual) || !Objects.equals(banco, bancoAtual)
                || cookies != cookiesAtuais) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(cookies))
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        if (banco != null && !banco.isEmpty())
                            request = request.newBuilder().header(HEADER_DATABASE, banco).build();
                        return chain.proceed(request);
                    })
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(dominio)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                    .build();

            service = retrofit.create(SigmaService.class);
            dominioAtual = dominio;
            bancoAtual = banco;
            cookiesAtuais = cookies;
        }
        return service;
    }

    /** Alerta de falha de comunicação com o servidor. */
    public static void showCommunicationErrorMessage(Context context) {
        mostraAlerta(context, context.getString(R.string.alertaProblemasConexaoInternetTitulo),
                context.getString(R.string.alertaProblemasConexaoInternet));
    }

    /** Alerta com a mensagem de erro vinda do servidor. */
    public static void showServerError(Context context, String mensagem) {
        mostraAlerta(context, context.getString(R.string.erro_servidor_titulo), mensagem);
    }

    /**
     * Diálogo sobre a tela; quando o contexto não é uma tela ativa (a Application, ou a tela já
     * fechando), a mensagem vai num Toast.
     */
    private static void mostraAlerta(Context context, String titulo, String mensagem) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(titulo)
                    .setMessage(mensagem)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
        } else {
            Toast.makeText(context.getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        }
    }
}
