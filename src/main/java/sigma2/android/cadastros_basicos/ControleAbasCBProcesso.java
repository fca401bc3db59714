/*
 * Hosts the process screens as two tabs of one window: the ActivityGroup's local activity manager
 * runs ProcessoActivity as tab "0" and ActivityCadastroProcesso as tab "1", and the window opens
 * on whichever index abaSelecionada holds.
 */
package sigma2.android.cadastros_basicos;

import android.app.ActivityGroup;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import sigma2.android.R;
import sigma2.android.activity.ProcessoActivity;

/**
 * Two-tab host for processes: tab 0 is the query list, tab 1 the register form.
 */
public class ControleAbasCBProcesso extends ActivityGroup {

	public static TabHost tabHost;	
	public static int tab = -1;	
	TabHost.TabSpec spec;
	List<String> opcoes = new ArrayList<>();
	Spinner spn1;
	Intent intent;
	protected static final int RESULT_SPEECH = 1;
	Resources res;
	/**
	 * Static, so a value set before this activity starts is read at creation; left at 0 the list
	 * tab opens, and at 1 the form tab opens.
	 */
	public static int abaSelecionada;
	ProgressDialog progressDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  setContentView(R.layout.controle_abas);
			  res = getResources();			    
			  tabHost = findViewById(R.id.tabhost);
			  // Tabs whose content is an Intent need this activity manager; without this call,
			  // addTab throws IllegalStateException.
			  tabHost.setup(this.getLocalActivityManager());			
			  intent = new Intent().setClass(this, ProcessoActivity.class);
			  String textoConsulta = getResources().getString(R.string.lblTelaCadastroBasicosConsulta);
			  spec = tabHost.newTabSpec(String.valueOf(0)).setIndicator(textoConsulta,res.getDrawable(R.drawable.ic_launcher)).setContent(intent);
			  tabHost.addTab(spec);			
			  intent = new Intent().setClass(this, ActivityCadastroProcesso.class);
			  String textoCadastros = getResources().getString(R.string.lblTelaCadastroBasicosCadastros);
			  spec = tabHost.newTabSpec(String.valueOf(1)).setIndicator(textoCadastros,res.getDrawable(R.drawable.ic_launcher)).setContent(intent);
			  tabHost.addTab(spec);				          
			  // This is read only once, at creation, so changing abaSelecionada later does not
			  // switch a host that is already shown.
			  tabHost.setCurrentTab(abaSelecionada);
			  tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			        public void onTabChanged(String tabId) {
			        	tabHost.getCurrentTab();
			        }
			    });
			  
	}
	}
