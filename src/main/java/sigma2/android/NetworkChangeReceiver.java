/*
 * Reacts to connectivity-change broadcasts. When NetworkUtils reports no connection, it shows a
 * dismissable alert. Otherwise it starts the static offline-work sync at once, then three seconds
 * later runs five sync calls on the application instance in a fixed order.
 */
package sigma2.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import sigma2.android.utils.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
	
	private final String TAG = "NetworkChangeReceiver";
	
    @Override
    public void onReceive(final Context context, final Intent intent) {   	
    	
       int status = NetworkUtils.getConnectivityStatus(context);
       
       Log.d(TAG, "onReceive status = " + status + "\n" +
                        "- Action: " + intent.getAction() +  "\n" +
                        " context: " + context);
       
       if(status == NetworkUtils.TYPE_NOT_CONNECTED){
    	   
    	   new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
			   .setTitle("Sem internet")
			   .setMessage("Verifique se o Wi-Fi ou Dados Móveis estão ligados")
			   .setCancelable(true)
			   .setNeutralButton("Ok", null)
			   .show();
       }
      else {
    	  
	  	  SigmaApplication.syncOfflineWork(context);

	  	  // The application context is cast because the delayed sync calls are instance methods of
	  	  // SigmaApplication, unlike the static syncOfflineWork.
	  	  final SigmaApplication app = (SigmaApplication) context.getApplicationContext();
	  	  
	  	  // The no-argument Handler posts to the looper of the thread running onReceive, so the
	  	  // delayed syncs run on that same thread.
	  	  new Handler().postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  app.syncOfflineHtTemp(context);
				  app.syncOfflineEtapaTemp(context);
				  app.syncOfflinePecaTemp(context);
				  app.syncOfflineSS(context);
				  app.syncOfflineOS(context);
			  }
		  }, 3000L);
      }
    }
 
}
