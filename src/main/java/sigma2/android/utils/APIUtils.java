package sigma2.android.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sigma2.android.SigmaApplication;
import sigma2.android.service.RetrofitClient;

/**
 * Chamadas HTTP diretas (fora do Retrofit) à API do servidor escolhido.
 */
public class APIUtils {

    private static final String TAG = "APIUtils";

    /** Endereço completo de um caminho da API, ex. url("/os/concluir") = domínio + "api/os/concluir". */
    public static String url(String caminho) {
        String dominio = SigmaApplication.domain;
        if (dominio.endsWith("/"))
            dominio = dominio.substring(0, dominio.length() - 1);
        return dominio + "/api" + caminho;
    }

    /**
     * Parâmetro do fuso do aparelho ("tz", ex. -0300) para uma query string: começa com "?" quando
     * é o primeiro parâmetro, senão com "&".
     */
    public static String getParamGMT(boolean primeiro) {
        String tz = new SimpleDateFormat("Z", Locale.US).format(new Date());
        try {
            tz = URLEncoder.encode(tz, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "getParamGMT", e);
        }
        return (primeiro ? "?" : "&") + "tz=" + tz;
    }

    /**
     * POST bloqueante (não usar na thread principal) com o corpo form-urlencoded; usa os cookies
     * da sessão e envia o banco escolhido. Retorna o corpo da resposta, ou "" em caso de erro.
     */
    public static String performPostCall(String url, String corpo) {
        HttpURLConnection conexao = null;
        try {
            conexao = (HttpURLConnection) new URL(url).openConnection();
            conexao.setRequestMethod("POST");
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (SigmaApplication.dbId != null && !SigmaApplication.dbId.isEmpty())
                conexao.setRequestProperty(RetrofitClient.HEADER_DATABASE, SigmaApplication.dbId);

            OutputStream out = conexao.getOutputStream();
            out.write(corpo.getBytes(StandardCharsets.UTF_8));
            out.close();

            InputStream in = conexao.getResponseCode() < 400 ? conexao.getInputStream() : conexao.getErrorStream();
            ByteArrayOutputStream resposta = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int lidos;
                while ((lidos = in.read(buffer)) != -1)
                    resposta.write(buffer, 0, lidos);
                in.close();
            }
            return resposta.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "performPostCall " + url, e);
            return "";
        } finally {
            if (conexao != null)
                conexao.disconnect();
        }
    }
}
