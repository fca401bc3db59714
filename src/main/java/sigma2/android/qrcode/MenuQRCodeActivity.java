/*
 * Shows an action menu for an asset identified by a scanned code taken from the launching intent.
 * When online, it first asks the server which asset kinds the code matches and turns the chosen
 * kind into a field name held in qrCodeType; that name, with codigo, feeds every later request and
 * intent. A six-cell grid, or a spoken phrase returned through onActivityResult, starts one
 * action: technical sheet, schedules, pending work, opening an SS or OS, or history. Simple SS/OS
 * opening goes through a description dialog, then either saves the record locally when offline or
 * loads the asset hierarchy and posts a multipart form.
 */
package sigma2.android.qrcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import retrofit2.Call;

import sigma2.android.NavegacaoLateralFragment;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.activity.AberturaDeOSActivity;
import sigma2.android.activity.AberturaDeSSActivity;
import sigma2.android.activity.ConsultaOSActivity;
import sigma2.android.activity.OSIniciadaActivity;
import sigma2.android.model.Hierarquia;
import sigma2.android.model.HorasTrab;
import sigma2.android.model.Os;
import sigma2.android.model.QrCodeResponse;
import sigma2.android.model.Ss;
import sigma2.android.model.TipoOs;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.PermissoesChecker;
import sigma2.android.utils.SigmaUtils;

/**
 * Screen state is kept in instance fields that the dialogs fill in and the asynchronous callbacks
 * read later, so the order in which the dialogs run matters.
 */
public class MenuQRCodeActivity extends AppCompatActivity {

