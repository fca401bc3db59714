package sigma2.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.Locale;

import sigma2.android.activity.ChooseDatabaseActivity;
import sigma2.android.activity.MainActivity;
import sigma2.android.activity.PoliticaPrivacidadeActivity;
import sigma2.android.customizacao_pessoal.TiraFotoImagenPessoal;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;
import sigma2.android.sobre.CarregarLogotipo;
import sigma2.android.utils.PreferencesManager;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavegacaoLateralFragment extends Fragment {

	/**
	 * Views from the drawer layout; they are assigned in onCreateView and are valid only while the
	 * fragment's view exists.
	 */
	private TextView tituloNavigation, subTituloNavigation, currentVersion;
	private View carregaLogotipoNavigation, homeNavigation,
	fazerLogoutNavigation, btnPoliticaPrivacidade, trocaIdiomaNavigation;
	private ImageView usuarioNavigation;
	private Usuario usuario;

	private ProgressBar progressBarMain;

	private ImageButton ibDrawer;

	private TextView currentDb;

	/**
	 * Remember the position of the selected item.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * This shared preference tracks whether the user has manually opened the
	 * drawer.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	private int mCurrentSelectedPosition = 0;
	private boolean mFromSavedInstanceState;
	private boolean mUserLearnedDrawer;

	private AlertDialog alerta;
	private int posicaoIdioma;

	public NavegacaoLateralFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The flag is read before setUp runs, so setUp can decide whether the drawer should start
		// closed.
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		if (savedInstanceState != null) {
			// Only the selected position is restored. mFromSavedInstanceState stays false, so in
			// setUp the close-drawer check depends on mUserLearnedDrawer alone.
			mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
			mFromSavedInstanceState = false;
		}

		// Select either the default item (0) or the last selected item.
		selectItem(mCurrentSelectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Indicate that this fragment would like to influence the set of
		// actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View xmlNavigationView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

		usuarioNavigation = xmlNavigationView.findViewById(R.id.usuarioImgNavigation);

		usuarioNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TiraFotoImagenPessoal.class);

				NavegacaoLateralFragment.super.startActivity(intent); // inicia
																		// a
																		// tela

			}
		});

		// Configurar os dados da Tela do Usuario
		tituloNavigation = xmlNavigationView.findViewById(R.id.txtTitleXmlNavigation);
		subTituloNavigation = xmlNavigationView.findViewById(R.id.subTituloXmlNavigation);
		progressBarMain = xmlNavigationView.findViewById(R.id.progressBarMain);

		// Criar o menu do usuario
		homeNavigation = xmlNavigationView.findViewById(R.id.btnHomeXmlNavigation);
		homeNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Nothing happens when the host is already MainActivity, so repeated taps do not
				// stack more copies of the home screen.
				if (!(getActivity() instanceof MainActivity))
					home();
			}
		});

		// Criar o menu de Carregar Logotipo
		carregaLogotipoNavigation = xmlNavigationView.findViewById(R.id.btnCarregarLogoXmlNavigation);
		// Ouvinte de clicks para carregar o logotipo
		carregaLogotipoNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				carregaLogotipo();
			}
		});

		// Criar o menu de Idioma
		trocaIdiomaNavigation = xmlNavigationView.findViewById(R.id.btnTrocarIdiomaXmlNavigation);
		// Ouvinte de clicks para abrir o painel de idiomas
		trocaIdiomaNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PainelTrocaIdioma();
			}
		});

		// Criar o menu de Sair do Sistema
		fazerLogoutNavigation = xmlNavigationView.findViewById(R.id.btnLogoutXmlNavigation);
		// Ouvinte de clicks para sair do sistema
		fazerLogoutNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ConfirmaSaida();
			}
		});

		btnPoliticaPrivacidade = xmlNavigationView.findViewById(R.id.btnPoliticaPrivacidade);

		btnPoliticaPrivacidade.setOnClickListener(view -> {
			Intent intent = new Intent(getActivity(), PoliticaPrivacidadeActivity.class);
			NavegacaoLateralFragment.super.startActivity(intent); // inicia a
																	// tela
		});

		// Buscando a Instacia do Usuario para Carregar os Dados na tela
		UsuarioDAO daoUsuario = new UsuarioDAO(getActivity());
		this.usuario = daoUsuario.getCurrentUser();
		// The DAO is closed right after the single read. The Usuario object is kept in the field
		// for the rest of the view's life.
		daoUsuario.close();

		// Without a current user the drawer cannot show a name. logout() finishes the host
		// activity and sends the user to ChooseDatabaseActivity.
		if (this.usuario != null) {
			// Trata da imagem salva e foto da Camera
			this.usuario.imagemUsuario(usuarioNavigation);
			subTituloNavigation.setText(this.usuario.getUsuario());
			tituloNavigation.setText(this.usuario.getNome());
		} else
			logout();

		xmlNavigationView.findViewById(R.id.btnChangeDatabase).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeDatabase();

			}
		});

		currentDb = xmlNavigationView.findViewById(R.id.current_db);

		// The layout's own text is replaced only when a database name is stored. An empty stored
		// value leaves the default text in place.
		if (!SigmaApplication.prefs.load(PreferencesManager.CURRENT_DB_NAME).isEmpty())
			currentDb.setText(SigmaApplication.prefs.load(PreferencesManager.CURRENT_DB_NAME));

		currentVersion = xmlNavigationView.findViewById(R.id.current_version);
		currentVersion.setText(BuildConfig.VERSION_NAME);

		return xmlNavigationView;
	}

	public boolean isDrawerOpen() {
		// This returns false until setUp has been called, because mDrawerLayout is null before
		// then.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 *
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {

		// setUp must be called after the activity's content view is set, or findViewById returns
		// null. The host must be an AppCompatActivity because getActionBar() casts to it.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// ActionBarDrawerToggle provides convenient helpers for tying together
		// the
		// prescribed interactions between a top-level sliding drawer and the
		// action bar.
		getActionBar().setDisplayShowHomeEnabled(false);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(),
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// Drawer callbacks can arrive after the fragment is detached. getActivity() would
				// then be null, so the method returns early.
				if (!isAdded())
					return;
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				// The preference is written only on the first manual opening. Later openings skip
				// the disk write.
				if (!mUserLearnedDrawer) {
					// The user manually opened the drawer; store this flag.
					mUserLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
				}

				getActivity().supportInvalidateOptionsMenu(); // calls
																// onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, make sure it starts
		// closed.
		if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
			// On a first run the drawer is closed explicitly, whatever state the layout starts in.
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}

		// Defer code dependent on restoration of previous instance state.
		// NB: required for the drawer indicator to show up!
		mDrawerLayout.post(new Runnable() {
			// syncState is posted so it runs after the DrawerLayout has restored its open or
			// closed state. Called right away, the indicator could show the wrong state.
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	private void selectItem(int position) {
		mCurrentSelectedPosition = position;
		// When onCreate calls this before setUp, mDrawerLayout is null and only the position is
		// recorded.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Forward the new configuration the drawer toggle component.
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(config);
	}

	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	private void carregaLogotipo() {
		Intent intent = new Intent(getActivity(), CarregarLogotipo.class);
		startActivity(intent);
	}

	private void logout() {

		Activity activity = getActivity();

		// getActivity() is null once the fragment is detached. The session is cleared and the
		// activity finished only when a host exists.
		if (activity != null) {
			SigmaApplication.logout(activity);
			activity.finish();
		}

		// CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
		// screens from the ended session.
		Intent intent = new Intent(getActivity(), ChooseDatabaseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void changeDatabase() {

		// The application switches database before the host is finished and the chooser opens with
		// a cleared task, as in logout().
		SigmaApplication.changeDatabase();

		Activity activity = getActivity();

		if (activity != null) {
			activity.finish();
		}

		Intent intent = new Intent(getActivity(), ChooseDatabaseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);

	}

	private void ConfirmaSaida() {
		/*****************************************************************
		 * Ouvinte para o Alerta do botão sair do Sistema
		 *****************************************************************/
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:// isto executa o código
															// se usuario clicou no
															// SIM

						logout();

						break;

					case DialogInterface.BUTTON_NEGATIVE:// ouvindo resposta
																		// NAO
						break;
				}
			}
		};

		/*****************************************************************
		 * Block para mostrar o alerta
		 *****************************************************************/
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.pergunta);
		builder.setMessage(getResources().getString(R.string.navigationMsgVerificaSaida))
				.setPositiveButton(getResources().getString(R.string.btnGeralSim), dialogClickListener)
				.setNegativeButton(getResources().getString(R.string.btnGeralNao), dialogClickListener)
				.show();
	}

	// Codigo fonte responsavel pelo painel de troca de idiomas---------------------------------------------------------------------------------
	// ------------- INICIO ----------------
	private void PainelTrocaIdioma() {
		// Index mapping used by the dialog: 0 is Portuguese, 1 is English, 2 is Spanish. The
		// resource value "default" maps to English. Any value not listed keeps index 0.
		int IDIOMA_PADRAO = 0;
		// idiomas possiveis de serem selecionados
		CharSequence idiomas[] = new CharSequence[] { "Portugues", "English", "Espanol" };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Alterar Idioma");

		// Resgatar o idioma atual a partir dos recursos do aplicativo.
		String idiomaDoPreferences;
		idiomaDoPreferences = getResources().getString(R.string.idioma_selecionado);

		// Comparando o idioma atual com as opções de idiomas e
		// configurando o padrão de seleção.
		if (idiomaDoPreferences.equals("en")) {
			IDIOMA_PADRAO = 1;
			Log.d("Debugar", "U.S.A.");
		} else if (idiomaDoPreferences.equals("es")) {
			IDIOMA_PADRAO = 2;
			Log.d("Debugar", "Espanha");
		} else if (idiomaDoPreferences.equals("br")) {
			IDIOMA_PADRAO = 0;
			Log.d("Debugar", "Brasil");
		} else if (idiomaDoPreferences.equals("default")) {
			IDIOMA_PADRAO = 1;
			Log.d("Debugar", "default");
		}

		// A opção pré-selecionada vale se o usuario confirmar sem trocar
		posicaoIdioma = IDIOMA_PADRAO;

		builder.setSingleChoiceItems(idiomas, IDIOMA_PADRAO,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						posicaoIdioma = item;
					}
				});

		// Botão de confirmar
		builder.setPositiveButton(getResources().getString(R.string.btnGeralConfirmar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Comparando o valor recebido pelo painel de selecionar idiomas.
				if (posicaoIdioma == 1) {
					// The choice is saved first, then applied. That way the stored preference
					// already matches when MainActivity starts.
					idiomaSelecionado("en,US", 0);
					recarregaActivity("en", "US");
					Log.d("Debugar", "U.S.A.");
				} else if (posicaoIdioma == 2) {
					idiomaSelecionado("es,ES", 0);
					recarregaActivity("es", "ES");
					Log.d("Debugar", "Espanha");
				} else {
					idiomaSelecionado("pt,BR", 0);
					recarregaActivity("pt", "BR");
					Log.d("Debugar", "Brasil");
				}
			}
		});

		// Botão de cancelar
		builder.setNegativeButton(getResources().getString(R.string.btnGeralCancelar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				alerta.dismiss();
			}
		});

		alerta = builder.create();
		alerta.show();
	}

	/**
	 * When get_or_set is 0, the method stores "language,country" and returns "true". When it is 1,
	 * it returns the stored pair joined by a comma, with "false" as the language if none was
	 * saved. For example, after saving "en,US" the read returns "en,US". Any other get_or_set
	 * value returns "true".
	 */
	public String idiomaSelecionado(String idioma, int get_or_set) {

		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;

		String nacionalidade;

		sharedPreferences = getActivity().getSharedPreferences(
				"Idioma",
				getActivity().MODE_PRIVATE);

		editor = sharedPreferences.edit();

		switch (get_or_set) {

			case 0: // Grava localidade
					// Recebemos os dados passados como parâmetro pela string.
				String[] entrada = idioma.split(",");
				// o idioma é encontrado na posicao [0] da string entrada
				idioma = entrada[0];
				// A nacionalidade é encontrada na posicao [1] da string entrada
				nacionalidade = entrada[1];

				editor.putString("idioma", idioma);
				editor.putString("nacionalidade", nacionalidade);

				// commit() writes synchronously, so the values are on disk before the activity is
				// reloaded.
				editor.commit();

				break;

			case 1:// leitura das informacoes gravadas nas preferencias
				if (sharedPreferences != null) {

					String idiomaadd, nacionalidadeadd;
					idiomaadd = sharedPreferences.getString("idioma", "false");
					nacionalidadeadd = sharedPreferences.getString("nacionalidade", "");

					return idiomaadd + "," + nacionalidadeadd;
				}
				break;
		}

		return "true";
	}

	private void recarregaActivity(String idioma, String pais) {
		// Aplica o novo idioma e abre a tela principal
		Configuration config = new Configuration();
		// The locale is pushed into the shared Resources before MainActivity starts, so the new
		// screen inflates its strings in the chosen language.
		Locale locale = new Locale(idioma, pais);
		config.locale = locale;
		getResources().updateConfiguration(config, null);
		Intent telaUsuario = new Intent(getActivity(), MainActivity.class);
		startActivity(telaUsuario);
	}

	// ------------- FIM -------------------
	// Codigo fonte responsavel pelo painel de troca de idiomas---------------------------------------------------------------------------------

	/**
	 * Tornar a Atividade Ação de Retorno para a tela Principal
	 *
	 */
	public void home() {
		Intent telaUsuario = new Intent(getActivity(), MainActivity.class);
		startActivity(telaUsuario);
	}

	public void showLoading() {
		progressBarMain.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		progressBarMain.setVisibility(View.GONE);
	}

}
