/*
 * Shows a grid of seven basic registration areas and opens the matching tabbed screen when a cell
 * is tapped. onCreate inflates the layout, registers a connectivity receiver, starts the
 * inactivity helper and wires the side drawer, then builds the grid through CriaGridView, which
 * feeds ImageAdapter the labels from montaArrayNomes. Three lists share one order, keyed by grid
 * position: the icon in mThumbIds, the label in montaArrayNomes and the branch in the click
 * listener, from the Departamento entries at 0 to the Equipamento entries at 6. onDestroy
 * unregisters the receiver and stops the inactivity helper.
 */
package sigma2.android.cadastros_basicos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.logging.Handler;

import sigma2.android.NavegacaoLateralFragment;
import sigma2.android.NetworkChangeReceiver;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.utils.DetectInactivity;

public class ActivityCadastrosBasicosIndex extends AppCompatActivity {

	SQLiteDatabase bancoDados = null;
    private NetworkChangeReceiver receiver = new NetworkChangeReceiver();
	SimpleCursorAdapter adapterLista;
	Cursor cursor;
	/**
	 * Filled by montaArrayNomes each time the grid is built; because they are static, they keep
	 * the last values set by any instance.
	 */
	public static String labelMaquina, labelEquipamento, labelSetor, labelDepartamento, labelProcesso, labelTag, labelCelula;
	public static int posicaoIdioma; 
	private boolean menuNavigation;
	private DrawerLayout mDrawerLayout;
	private NavegacaoLateralFragment mNavigationDrawerFragment;
	private Handler handler;
	private Runnable runnableThread;
	private Menu optionsMenu;
	private GridView gridView;
	ProgressDialog progressDialog;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.tabela_cadastros_basicos);
		menuNavigation = true;
		//verifica se existe alguma novidade na conexao
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onDestroy, so the receiver stays registered for the
		// activity's whole life.
		super.registerReceiver(receiver, filter);
        Log.d("NetworkChangeReceiver", "em ActivityCadastrosBasicosIndex");

        // Inactivity tracking starts here. onPause and onDestroy call stopHandler, while onResume
        // and onUserInteraction call resetDisconnectTimer.
        DetectInactivity.initDetectInactivity(this);

		// getSupportActionBar returns null when the theme has no action bar, so the up arrow is
		// enabled only when one exists; onOptionsItemSelected handles its tap.
		if (getSupportActionBar() != null) {
	        getSupportActionBar().setDisplayShowHomeEnabled(true);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    }
        // findFragmentById depends on the layout set by setContentView above; setUp then binds the
        // drawer fragment to drawer_layout.
        mNavigationDrawerFragment = (NavegacaoLateralFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout));
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Ensures the screen opens with the side menu shut.
        mDrawerLayout.closeDrawers();
		// CriaGridView assigns gridView, so it must run before the listener is attached below.
		CriaGridView();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Only position is used, because the adapter returns 0 for every id. Each branch sets
			// static fields on the target classes before startActivity, because the tab host reads
			// abaSelecionada in its onCreate. For example, tapping the fifth cell gives position
			// 4, which sets ControleAbasCBMaquina.abaSelecionada to 0, so that screen opens on its
			// first tab, the MaquinaActivity listing.
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
					if(position == 0){
						new Thread() {
							   @Override
							   public void run() {
								   ControleAbasCBDepartamento.abaSelecionada=0;
								   Intent chamaTelaDepartamentos = new Intent(ActivityCadastrosBasicosIndex.this,ControleAbasCBDepartamento.class);
								   startActivity(chamaTelaDepartamentos);		
							   }	
						  }.start();			
					}else if(position == 1){
						new Thread() {
							   @Override
							   public void run() {
								   ActivityCadastroSetor.criaOuModifica = true;
								   // The Setor host reads abrirAba, not abaSelecionada, for its
								   // starting tab.
								   ControleAbasCBSetor.abrirAba=0;
								   Intent chamaTelaSetores= new Intent(ActivityCadastrosBasicosIndex.this,ControleAbasCBSetor.class);
								   startActivity(chamaTelaSetores);		
							   }
						  }.start();					
					}else if(position == 2){
						new Thread() {
							   @Override
							   public void run() {
								   ActivityCadastroProcesso.criaOuModifica = true;
								   ControleAbasCBProcesso.abaSelecionada = 0;
								   Intent chamaTelaProcesso = new Intent(ActivityCadastrosBasicosIndex.this,ControleAbasCBProcesso.class);
								   startActivity(chamaTelaProcesso);		
							   }
						  }.start();						
					}else if(position == 3){
						new Thread() {
							   @Override
							   public void run() {
								   ActivityCadastroCelula.criaOuModifica = true;
								   ControleAbasCBCelula.abaSelecionada = 0;
								   Intent chamaTelaCelula = new Intent(ActivityCadastrosBasicosIndex.this,ControleAbasCBCelula.class);
								   startActivity(chamaTelaCelula);		
							   }
						  }.start();												
					}else if(position == 4){
						new Thread() {
							   @Override
							   public void run() {
								   ActivityCadastroMaquina.criaOuModifica = true;
								   ControleAbasCBMaquina.abaSelecionada = 0;
								   Intent chamaTelaMaquina = new Intent(ActivityCadastrosBasicosIndex.this,ControleAbasCBMaquina.class);
								   startActivity(chamaTelaMaquina);		
							   }
						  }.start();												
					}else if(position == 5){
						new Thread() {
							   @Override
							   public void run() {
								   ActivityCadastroTag.criaOuModifica = true;
								   ControleAbasCBTag.abaSelecionada = 0;
								   Intent chamaTelaTags = new Intent(ActivityCadastrosBasicosIndex.this,ControleAbasCBTag.class);
								   startActivity(chamaTelaTags);		
							   }
						  }.start();										
					}else if(position == 6){
						new Thread() {
							   @Override
							   public void run() {
								   ActivityCadastroEquipamento.criaOuModifica = true;
								   ControleAbasCBEquipamento.abaSelecionada = 0;
								   Intent chamaTelaEquipamento = new Intent(ActivityCadastrosBasicosIndex.this,ControleAbasCBEquipamento.class);
								   startActivity(chamaTelaEquipamento);		
							   }
						  }.start();											
					}
				
			}
		});
	}
	
	/**
	 * Stops the inactivity handler while the screen is not in front; onResume resets the timer
	 * when the screen returns.
	 */
	public void onPause(){
		super.onPause();
		DetectInactivity.stopHandler();
        Log.d("NetworkChangeReceiver", "ActivityCadastrosBasicosIndex foi pausada!!");
					
	}
	public void onResume(){
		super.onResume();
        Log.d("NetworkChangeReceiver", "ActivityCadastrosBasicosIndex retornou !!");
		DetectInactivity.resetDisconnectTimer();
	}
	/**
	 * The framework calls this on every key, touch or trackball event, so each user action resets
	 * the inactivity timer again.
	 */
	public void onUserInteraction() {
		super.onUserInteraction();
        DetectInactivity.resetDisconnectTimer();
	}

	/**
	 * The labels reflect getEntityLabel at the time of this call, and the static label fields are
	 * refreshed as a side effect of montaArrayNomes.
	 */
	public void CriaGridView() {
		gridView = findViewById(R.id.gridViewCadastrosBasicos);
	    gridView.setAdapter(new ImageAdapter(this, montaArrayNomes()));
	}
		
	/**
	 * Pairs mThumbIds[position] with arrayMenus.get(position) for each cell, so both lists need at
	 * least getCount() entries.
	 */
	public class ImageAdapter extends BaseAdapter{
	   public static final int ACTIVITY_CREATE = 10;
	   public ArrayList<String> arrayMenus = new ArrayList<>(); 
	   Context mContext;
	   			
	   private Integer[] mThumbIds ={
			   						 R.drawable.cadastros_departamento,
									 R.drawable.cadastros_setor,
									 R.drawable.cadastros_processo,
									 R.drawable.cadastros_celula,
									 R.drawable.cadastros_maquina,
									 R.drawable.cadastros_tag,
									 R.drawable.cadastros_equipamento
									};
	   	 
		public ImageAdapter(Context c,ArrayList<String> nomesMenus){
			this.mContext = c;
			// Copies the names into the adapter's own list, so later changes to the caller's list
			// do not alter the grid.
			this.arrayMenus.addAll(nomesMenus);
		}
		
		public int getCount() {
			// Fixed at seven to match the seven icons and the seven labels, one per if/else
			// branch, that montaArrayNomes returns.
			return 7;
		}

		public Object getItem(int position) {
	        return null;

		}

		public long getItemId(int position) {
			return 0;
		}


		public View getView(int position, View convertView, ViewGroup parent) {

		            // Inflates grid_view_cadastros_basicos only when the GridView has no recycled
		            // cell; a reused cell has its icon and text overwritten for this position.
		            if (convertView == null) {
		            	convertView = getLayoutInflater().inflate(R.layout.grid_view_cadastros_basicos, parent, false);
		            }
		            ImageView imageview  = convertView.findViewById(R.id.imageViewCadastros);
		            imageview.setImageResource(mThumbIds[position]);    
		            TextView textView = convertView.findViewById(R.id.cadastrosBasicosText);
		            textView.setText(arrayMenus.get(position));
		            // The int is taken as scaled pixels, the unit TextView.setTextSize(float)
		            // uses.
		            textView.setTextSize(20);
		            
		            return convertView;
		}
	}
	
	/**
	 * Builds the labels in grid order from the keys DEP_CODIGO, SET_CODIGO, PROC_CODIG,
	 * CEL_CODIGO, MAQ_CODIGO, TAG_CODIGO and EQUI_CODIG. If a label is empty after trim, a fixed
	 * fallback name replaces it. In either case the chosen text also goes into the matching static
	 * field. For example, a label of "   " trims to "", so "MaquinaActivity" lands at index 4 and
	 * in labelMaquina.
	 */
	private ArrayList<String> montaArrayNomes(){
		ArrayList<String> arrayCadastrosBasicos = new ArrayList<>();		
		labelDepartamento = SigmaApplication.getEntityLabel("DEP_CODIGO");
		if (labelDepartamento.toString().trim().equals("")){
			arrayCadastrosBasicos.add("CentroCusto");
			labelDepartamento = "CentroCusto";
		}else{
			arrayCadastrosBasicos.add(labelDepartamento);	
		}
		labelSetor = SigmaApplication.getEntityLabel("SET_CODIGO");
		if (labelSetor.toString().trim().equals("")){
			arrayCadastrosBasicos.add("SetorActivity");
			labelSetor = "SetorActivity";
		}else{
			arrayCadastrosBasicos.add(labelSetor);	
		}		
		labelProcesso = SigmaApplication.getEntityLabel("PROC_CODIG");
		if (labelProcesso.toString().trim().equals("")){
			arrayCadastrosBasicos.add("ProcessoActivity");
			labelProcesso = "ProcessoActivity";
		}else{
			arrayCadastrosBasicos.add(labelProcesso);	
		}		
		labelCelula = SigmaApplication.getEntityLabel("CEL_CODIGO");
		if (labelCelula.toString().trim().equals("")){
			arrayCadastrosBasicos.add("CelulaActivity");
			labelCelula = "CelulaActivity";
		}else{
			arrayCadastrosBasicos.add(labelCelula);	
		}		
		labelMaquina = SigmaApplication.getEntityLabel("MAQ_CODIGO");
		if (labelMaquina.toString().trim().equals("")){
			arrayCadastrosBasicos.add("MaquinaActivity");
			labelMaquina = "MaquinaActivity";
		}else{
			arrayCadastrosBasicos.add(labelMaquina);	
		}		
		labelTag = SigmaApplication.getEntityLabel("TAG_CODIGO");
		if (labelTag.toString().trim().equals("")){
			arrayCadastrosBasicos.add("TagActivity");
			labelTag = "TagActivity";
		}else{
			arrayCadastrosBasicos.add(labelTag);	
		}		
		labelEquipamento = SigmaApplication.getEntityLabel("EQUI_CODIG");
		if (labelEquipamento.toString().trim().equals("")){
			arrayCadastrosBasicos.add("EquipamentoActivity");
			labelEquipamento = "EquipamentoActivity";
		}else{
			arrayCadastrosBasicos.add(labelEquipamento);	
		}
		Log.d("Debugar","Valores== "+arrayCadastrosBasicos);
		return arrayCadastrosBasicos;
	}
	   
	/**
	 * Shows a dialog with a single Ok button. Its null listener means a tap only dismisses the
	 * dialog.
	 */
	public void MensagemAlerta(String titulo,String texto){
		AlertDialog.Builder alerta = new AlertDialog.Builder(this);
		alerta.setTitle(titulo);
		alerta.setMessage(texto);
		alerta.setNeutralButton("Ok", null);
		alerta.show();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate. Tapping it acts as back, and the
		// event is still passed to super.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} 
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("NetworkChangeReceiver", "ActivityCadastroBasicosIndex foi destruida!!");
        DetectInactivity.stopHandler();
        // Undoes the registerReceiver call in onCreate.
        if(receiver != null){
            super.unregisterReceiver(receiver);
        }
	}
	
}