	/**
	 * Request codes for speech recognition results: code 1 feeds a recognized phrase to
	 * chamaFuncoes, while codes 2 and 3 send the text to the description confirmation dialog.
	 */
	protected static final int RESULT_SPEECH = 1;
	protected static final int RESULT_SPEECH2 = 2;
	protected static final int RESULT_SPEECH3 = 3;
	private DrawerLayout mDrawerLayout;
	private EditText inputOpenOSDescription;
	private EditText inputOpenSSDescription;
	private Spinner spinnerTipoOS;
	private Spinner spinnerTipoSS;
	private NavegacaoLateralFragment mNavigationDrawerFragment;
	/**
	 * Holds the server lists (tipos, ficha, progs) so that setQrCodeType and the dialogs can read
	 * what checkCode and the later fetches stored.
	 */
	private QrCodeResponse qrCodeResponse;
	private String codigo = null;
	/**
	 * Field name derived from the server asset kind, for example "MAQ_CODIGO". It stays null until
	 * a single kind arrives or the user picks one, and it is sent both as the "escolhido" extra
	 * and as a form field name.
	 */
	private String qrCodeType = null;
	/**
	 * Set to "ss" or "os" once a simple-mode description dialog is shown. mostraDescricao reads it
	 * to decide which description field receives the spoken text.
	 */
	private String tipoAberturaSimples = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.leitorqrcode);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The drawer fragment is looked up before setUp is called, and the drawer is then closed
		// so the screen opens with the menu in front.
		mNavigationDrawerFragment = (NavegacaoLateralFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		// If the intent carries no scanned code, codigo stays null and that null reaches the label
		// and every request.
		codigo = getIntent().getStringExtra(QrCodeReaderActivity.SCANNED_QR_CODE);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerLayout.closeDrawers();

		qrCodeResponse = new QrCodeResponse();

		// When online, the grid is built only after checkCode gets its answer, so the loading view
		// stays up until then. When offline, the grid appears at once and qrCodeType stays null.
		if (SigmaUtils.verificaConexao(this)) {
			checkCode(codigo);
		} else {
			createGridView();
		}
		// The label shows the fixed caption followed by a space and the scanned code.
		TextView txtInfoMaqOrEquip = findViewById(R.id.infomaqouequip);
		txtInfoMaqOrEquip.setText((getApplicationContext().getResources().getString(
				R.string.lblTextViewInfoMaqOrEquip)) + " " + codigo);

	}

	/**
	 * Maps a server asset kind to its column-style field name, for example "EQUIPAMENTO" becomes
	 * "EQUI_CODIG". An unknown kind leaves qrCodeType as it was, because the switch has no
	 * default. It then keeps only the cached ficha entries whose TIPO equals the given kind; a
	 * null or empty list becomes an empty one.
	 */
	private void setQrCodeType(String type) {
		switch (type) {
			case "TAG":
				qrCodeType = "TAG_CODIGO";
				break;
			case "MAQUINA":
				qrCodeType = "MAQ_CODIGO";
				break;
			case "EQUIPAMENTO":
				qrCodeType = "EQUI_CODIG";
				break;
		}
		ArrayList<QrCodeResponse.Ficha> ficha = new ArrayList<>();
		if (qrCodeResponse.ficha != null && qrCodeResponse.ficha.size() > 0) {
			for (QrCodeResponse.Ficha tempFicha : qrCodeResponse.ficha) {
				if (tempFicha.TIPO.equals(type)) {
					ficha.add(tempFicha);
				}
			}
		}
		qrCodeResponse.ficha = ficha;
	}

	private void checkCode(String codigo) {
		// Asks the server which asset kinds the scanned code belongs to; the answer decides
		// whether a choice dialog is needed.
		Call<SigmaResponse<Object>> qRCodeTipo = RetrofitClient.connect().getQRCodeTipo(codigo);
		qRCodeTipo.enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(this) {
			@Override
			protected void onRequestDone() {

			}

			@Override
			protected String onSuccess(SigmaResponse<Object> response) {
				if (response != null && response.isSuccess()) {
					// The response data is cast to a list of kind names, for example ["TAG",
					// "MAQUINA"].
					qrCodeResponse.tipos = (ArrayList<String>) response.data;
					if (qrCodeResponse.tipos.size() > 0) {
						// With exactly one kind it is applied directly. With two or more, the
						// choice dialog opens and the grid is built at once behind it, so
						// qrCodeType stays null until the user picks.
						if (qrCodeResponse.tipos.size() == 1) {
							setQrCodeType(qrCodeResponse.tipos.get(0));
						} else {
							criaAlertDialogDistinct();
						}
						createGridView();
					} else {
						Toast.makeText(MenuQRCodeActivity.this, getString(R.string.invalid_scanned_code), Toast.LENGTH_SHORT).show();
						finish();
					}
				} else {
					Toast.makeText(MenuQRCodeActivity.this, getString(R.string.invalid_scanned_code), Toast.LENGTH_SHORT).show();
					finish();
				}
				return null;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case RESULT_SPEECH: {

				if (resultCode == RESULT_OK && null != data) {

					ArrayList<String> text = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					// Only the first entry of EXTRA_RESULTS is used, which is the recognizer's
					// best-ranked guess.
					chamaFuncoes(text.get(0));
				}
				break;
			}

			case RESULT_SPEECH2: {
				if (resultCode == RESULT_OK && null != data) {
					ArrayList<String> text = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// Dictated description text goes through a confirmation dialog before it is
					// written into a field.
					mostraDescricao(text.get(0), RESULT_SPEECH2);
				}
				break;
			}

			case RESULT_SPEECH3: {
				if (resultCode == RESULT_OK && null != data) {
					ArrayList<String> text = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					mostraDescricao(text.get(0), RESULT_SPEECH3);
				}
				break;
			}
		}
	}

	/**
	 * Shows the recognized text for confirmation. Ok writes it into the SS or OS description field
	 * chosen by tipoAberturaSimples, and Cancel discards it. That field must already exist, which
	 * holds because tipoAberturaSimples is set only alongside showing the matching dialog.
	 */
	public void mostraDescricao(final String mensagemAlerta, int requestCode) {

		String titleLabelMessageAlert = getResources().getString(
				R.string.msgTelaMenuQrCodeConfirmaDescricao);

		AlertDialog.Builder alert = new AlertDialog.Builder(MenuQRCodeActivity.this);
		alert.setTitle(titleLabelMessageAlert);
		alert.setMessage(mensagemAlerta);
		alert.setIcon(R.drawable.speak_black);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (tipoAberturaSimples.equals("ss")) {
					inputOpenSSDescription.setText(mensagemAlerta);
				} else if (tipoAberturaSimples.equals("os")) {
					inputOpenOSDescription.setText(mensagemAlerta);
				}
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.btnGeralCancelar),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		alert.show();
	}

	/**
	 * Matches a spoken phrase, ignoring case, against fixed Portuguese commands for grid actions 0
	 * to 3; "pendências" and "tendências" both lead to the pending-work check. Any other phrase,
	 * including one for opening an OS or for history, shows the "phrase not catalogued" alert.
	 */
	public void chamaFuncoes(String texto) {
		if (texto.equalsIgnoreCase("ficha tecnica")) {
			openFichaTecnica();
		} else if (texto.equalsIgnoreCase("programações")) {
			onClickProgramacoes();
		} else if (texto.equalsIgnoreCase("pendências")
				|| texto.equalsIgnoreCase("tendências")) {
			checkWorkingStatus();
		} else if (texto.equalsIgnoreCase("abrir sms")
				|| texto.equalsIgnoreCase("abrir s s")) {
			onClickOpenSS();
		} else {

			String titleLabelMessageAlert = getResources().getString(
					R.string.msgTelaMenuQrCodeFraseNaoCatalogadaTitulo);
			String mensagemAlerta = getResources().getString(
					R.string.msgTelaMenuQrCodeFraseNaoCatalogadaMensagem);

			showAlertError(MenuQRCodeActivity.this, titleLabelMessageAlert, mensagemAlerta);
		}
	}

	/**
	 * Hides the loading view, shows the grid and wires each cell to its action. The position order
	 * here must stay in step with the icon and label arrays in ImageAdapter.
	 */
	public void createGridView() {
		findViewById(R.id.loadingView).setVisibility(View.GONE);
		GridView gridview = this.findViewById(R.id.gridviewqrc);

		gridview.setVisibility(View.VISIBLE);
		gridview.setAdapter(new ImageAdapter(this));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("deprecation")
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Position 0 is the technical sheet, 1 schedules, 2 pending work, 3 open SS, 4
				// open OS and 5 history.
				if (position == 0) {
					openFichaTecnica();
				} else if (position == 1) {
					onClickProgramacoes();
				} else if (position == 2) {
					checkWorkingStatus();
				} else if (position == 3) {
					onClickOpenSS();
				} else if (position == 4) {
					onClickOpenOS();
				} else if (position == 5) {
					onClickHistory();
				}

			}
		});

	}

	/**
	 * Opens the order search in history mode, passing the code and field name the same way
	 * checkWorkingStatus does, plus the string flag "true".
	 */
	private void onClickHistory() {
		Intent intentToOpenHistory = new Intent(MenuQRCodeActivity.this, ConsultaOSActivity.class);
		Log.d("teste", "=====> Valor do codigo: " + codigo +
				" \nqrCodeType: " + qrCodeType);
		intentToOpenHistory.putExtra("codigo", codigo);
		intentToOpenHistory.putExtra("escolhido", qrCodeType);
		intentToOpenHistory.putExtra("history", "true");
		startActivity(intentToOpenHistory);
	}

	public void onClickOpenSS() {
		// SS opening is gated by the "aberturass" permission key; users without it get the deny
		// dialog instead.
		if (PermissoesChecker.temPermissao(this, "aberturass")) {
			dialogEscolhaModoAberturaSS();
		} else {
			PermissoesChecker.showDenyDialog(this);
		}
	}

	public void onClickOpenOS() {
		// OS opening is gated by the "cadastrar_os" permission key.
		if (PermissoesChecker.temPermissao(this, "cadastrar_os")) {
			dialogEscolhaModoAberturaOS();
		} else {
			PermissoesChecker.showDenyDialog(this);
		}
	}

	/**
	 * Asks whether to open the SS in simple mode, through a description dialog on this screen, or
	 * in complete mode, through the full SS screen.
	 */
	private void dialogEscolhaModoAberturaSS() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuQRCodeActivity.this);
		alertDialog.setMessage(getString(R.string.modo_ss));
		alertDialog.setPositiveButton(getString(R.string.modo_simples), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {

				// Offline simple mode needs order types that were cached by an earlier sync.
				// Without them the user is told to sync and no dialog opens.
				if (!SigmaUtils.verificaConexao(MenuQRCodeActivity.this)) {
					List<TipoOs> tipoOsOffline = SigmaApplication.prefs.getListTipoOS();
					if (tipoOsOffline == null || tipoOsOffline.size() == 0) {
						dialog.dismiss();
						Toast.makeText(MenuQRCodeActivity.this, getString(R.string.sincronizar_dados_os), Toast.LENGTH_LONG).show();
					} else {
						mostraDialogCustomizadaDescricao();
						tipoAberturaSimples = "ss";
					}
				} else {
					// Online, the order types are fetched and cached first, so the description
					// dialog's spinner, which reads only the cache, is filled. An empty or null
					// response opens nothing.
					RetrofitClient.connect().getTipoOs("TIP_OS_COD, TIP_OS_DES", "", "", "ASC", 10, 1)
							.enqueue(new CustomCallbackHandler<SigmaResponse<List<TipoOs>>>(MenuQRCodeActivity.this) {
								@Override
								protected String onSuccess(SigmaResponse<List<TipoOs>> response) {

									if (response != null && response.data.size() > 0) {

										SigmaApplication.prefs.saveListTipoOS(response.data);
										dialog.dismiss();
										mostraDialogCustomizadaDescricao();
										tipoAberturaSimples = "ss";
									}
									return null;
								}

								@Override
								protected void onRequestDone() {

								}
							});
				}
			}
		});
		alertDialog.setNegativeButton(getString(R.string.modo_completo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Complete mode works only online and passes the field name and code on to the
				// full SS screen.
				if (SigmaUtils.verificaConexao(MenuQRCodeActivity.this)) {
					Intent intent = new Intent(MenuQRCodeActivity.this, AberturaDeSSActivity.class);
					intent.putExtra("escolhido", qrCodeType);
					intent.putExtra("codigo", codigo);
					startActivity(intent);
				} else {
					Toast.makeText(MenuQRCodeActivity.this,
							getResources().getString(R.string.precisaEstarOnline), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		alertDialog.show();

	}

	/**
	 * Same two-mode choice as for SS, but it opens the OS description dialog or the full OS
	 * screen; both paths share the same cached order-type list.
	 */
	private void dialogEscolhaModoAberturaOS() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuQRCodeActivity.this);
		alertDialog.setMessage(getString(R.string.modo_os));
		alertDialog.setPositiveButton(getString(R.string.modo_simples), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {

				// Offline simple mode depends on order types cached by an earlier sync, exactly as
				// in the SS path.
				if (!SigmaUtils.verificaConexao(MenuQRCodeActivity.this)) {
					List<TipoOs> tipoOsOffline = SigmaApplication.prefs.getListTipoOS();
					if (tipoOsOffline == null || tipoOsOffline.size() == 0) {
						dialog.dismiss();
						Toast.makeText(MenuQRCodeActivity.this, getString(R.string.sincronizar_dados_os), Toast.LENGTH_LONG).show();
					} else {
						mostraDialogCustomizadaOS();
						tipoAberturaSimples = "os";
					}
				} else {
					RetrofitClient.connect().getTipoOs("TIP_OS_COD, TIP_OS_DES", "", "", "ASC", 10, 1)
							.enqueue(new CustomCallbackHandler<SigmaResponse<List<TipoOs>>>(MenuQRCodeActivity.this) {
								@Override
								protected String onSuccess(SigmaResponse<List<TipoOs>> response) {

									if (response != null && response.data.size() > 0) {

										SigmaApplication.prefs.saveListTipoOS(response.data);
										dialog.dismiss();
										mostraDialogCustomizadaOS();
										tipoAberturaSimples = "os";
									}
									return null;
								}

								@Override
								protected void onRequestDone() {

								}
							});
				}
			}
		});
		alertDialog.setNegativeButton(getString(R.string.modo_completo), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Complete OS opening requires a connection, like the SS one.
				if (SigmaUtils.verificaConexao(MenuQRCodeActivity.this)) {
					Intent intent = new Intent(MenuQRCodeActivity.this, AberturaDeOSActivity.class);
					intent.putExtra("escolhido", qrCodeType);
					intent.putExtra("codigo", codigo);
					startActivity(intent);
				} else {
					Toast.makeText(MenuQRCodeActivity.this,
							getResources().getString(R.string.precisaEstarOnline), Toast.LENGTH_LONG)
							.show();
				}
			}

		});
		alertDialog.show();

	}

	public void onClickProgramacoes() {
		// Fetches the schedules for the scanned code. A non-empty list is stored and handed to
		// ProgramacoesActivity; an empty list or a null response shows the "not found" toast.
		RetrofitClient.connect().getProgs(codigo).enqueue(new CustomCallbackHandler<SigmaResponse<List<QrCodeResponse.Prog>>>(this) {
			@Override
			protected void onRequestDone() {

			}

			@Override
			protected String onSuccess(SigmaResponse<List<QrCodeResponse.Prog>> response) {
				if (response != null) {
					qrCodeResponse.progs = (ArrayList<QrCodeResponse.Prog>) response.data;
					if (qrCodeResponse.progs.size() > 0) {

						Intent programacoesIntent = new Intent(MenuQRCodeActivity.this,
								ProgramacoesActivity.class);
						programacoesIntent.putExtra("DATA", qrCodeResponse.progs);
						programacoesIntent.putExtra("CODIGO", codigo);
						startActivity(programacoesIntent);
					} else {
						Toast.makeText(MenuQRCodeActivity.this, getResources().getString(R.string.msgTelaMenuQrCodeNaoEncontrado),
								Toast.LENGTH_SHORT).show();
					}
				} else
					Toast.makeText(MenuQRCodeActivity.this, getResources().getString(R.string.msgTelaMenuQrCodeNaoEncontrado),
							Toast.LENGTH_SHORT).show();
				return null;
			}
		});
	}

	public void checkWorkingStatus() {
		// Asks the server for a worked-hours record. If it carries data, the screen opens the
		// started order named by its OS_CODIGO; otherwise it opens the order search filtered by
		// this code and field name.
		RetrofitClient.connect().getHorasTrab().enqueue(new CustomCallbackHandler<SigmaResponse<HorasTrab>>(this) {
			@Override
			protected void onRequestDone() {

			}

			@Override
			protected String onSuccess(SigmaResponse<HorasTrab> response) {
				if (response.data != null) {
					Intent openPendencies = new Intent(MenuQRCodeActivity.this,
							OSIniciadaActivity.class);
					openPendencies.putExtra(OSIniciadaActivity.OS_CODIGO_PARAM, response.data.OS_CODIGO);
					startActivity(openPendencies);
				} else {
					Intent openPendencies = new Intent(MenuQRCodeActivity.this, ConsultaOSActivity.class);
					openPendencies.putExtra("codigo", codigo);
					openPendencies.putExtra("escolhido", qrCodeType);
					startActivity(openPendencies);
				}
				return null;
			}
		});
	}

	/**
	 * Lets the user pick one of several asset kinds. Tapping an item applies it at once through
	 * setQrCodeType, and -1 means nothing is preselected.
	 */
	public void criaAlertDialogDistinct() {
		String titleAlert = getResources().getString(
				R.string.msgTelaMenuQrCodeMultiplosRegistros);
		AlertDialog.Builder builder = new AlertDialog.Builder(MenuQRCodeActivity.this);
		builder.setTitle(titleAlert);
		builder.setSingleChoiceItems(qrCodeResponse.tipos.toArray(new CharSequence[qrCodeResponse.tipos.size()]),
				-1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setQrCodeType(qrCodeResponse.tipos.get(which));
					}
				}
		);


		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog buttons dismiss the dialog after their click, so when
						// nothing was picked the warning's button rebuilds this dialog to force a
						// choice.
						if (qrCodeType == null) {
							SigmaUtils.showAlertError(MenuQRCodeActivity.this, "Atenção", "Encontramos mais de um registro desse código," +
									" é necessário selecionar um tipo.", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									criaAlertDialogDistinct();
								}
							});
						} else {
							dialog.dismiss();
						}
					}
				}
		);

		// Back and outside taps cannot close the dialog, so the only exit is OK with a kind
		// selected.
		builder.setCancelable(false);
		builder.create().show();

	}

	private void openFichaTecnica() {
		// Fetches the technical sheets for the code and replaces the cached ficha list with the
		// full result, then passes it with the chosen field name to FichaTecnicaActivity. An empty
		// list or a failed response shows the "not found" toast.
		RetrofitClient.connect().getFichas(codigo).enqueue(new CustomCallbackHandler<SigmaResponse<List<QrCodeResponse.Ficha>>>(this) {
			@Override
			protected void onRequestDone() {

			}

			@Override
			protected String onSuccess(SigmaResponse<List<QrCodeResponse.Ficha>> response) {
				if (response != null && response.isSuccess()) {
					qrCodeResponse.ficha = (ArrayList<QrCodeResponse.Ficha>) response.data;
					if (qrCodeResponse.ficha.size() > 0) {

						Intent fichaTecnicaIntent = new Intent(MenuQRCodeActivity.this,
								FichaTecnicaActivity.class);
						fichaTecnicaIntent.putExtra("ESCOLHIDO", qrCodeType);
						fichaTecnicaIntent.putExtra("DATA", qrCodeResponse.ficha);
						fichaTecnicaIntent.putExtra("CODIGO", codigo);
						startActivity(fichaTecnicaIntent);
					} else {
						Toast.makeText(MenuQRCodeActivity.this, getResources().getString(R.string.msgTelaMenuQrCodeNaoEncontrado),
								Toast.LENGTH_SHORT).show();
					}
				} else
					Toast.makeText(MenuQRCodeActivity.this, getResources().getString(R.string.msgTelaMenuQrCodeNaoEncontrado),
							Toast.LENGTH_SHORT).show();
				return null;
			}
		});
	}

	/**
	 * Supplies the six grid cells. Each position indexes both mThumbIds and the label array, and
	 * the grid click handler uses only the position, which is why getItem and getItemId return
	 * placeholders.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		/**
		 * Positions 4 (open OS) and 5 (history) share the same icon.
		 */
		private Integer[] mThumbIds = {
				R.drawable.ficha_tecnica, R.drawable.programacoes, R.drawable.pendencias,
				R.drawable.ss, R.drawable.os, R.drawable.os
		};

		ImageAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mThumbIds.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// The labels are rebuilt on every call. The first string takes a format argument,
			// filled here with an empty string.
			String[] labelText = {
					getResources().getString(R.string.menuTelaMenuQrCodeFichaTecninca, ""),
					getResources().getString(R.string.menuTelaMenuQrCodeProgramacoes),
					getResources().getString(R.string.menuTelaMenuQrCodePendecias),
					getResources().getString(R.string.menuTelaMenuQrCodeAbrirSS),
					getResources().getString(R.string.menuTelaMenuQrCodeAbrirOS),
					getString(R.string.history)
			};
			// A recycled cell is reused as it is, and its text and image are overwritten below, so
			// no content from another position is left behind.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.icon, null);
			}
			((TextView) convertView.findViewById(R.id.icon_text)).setText(labelText[position]);
			((SquareImageView) convertView.findViewById(R.id.imageViewIcon)).setImageResource(mThumbIds[position]);
			return convertView;

		}

	}

	/**
	 * Shows an error alert whose button does nothing beyond closing it.
	 */
	public void showAlertError(Context context, String titleAlertError, String messageAlertError) {
		SigmaUtils.showAlertError(context, titleAlertError, messageAlertError, null);
	}

	/**
	 * Builds the simple-mode SS dialog on the same layout the OS dialog uses. It stores the
	 * description field and spinner in instance fields so that the speech callback and openSS can
	 * reach them after the dialog is shown.
	 */
	private void mostraDialogCustomizadaDescricao() {

		final Dialog dialog = new Dialog(MenuQRCodeActivity.this);
		dialog.setContentView(R.layout.descricaodaos);
		dialog.setTitle(getString(R.string.lblTelaMenuQrCodeDescricaoSS));
		Button falarDescricao = dialog.findViewById(R.id.btnBotaoFalarDesc);
		falarDescricao.setBackgroundResource(R.drawable.shapebutton_foto);
		falarDescricao.setTextColor(Color.WHITE);
		falarDescricao.setText(getString(R.string.btnTelaCarregarImagemFaleDescricao));

		Button confirmarAberturaOS = dialog.findViewById(R.id.btnDescricaoDaOS);
		confirmarAberturaOS.setBackgroundResource(R.drawable.shapebutton_salvar);
		confirmarAberturaOS.setTextColor(Color.WHITE);
		confirmarAberturaOS.setText(getString(R.string.lblTelaMenuQrCodeConfirmaAbertura));

		// setCompoundDrawables draws each drawable at the bounds already set on it, so each icon
		// is given a 30 by 30 box first.
		try {
			Drawable img = getResources().getDrawable(R.drawable.speak_black);
			img.setBounds(0, 0, 30, 30);
			falarDescricao.setCompoundDrawables(img, null, null, null);

			Drawable img2 = getResources().getDrawable(R.drawable.certo);
			img2.setBounds(0, 0, 30, 30);
			confirmarAberturaOS.setCompoundDrawables(img2, null, null, null);

		} catch (NullPointerException e) {
			Log.d("MenuQRCodeActivity", "mostraDialogCustomizadaDescricao NullPointerException");
			e.printStackTrace();
		}

		inputOpenSSDescription = dialog.findViewById(R.id.inputTextDescOS);

		spinnerTipoSS = dialog.findViewById(R.id.spinnerTipoOS);

		// The spinner lists the cached type descriptions in the same order as tipoOs. Callers show
		// this dialog only after checking that the cache is non-empty.
		final List<TipoOs> tipoOs = SigmaApplication.prefs.getListTipoOS();
		List<String> tempTiposOs = new ArrayList<String>();
		for (TipoOs temp : tipoOs) {
			tempTiposOs.add(temp.TIP_OS_DES);
		}
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempTiposOs);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTipoSS.setAdapter(spinnerArrayAdapter);

		confirmarAberturaOS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A description that is blank after trimming is refused with an alert and the
				// dialog stays open; otherwise the dialog closes before the SS is sent.
				if (!inputOpenSSDescription.getText().toString().trim().equalsIgnoreCase("")) {
					dialog.dismiss();
					for (TipoOs temp : tipoOs) {
						// The == check matches because the spinner returns the very String object
						// copied from TIP_OS_DES. Building the adapter list from anything other
						// than those same objects would stop every match.
						if (spinnerTipoSS.getSelectedItem().toString() == temp.TIP_OS_DES) {
							if (!SigmaUtils.verificaConexao(MenuQRCodeActivity.this)) {
								openSSOffline(temp.TIP_OS_COD);
							} else
								openSS(temp.TIP_OS_COD);
						}
					}
				} else {
					String titleLabelMessageAlert = getResources().getString(
							R.string.msgTelaMenuQrCodeInformeDescricaoSS);

					showAlertError(MenuQRCodeActivity.this, "SIGMA Android",
							titleLabelMessageAlert);
				}
			}
		});

		// Starts free-form recognition in pt-BR under request code 3. A device with no recognizer
		// throws ActivityNotFoundException, which becomes a toast.
		falarDescricao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
				try {
					startActivityForResult(intent, RESULT_SPEECH3);
				} catch (ActivityNotFoundException a) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.alertaSeuDispositivoNaoSuportaFalarTexto),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		dialog.show();
	}

	/**
	 * Builds the OS version of the description dialog; it differs only in title, messages and the
	 * fields it stores. Its speech button also uses request code 3, and tipoAberturaSimples tells
	 * mostraDescricao which field to fill.
	 */
	private void mostraDialogCustomizadaOS() {

		final Dialog dialog = new Dialog(MenuQRCodeActivity.this);
		dialog.setContentView(R.layout.descricaodaos);
		dialog.setTitle(getString(R.string.lblTelaMenuQrCodeDescricaoOS));
		Button falarDescricao = dialog.findViewById(R.id.btnBotaoFalarDesc);
		falarDescricao.setBackgroundResource(R.drawable.shapebutton_foto);
		falarDescricao.setTextColor(Color.WHITE);
		falarDescricao.setText(getString(R.string.btnTelaCarregarImagemFaleDescricao));

		Button confirmarAberturaOS = dialog.findViewById(R.id.btnDescricaoDaOS);
		confirmarAberturaOS.setBackgroundResource(R.drawable.shapebutton_salvar);
		confirmarAberturaOS.setTextColor(Color.WHITE);
		confirmarAberturaOS.setText(getString(R.string.lblTelaMenuQrCodeConfirmaAbertura));

		try {
			Drawable img = getResources().getDrawable(R.drawable.speak_black);
			img.setBounds(0, 0, 30, 30);
			falarDescricao.setCompoundDrawables(img, null, null, null);

			Drawable img2 = getResources().getDrawable(R.drawable.certo);
			img2.setBounds(0, 0, 30, 30);
			confirmarAberturaOS.setCompoundDrawables(img2, null, null, null);

		} catch (NullPointerException e) {
			Log.d("MenuQRCodeActivity", "mostraDialogCustomizadaDescricao NullPointerException");
			e.printStackTrace();
		}

		inputOpenOSDescription = dialog.findViewById(R.id.inputTextDescOS);
		spinnerTipoOS = dialog.findViewById(R.id.spinnerTipoOS);

		final List<TipoOs> tipoOs = SigmaApplication.prefs.getListTipoOS();
		List<String> tempTiposOs = new ArrayList<String>();
		for (TipoOs temp : tipoOs) {
			tempTiposOs.add(temp.TIP_OS_DES);
		}
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tempTiposOs);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTipoOS.setAdapter(spinnerArrayAdapter);

		confirmarAberturaOS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// As in the SS dialog, a blank description is refused, and the selected type is
				// found by reference equality on its description string.
				if (!inputOpenOSDescription.getText().toString().trim().equalsIgnoreCase("")) {
					dialog.dismiss();
					for (TipoOs temp : tipoOs) {
						if (spinnerTipoOS.getSelectedItem().toString() == temp.TIP_OS_DES) {
							if (!SigmaUtils.verificaConexao(MenuQRCodeActivity.this)) {
								openOSOffline(temp.TIP_OS_COD);
							} else {
								openOS(temp.TIP_OS_COD);
							}
						}
					}
				} else {
					String titleLabelMessageAlert = getResources().getString(
							R.string.msgTelaMenuQrCodeInformeDescricaoOS);

					showAlertError(MenuQRCodeActivity.this, "SIGMA Android",
							titleLabelMessageAlert);
				}
			}
		});

		falarDescricao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
				try {
					startActivityForResult(intent, RESULT_SPEECH3);
				} catch (ActivityNotFoundException a) {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.alertaSeuDispositivoNaoSuportaFalarTexto),
							Toast.LENGTH_SHORT).show();
				}

			}
		});
		dialog.show();

	}

	/**
	 * Stores the OS locally instead of sending it. The emission time is the current local time as
	 * "HH:mm", so 9:05 in the morning becomes "09:05", and the scanned code goes into
	 * COD_ATIVO_TEMP. The progress dialog closes right after the synchronous save.
	 */
	public void openOSOffline(String COD_TIP) {
		ProgressDialog progressDialog = ProgressDialog.show(MenuQRCodeActivity.this, "",
				getResources().getString(R.string.pgrTelaAberturaDeOSAbrirOS) + " ...");

		SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
		String OS_HORAEMI = hora.format(Calendar.getInstance().getTime());

		Os os = new Os();
		os.OS_HORAEMI = OS_HORAEMI;
		os.OS_DESCRIC = inputOpenOSDescription.getText().toString();
		os.TIP_OS_COD = COD_TIP;
		os.COD_ATIVO_TEMP = codigo;

		SigmaApplication.prefs.saveOsOfflineTemporario(os);
		progressDialog.dismiss();
		Toast.makeText(MenuQRCodeActivity.this, getString(R.string.msgTelaAberturaDeOSAbertaModoOffline), Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Builds the OS form from the description, the chosen type and the scanned code, sent under
	 * the qrCodeType field name (for example MAQ_CODIGO=code). loadHierarchy then adds the asset's
	 * location fields and posts the form.
	 */
	public void openOS(String COD_TIP) {
		List<MultipartBody.Part> listaParts = new ArrayList<>();
		listaParts.add(MultipartBody.Part.createFormData("OS_DESCRIC", inputOpenOSDescription.getText().toString()));
		listaParts.add(MultipartBody.Part.createFormData("TIP_OS_COD", COD_TIP));

		listaParts.add(MultipartBody.Part.createFormData(qrCodeType, codigo));

		SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
		String horaEmi = hora.format(Calendar.getInstance().getTime());

		listaParts.add(MultipartBody.Part.createFormData("OS_HORAEMI", horaEmi));
		// AREA_CODIG is sent as the literal text "NULL", not as an absent field.
		listaParts.add(MultipartBody.Part.createFormData("AREA_CODIG", "NULL"));

		loadHierarchy(qrCodeType, codigo, listaParts, true);

	}

	/**
	 * Local counterpart of openSS; it saves the SS with the "HH:mm" emission time and scanned
	 * code, and only a toast tells the user.
	 */
	public void openSSOffline(String COD_TIP_OS) {
		ProgressDialog progressDialog = ProgressDialog.show(MenuQRCodeActivity.this, "",
				getResources().getString(R.string.pgrTelaAberturaDeSSAbrirSS) + " ...");

		SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
		String SS_HORAEMI = hora.format(Calendar.getInstance().getTime());

		Ss ss = new Ss();
		ss.SS_HORAEMI = SS_HORAEMI;
		ss.SS_DESCRIC = inputOpenSSDescription.getText().toString();
		ss.COD_ATIVO_TEMP = codigo;
		ss.TIP_OS_COD = COD_TIP_OS;

		SigmaApplication.prefs.saveSsOfflineTemporario(ss);
		progressDialog.dismiss();

		Toast.makeText(MenuQRCodeActivity.this, getString(R.string.msgTelaAberturaDeSSAbertaModoOffline), Toast.LENGTH_LONG)
				.show();

	}

	/**
	 * Builds the SS form parts and hands them to loadHierarchy with isOs false, so the same
	 * hierarchy step sends the form to the SS endpoint.
	 */
	public void openSS(String COD_TIP_OS) {

		List<MultipartBody.Part> listaParts = new ArrayList<>();
		listaParts.add(MultipartBody.Part.createFormData("SS_DESCRIC", inputOpenSSDescription.getText().toString()));
		listaParts.add(MultipartBody.Part.createFormData("TIP_OS_COD", "1"));
		listaParts.add(MultipartBody.Part.createFormData(qrCodeType, codigo));
		listaParts.add(MultipartBody.Part.createFormData("TIP_OS_COD", COD_TIP_OS));

		SimpleDateFormat hora = new SimpleDateFormat("HH:mm");
		String horaEmi = hora.format(Calendar.getInstance().getTime());

		listaParts.add(MultipartBody.Part.createFormData("SS_HORAEMI", horaEmi));

		loadHierarchy(qrCodeType, codigo, listaParts, false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow, enabled in onCreate, behaves like the back button.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the hierarchy of the scanned asset, appends each known level to the form, then posts
	 * it as an OS or SS depending on isOs. The list passed in is changed in place, and the post
	 * starts only after the hierarchy answer arrives.
	 */
	private void loadHierarchy(String qrCodeType, String codigo, final List<MultipartBody.Part> data, final Boolean isOs) {
		Call<Hierarquia> hierarquiaCall = RetrofitClient.connect().getHierarquia(qrCodeType, codigo);
		hierarquiaCall.enqueue(new CustomCallbackHandler<Hierarquia>(this) {
			@Override
			protected void onRequestDone() {

			}

			@Override
			protected String onSuccess(Hierarquia hierarquia) {

				// Each level arrives as "code - description" and only the part before the first "
				// - " is sent; for example "12 - Linha A" sends 12. A value without that separator
				// is sent whole, and a null level is left out.
				if (hierarquia.DEP_CODIGO != null) {
					String[] split = hierarquia.DEP_CODIGO.split(" - ");
					String depCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("DEP_CODIGO", depCodigo));

				}

				if (hierarquia.SET_CODIGO != null) {
					String[] split = hierarquia.SET_CODIGO.split(" - ");
					String setCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("SET_CODIGO", setCodigo));
				}

				if (hierarquia.PROC_CODIG != null) {
					String[] split = hierarquia.PROC_CODIG.split(" - ");
					String procCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("PROC_CODIG", procCodigo));
				}

				if (hierarquia.CEL_CODIGO != null) {
					String[] split = hierarquia.CEL_CODIGO.split(" - ");
					String celCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("CEL_CODIGO", celCodigo));
				}

				if (hierarquia.CC_CODIGO != null) {
					String[] split = hierarquia.CC_CODIGO.split(" - ");
					String ccCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("CC_CODIGO", ccCodigo));
				}

				if (hierarquia.MAQ_CODIGO != null) {
					String[] split = hierarquia.MAQ_CODIGO.split(" - ");
					String maqCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("MAQ_CODIGO", maqCodigo));
				}
				if (hierarquia.TAG_CODIGO != null) {
					String[] split = hierarquia.TAG_CODIGO.split(" - ");
					String tagCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("TAG_CODIGO", tagCodigo));
				}
				if (hierarquia.EQUI_CODIG != null) {
					String[] split = hierarquia.EQUI_CODIG.split(" - ");
					String equiCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("EQUI_CODIG", equiCodigo));

				}
				if (hierarquia.SINT_CODIG != null) {
					String[] split = hierarquia.SINT_CODIG.split(" - ");
					String sintCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("SINT_CODIG", sintCodigo));

				}
				if (hierarquia.FUNCI_CODI != null) {
					String[] split = hierarquia.FUNCI_CODI.split(" - ");
					String funciCodi = split[0];
					data.add(MultipartBody.Part.createFormData("FUNCI_CODI", funciCodi));

				}
				if (hierarquia.TIP_OS_COD != null) {
					String[] split = hierarquia.TIP_OS_COD.split(" - ");
					String tipOsCodigo = split[0];
					data.add(MultipartBody.Part.createFormData("TIP_OS_COD", tipOsCodigo));
				}


				if (isOs) {
					String pgrAberturaOs = getResources()
							.getString(R.string.pgrTelaAberturaDeOSAbrirOS) + " ...";
					// The progress dialog stays up until onRequestDone of the open call closes it.
					final ProgressDialog progressDialog = ProgressDialog.show(MenuQRCodeActivity.this, "", pgrAberturaOs);

					SimpleDateFormat hora = new SimpleDateFormat("HH:mm", Locale.getDefault());
					String horaEmi = hora.format(Calendar.getInstance().getTime());

					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
					String OS_DATA_EMI = dateFormat.format(Calendar.getInstance().getTime());

					Call<Os.OpenOSResponse> call = RetrofitClient.connect().openOS(data);
					call.enqueue(new CustomCallbackHandler<Os.OpenOSResponse>(MenuQRCodeActivity.this) {
						@Override
						protected void onRequestDone() {
							progressDialog.dismiss();
						}

						@Override
						protected String onSuccess(Os.OpenOSResponse response) {


							String message;
							// The toast reports the new record id on success or a fixed error text
							// otherwise, and the same text is returned to the callback handler.
							if (response.isSuccess()) {
								message = "OS " + response.id + " " + getString(R.string.msgTelaAberturaDeSSAbertaComSucesso);
							} else {
								message = "Erro ao abrir OS";
							}
							Toast.makeText(MenuQRCodeActivity.this, message, Toast.LENGTH_SHORT).show();
							return message;
						}
					});
				} else {
					String pgrAberturaSs = getResources()
							.getString(R.string.pgrTelaAberturaDeSSAbrirSS) + " ...";
					// The SS branch mirrors the OS one, with its own progress text, endpoint and
					// messages.
					final ProgressDialog progressDialog = ProgressDialog.show(MenuQRCodeActivity.this, "", pgrAberturaSs);

					Call<Ss.OpenSSResponse> call = RetrofitClient.connect().openSS(data);
					call.enqueue(new CustomCallbackHandler<Ss.OpenSSResponse>(MenuQRCodeActivity.this) {
						@Override
						protected void onRequestDone() {
							progressDialog.dismiss();
						}

						@Override
						protected String onSuccess(Ss.OpenSSResponse response) {

							String message;
							if (response.isSuccess()) {
								message = "SS " + response.id + " " + getString(R.string.msgTelaAberturaDeSSAbertaComSucesso);
							} else {
								message = "Erro ao abrir SS";
							}
							Toast.makeText(MenuQRCodeActivity.this, message, Toast.LENGTH_SHORT).show();
							return message;
						}
					});
				}
				return null;
			}
		});
	}

}
