/*
 * Tab container that hosts the service-request screens as embedded activities in a TabHost. With
 * the "aberturass" permission it shows an opening tab and a query tab; without it, only the query
 * tab. While open, it stops the main screen's inactivity detection. It registers a
 * connectivity-change receiver in onCreate and unregisters it in onDestroy, and it stops the
 * inactivity handler on pause and destroy.
 */
package sigma2.android.abas;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import sigma2.android.NetworkChangeReceiver;
import sigma2.android.R;
import sigma2.android.activity.AberturaDeSSActivity;
import sigma2.android.activity.ConsultaSSActivity;
import sigma2.android.utils.DetectInactivity;
import sigma2.android.utils.PermissoesChecker;

public class ControleAbasSS extends ActivityGroup {

	protected static final int RESULT_SPEECH = 1;
	TabHost.TabSpec spec;
	/**
	 * Public and static, so each onCreate overwrites it with the TabHost of the latest instance.
	 */
	public static TabHost tabHost;
	Intent intent;
	Resources res;

	private NetworkChangeReceiver receiver = new NetworkChangeReceiver();

	public static final String LOGTAG = "ControleAbasSS";

	public static int tab = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.controle_abas);

		// The main screen's inactivity detection is stopped while this container is open.
		DetectInactivity.stopDetectInactivityOfMain();

		IntentFilter networkChangeFilter = new IntentFilter();
		networkChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// This registration is paired with unregisterReceiver in onDestroy. Both must stay,
		// because unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		super.registerReceiver(receiver, networkChangeFilter);
		Log.d("NetworkChangeReceiver", "em ControleAbasSS");

		res = getResources();
		tabHost = super.findViewById(R.id.tabhost);
		// setup with the local activity manager must run before addTab, because the tabs' content
		// is given as activity intents.
		tabHost.setup(this.getLocalActivityManager());

		if(PermissoesChecker.temPermissao(this, "aberturass")){
			// Tab 1 - Abrir SS, esta é mostrada com permissões
			intent = new Intent().setClass(this, AberturaDeSSActivity.class);
			String lblTelaControleAbasSSAbrir = getResources().getString(R.string.lblTelaControleAbasSSAbrir);
			// Tab tags are "0" and "1" here. Without the permission the query tab takes tag "0",
			// so a tag does not always mean the same screen.
			spec = tabHost
					.newTabSpec("0")
					.setIndicator(lblTelaControleAbasSSAbrir,
							res.getDrawable(R.drawable.ic_launcher))
					.setContent(intent);
			tabHost.addTab(spec);

			// Tab 2 - Consultar SS, esta é mostrada para todos os usuários
			intent = new Intent().setClass(this, ConsultaSSActivity.class);
			String lblTelaControleAbasSSConsultar = getResources().getString(R.string.lblTelaControleAbasSSConsultar);
			spec = tabHost
					.newTabSpec("1")
					.setIndicator(lblTelaControleAbasSSConsultar,
							res.getDrawable(R.drawable.ic_launcher))
					.setContent(intent);
			tabHost.addTab(spec);
		}else{
			// Tab 1 - Consultar SS, esta é mostrada para todos os usuários
			intent = new Intent().setClass(this, ConsultaSSActivity.class);
			String lblTelaControleAbasSSConsultar = getResources().getString(R.string.lblTelaControleAbasSSConsultar);
			spec = tabHost
					.newTabSpec("0")
					.setIndicator(lblTelaControleAbasSSConsultar,
							res.getDrawable(R.drawable.ic_launcher))
					.setContent(intent);
			tabHost.addTab(spec);
		}
		// Index 0 is the first tab added: the opening screen with the permission, otherwise the
		// query screen.
		tabHost.setCurrentTab(0); // define a tab exibida ao carregar a activity
	}

	@Override
	public void onBackPressed() {
		// Back closes the whole container, and the hosted tab activities with it.
		ControleAbasSS.this.finish();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		Log.d("NetworkChangeReceiver", "ControleAbasSS recebeu interacao !!");
		return;
	}

	/*
	 * Para o timer de inatividade
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The inactivity handler is stopped here, and onResume does not restart it.
		DetectInactivity.stopHandler();

		Log.d("NetworkChangeReceiver", "ControleAbasSS pausou !!");
		return;
	}

	@Override
	public void onResume()	{
		super.onResume();
		Log.d("NetworkChangeReceiver", "ControleAbasSS retornou !!");
		return;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d("NetworkChangeReceiver", "ControleAbasSS foi destruida!!");
		DetectInactivity.stopHandler();
		if (receiver != null)
		{
			super.unregisterReceiver(receiver);
		}
		return;
	}
}
