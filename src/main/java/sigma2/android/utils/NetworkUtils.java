package sigma2.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Estado da conexão de rede do aparelho (NetworkChangeReceiver).
 */
public class NetworkUtils {

    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;

    /** TYPE_WIFI, TYPE_MOBILE, ou TYPE_NOT_CONNECTED sem rede ativa conectada. */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo rede = cm.getActiveNetworkInfo();
        if (rede == null || !rede.isConnected())
            return TYPE_NOT_CONNECTED;
        if (rede.getType() == ConnectivityManager.TYPE_WIFI)
            return TYPE_WIFI;
        return TYPE_MOBILE;
    }
}
