/*
 * Shows a read-only summary of a service request (Ss) received in the intent extra "model", as
 * key/value rows appended to resume_wrapper. onCreate adds the request's own text fields directly
 * and calls loadInfo, which sends one Retrofit lookup per filled code and appends a "code -
 * description" row when each response arrives. loadImages fills a two-column photo grid and, when
 * an order code exists, calls carrega_assinatura, which finds the order and hands it to
 * loadAssinaturasOs, which loads the executor and requester signature images and stores the
 * order in os. The signature button and onActivityResult read that os field to attach a requester
 * signature and then reload it.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.adapter.ImageAdapter;
import sigma2.android.model.Assinatura;
import sigma2.android.model.Celula;
import sigma2.android.model.CentroDeCusto;
import sigma2.android.model.Equipamento;
import sigma2.android.model.Funcionario;
import sigma2.android.model.Hierarquia;
import sigma2.android.model.Image;
import sigma2.android.model.Os;
import sigma2.android.model.Prioridade;
import sigma2.android.model.Processo;
import sigma2.android.model.Setor;
import sigma2.android.model.Sintoma;
import sigma2.android.model.Ss;
import sigma2.android.model.Tag;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.PermissoesChecker;

/**
 * Implements ImageAdapter.OnImageClickListener so that each thumbnail shown in imageListView opens
 * the zoom screen through onImageClick.
 */
public class SSDetailsActivity extends AppCompatActivity implements ImageAdapter.OnImageClickListener {
	public static final String LOGTAG = "SSDetailsActivity";

	/**
	 * Request code passed to startActivityForResult for AssinaturaActivity; onActivityResult acts
	 * only on results that carry this code.
	 */
	private static final int REQUEST_ASSINATURA_SOLICITANTE = 107;

	public 	String retorno = "";

	/**
	 * The request read from the intent in onCreate; onCreate and loadInfo dereference it without a
	 * null check, so the "model" extra must be present.
	 */
	private Ss               ss;
	/**
	 * Null until loadAssinaturasOs stores the order found by carrega_assinatura; the signature button passes
	 * it on and onActivityResult reads OS_CODIGO, isConclu and ASSINATURA_SOLIC_COD from it.
	 */
	private Os               os;
	/**
	 * Two-column grid; both image requests in loadImages set its adapter, so the last response
	 * with data decides which photos are shown.
	 */
	private RecyclerView     imageListView;

	private Button btnAddAssinaturaSolic;

	/**
	 * Created by loadHistory and dismissed in that request's onRequestDone, so it stays up until
	 * the history call finishes, whether it succeeds or fails.
	 */
	private ProgressDialog progressDialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultass_resume);

		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The cast requires the extra to be an Ss; a missing extra leaves ss null and the first
		// field read in loadInfo throws.
		ss = (Ss) getIntent().getSerializableExtra("model");


		imageListView = findViewById(R.id.imageListView);
		// Span count 2 lays the photos out two per row.
		imageListView.setLayoutManager(new GridLayoutManager(this, 2));

		// loadInfo only enqueues its lookups, so their rows are appended when the responses come
		// back; their order among themselves depends on which response arrives first.
		loadInfo();

		loadImages();

		// Descricao da SS
		if(ss.SS_DESCRIC != null && !ss.SS_DESCRIC.isEmpty()) {
			// An empty label from getEntityLabel means no configured name, so the Portuguese
			// default is used; the same fallback pattern repeats for every field below.
			String ssDesc = SigmaApplication.getEntityLabel("SS_DESCRIC");
			ssDesc = (ssDesc.isEmpty() ? "Descrição" : ssDesc);
			addInfoToView(ssDesc, ss.SS_DESCRIC);
		}


        // Observacoes da SS
        if(ss.OBSERVACAO != null && !ss.OBSERVACAO.isEmpty()) {
            String texto = SigmaApplication.getEntityLabel("OBSERVACAO");
            texto = (texto.isEmpty() ? "Observações" : texto);
			addInfoToView(texto, ss.OBSERVACAO);
        }
		// ID da OS gerada
		if(ss.OS_CODIGO != null && !ss.OS_CODIGO.isEmpty()) {
			String texto = SigmaApplication.getEntityLabel("OS_CODIGO");
			texto = (texto.isEmpty() ? "Código da OS" : texto);
			addInfoToView(texto, ss.OS_CODIGO);
		}

        if(ss.MOTIVO != null && !ss.MOTIVO.isEmpty()) {
            String texto = SigmaApplication.getEntityLabel("MOTIVO");
            texto = (texto.isEmpty() ? "Motivo da reprovação" : texto);
            addInfoToView(texto, ss.MOTIVO);
        }
		// Data prevista de terminio
		if(ss.DATATER != null && !ss.DATATER.isEmpty()) {
			String texto = SigmaApplication.getEntityLabel("DATATER");
			texto = (texto.isEmpty() ? "Data para término" : texto);
			addInfoToView(texto, ss.DATATER);
		}

        // Data de disponibilidade do equipamento
        if(ss.DATA_EQU_DISP != null && !ss.DATA_EQU_DISP.isEmpty()) {
            String texto = SigmaApplication.getEntityLabel("DATA_EQU_DISP");
            texto = (texto.isEmpty() ? "Equipamento disponível" : texto);
            addInfoToView(texto, ss.DATA_EQU_DISP);
        }

        // Data de abertura
        {
            // Parts of the date are reversed: "A-B-C" becomes the row "C/B/A". A value with fewer
            // than three parts adds no row, and any parts after the third are ignored.
            String ssDate = ss.DATA;
            // The literal text "null", in any case, is treated the same as a missing date.
            if(ssDate != null && !ssDate.equalsIgnoreCase("null")) {
                // editText is only configured and is never added to a layout, so it does not
                // appear on screen.
                EditText editText = new EditText(this);
                editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                editText.setEnabled(false);

                Log.e("Erro", "Retorno da data: " + ssDate);

                if(ssDate.contains("-")) {
                    String[] ssDateDiv = ssDate.split("-");
                    StringBuilder builder = new StringBuilder();

                    if (ssDateDiv.length >= 3) {
                        addInfoToView("Data abertura", builder.append(ssDateDiv[2]).append("/").append(ssDateDiv[1]).append("/").append(ssDateDiv[0]).toString());
                    }
                } else {
                    // Values without "-" are split on "/" and reversed the same way, so "x/y/z" is
                    // shown as "z/y/x".
                    String[] ssDateDiv = ssDate.split("/");
                    StringBuilder builder = new StringBuilder();

                    if (ssDateDiv.length >= 3) {
                        addInfoToView("Data abertura", builder.append(ssDateDiv[2]).append("/").append(ssDateDiv[1]).append("/").append(ssDateDiv[0]).toString());
                    }
                }
            }
        }

		// Hora de abertura
		{
			// No presence check here, so the emission-time row is always added, even when
			// SS_HORAEMI has no value.
			addInfoToView("Hora abertura", ss.SS_HORAEMI);
		}

		// Afeta Producao
		if(ss.AFETA_PROD != null && !ss.AFETA_PROD.isEmpty()) {
			String texto = SigmaApplication.getEntityLabel("AFETA_PROD");
			// Only the first character counts: "0" or "0..." gives a checked box and any other
			// leading character gives an unchecked one. Unlike the other fields, an empty label
			// gets no default text here.
			boolean checked = String.valueOf(ss.AFETA_PROD.charAt(0)).equals("0");

			// The box is disabled so it only displays the value; it is kept in the public field
			// campoAfetaProd.
			campoAfetaProd = new CheckBox(this);
			campoAfetaProd.setEnabled(false);
			campoAfetaProd.setText(texto);
			campoAfetaProd.setChecked(checked);

			((ViewGroup) findViewById(R.id.resume_wrapper)).addView(campoAfetaProd);

		}

		// Retrabalho
        if(ss.RETRABALHO != null && !ss.RETRABALHO.isEmpty()) {
			// Only the exact uppercase "S" adds the rework checkbox, always checked; any other
			// value adds nothing.
			if(ss.RETRABALHO.equals("S")) {
				String texto = SigmaApplication.getEntityLabel("RETRABALHO");
				boolean checked = true;

				texto = (texto.isEmpty() ? "Retrabalho" : texto);

				campoRetrabalho = new CheckBox(this);
				campoRetrabalho.setEnabled(false);
				campoRetrabalho.setText(texto);
				campoRetrabalho.setChecked(checked);

				((ViewGroup) findViewById(R.id.resume_wrapper)).addView(campoRetrabalho);
			}

		}

		btnAddAssinaturaSolic = findViewById(R.id.addAssinaturaSolic);
		btnAddAssinaturaSolic.setBackgroundResource(R.drawable.shapebutton_foto);
		// Passes the current os, which stays null until loadAssinaturasOs has run. The signature comes back
		// through onActivityResult under REQUEST_ASSINATURA_SOLICITANTE.
		btnAddAssinaturaSolic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SSDetailsActivity.this, AssinaturaActivity.class);
				intent.putExtra("model", os); // assinaturas sendo adicionadas a OS
				startActivityForResult(intent, REQUEST_ASSINATURA_SOLICITANTE);
			}

		});

		Button btnHistorico = findViewById(R.id.resumeHistoryButton);
		btnHistorico.setBackgroundResource(R.drawable.shapebutton_salvar);
		btnHistorico.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadHistory();
			}
		});

		Button btnEditar = findViewById(R.id.editSSButton);
		btnEditar.setBackgroundResource(R.drawable.shapebutton_foto);
		btnEditar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editSS();
			}
		});

		// Verifica se tem permissao para editar SS
		if(!PermissoesChecker.temPermissao(this, "editarss"))
			btnEditar.setVisibility(View.GONE);

		// APROVADO must be non-null. Any status other than "P" (case-insensitive) hides editing
		// and shows the requester-signature button.
		if(!ss.APROVADO.equalsIgnoreCase("P")){
			btnEditar.setVisibility(View.GONE);
			btnAddAssinaturaSolic.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Assigned in onCreate only when the matching field is filled; otherwise these stay null.
	 */
	public CheckBox campoAfetaProd;
	public CheckBox campoRetrabalho;


	/**
	 * Inflates one key/value row without a parent, adds ":" after the title and appends the row at
	 * the end of resume_wrapper. Callers include network callbacks, so row order on screen follows
	 * call and response order.
	 */
	private void addInfoToView(final String title, final String value) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cellLayout = inflater.inflate(R.layout.consultass_resume_general_item, null);
		((TextView)cellLayout.findViewById(R.id.key)).setText(title+":");
		((TextView)cellLayout.findViewById(R.id.value)).setText(value);
		((LinearLayout)findViewById(R.id.resume_wrapper)).addView(cellLayout);
	}


	/**
	 * For each filled code, sends a lookup. List lookups ask for the code and description columns
	 * filtered by the code, and use the first element of the result. Hierarquia lookups display
	 * the matching field of the returned object.
	 */
	void loadInfo() {
		if(ss.SS_CODIGO != null && !ss.SS_CODIGO.isEmpty()) {
			// The request-code label comes from a string resource, not from getEntityLabel, and
			// needs no lookup.
			String ssCode = getResources().getString(R.string.txtTelaCarregaResumoCampoSSCod);
			addInfoToView(ssCode, ss.SS_CODIGO);
		}

		// Verifica se tem departamento
		if(ss.DEP_CODIGO != null && !ss.DEP_CODIGO.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("DEP_CODIGO");
			name = (name.isEmpty() ? "DepartamentoActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getHierarquia("DEP_CODIGO", ss.DEP_CODIGO).enqueue(new CustomCallbackHandler<Hierarquia>(this) {
				@Override
				protected String onSuccess(Hierarquia hierarquia) {
					// Shows the DEP_CODIGO value from the server's Hierarquia object, not the raw
					// code in ss.
					addInfoToView(finalEntity, hierarquia.DEP_CODIGO);

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem setor
		if(ss.SET_CODIGO != null && !ss.SET_CODIGO.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("SET_CODIGO");
			name = (name.isEmpty() ? "SetoraActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getSetores("SET_CODIGO,SET_DESCRI", ss.SET_CODIGO, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Setor>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Setor>> response) {
					// A null response adds no row. An empty list still adds a row with "Sem
					// descrição". For example, code "10" with description "Linha" gives "10 -
					// Linha".
					if(response != null) {
						if(response.data.size() > 0) {
							Setor setor = response.data.get(0);
							addInfoToView(finalEntity, ss.SET_CODIGO + " - " + setor.SET_DESCRI);
						} else {
							addInfoToView(finalEntity, ss.SET_CODIGO + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem processo
		if(ss.PROC_CODIG != null && !ss.PROC_CODIG.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("PROC_CODIG");
			name = (name.isEmpty() ? "ProcActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getProcessos("PROC_CODIG,PROC_DESCR", ss.PROC_CODIG, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Processo>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Processo>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							Processo processo = response.data.get(0);
							addInfoToView(finalEntity, ss.PROC_CODIG + " - " + processo.PROC_DESCR);
						} else {
							addInfoToView(finalEntity, ss.PROC_CODIG + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem celula
		if(ss.CEL_CODIGO != null && !ss.CEL_CODIGO.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("CEL_CODIGO");
			name = (name.isEmpty() ? "CelActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getCelulas("CEL_CODIGO,CEL_DESCRICAO", ss.CEL_CODIGO, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Celula>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Celula>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							Celula celula = response.data.get(0);
							addInfoToView(finalEntity, ss.CEL_CODIGO + " - " + celula.CEL_DESCRICAO);
						} else {
							addInfoToView(finalEntity, ss.CEL_CODIGO + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem centro de custo
		if(ss.CC_CODIGO != null && !ss.CC_CODIGO.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("CC_CODIGO");
			name = (name.isEmpty() ? "CCActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getCentrosDeCusto("CC_CODIGO,CC_DESCRIC", ss.CC_CODIGO, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<CentroDeCusto>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<CentroDeCusto>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							CentroDeCusto centroDeCusto = response.data.get(0);
							addInfoToView(finalEntity, ss.CC_CODIGO + " - " + centroDeCusto.CC_DESCRIC);
						} else {
							addInfoToView(finalEntity, ss.CC_CODIGO + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem maquina
		if(ss.MAQ_CODIGO != null && !ss.MAQ_CODIGO.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("MAQ_CODIGO");
			name = (name.isEmpty() ? "MaquinaActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getHierarquia("MAQ_CODIGO", ss.MAQ_CODIGO).enqueue(new CustomCallbackHandler<Hierarquia>(this) {
				@Override
				protected String onSuccess(Hierarquia hierarquia) {
					// Like the department lookup, the displayed value is the field returned in
					// Hierarquia.
					addInfoToView(finalEntity, hierarquia.MAQ_CODIGO);

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem tag
		if(ss.TAG_CODIGO != null && !ss.TAG_CODIGO.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("TAG_CODIGO");
			name = (name.isEmpty() ? "TagActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getTags("TAG_CODIGO,TAG_DESCRI", ss.TAG_CODIGO, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Tag>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Tag>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							Tag tag = response.data.get(0);
							addInfoToView(finalEntity, ss.TAG_CODIGO + " - " + tag.TAG_DESCRI);
						} else {
							addInfoToView(finalEntity, ss.TAG_CODIGO + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem equipamento
		if(ss.EQUI_CODIG != null && !ss.EQUI_CODIG.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("EQUI_CODIG");
			name = (name.isEmpty() ? "EquipamentoActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getEquipamentos("EQUI_CODIG,EQUI_DESCR", ss.EQUI_CODIG, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Equipamento>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Equipamento>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							Equipamento equipamento = response.data.get(0);
							addInfoToView(finalEntity, ss.EQUI_CODIG + " - " + equipamento.EQUI_DESCR);
						} else {
							addInfoToView(finalEntity, ss.EQUI_CODIG + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem sintoma
		if(ss.SINT_CODIG != null && !ss.SINT_CODIG.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("SINT_CODIG");
			name = (name.isEmpty() ? "SintomaActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getSintomas("SINT_CODIG,SINT_DESCR", ss.SINT_CODIG, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Sintoma>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Sintoma>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							Sintoma sintoma = response.data.get(0);
							addInfoToView(finalEntity, ss.SINT_CODIG + " - " + sintoma.SINT_DESCR);
						} else {
							addInfoToView(finalEntity, ss.SINT_CODIG + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}


		// Verifica se tem funcionario
		if(ss.FUNCI_CODI != null && !ss.FUNCI_CODI.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("FUNCI_CODI");
			name = (name.isEmpty() ? "FuncionarioActivity" : name);
			final String finalEntity = name;
			// The only lookup with a non-empty third argument, "INATIVO:N". An employee code this
			// filter excludes returns an empty list and falls into the "Sem descrição" branch.
			RetrofitClient.connect().getFuncionarios("FUNCI_CODI,FUNCI_NOME", ss.FUNCI_CODI, "INATIVO:N", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Funcionario>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Funcionario>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							Funcionario funcionario = response.data.get(0);
							addInfoToView(finalEntity, ss.FUNCI_CODI + " - " + funcionario.FUNCI_NOME);
						} else {
							addInfoToView(finalEntity, ss.FUNCI_CODI + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se tem solicitante
		if(ss.SOLICITANT != null && !ss.SOLICITANT.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("SOLICITANT");
			name = (name.isEmpty() ? "Solicitante" : name);
			// The requester is shown as stored, with no server lookup.
			addInfoToView(name, ss.SOLICITANT);
		}

		// Verifica se tem tipo de OS
		if(ss.TIP_OS_COD != null && !ss.TIP_OS_COD.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("TIP_OS_COD");
			name = (name.isEmpty() ? "TipoOSActivity" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getHierarquia("TIP_OS_COD", ss.TIP_OS_COD).enqueue(new CustomCallbackHandler<Hierarquia>(this) {
				@Override
				protected String onSuccess(Hierarquia hierarquia) {
					// Displays the TIP_OS_COD returned by the hierarchy endpoint for this code.
					addInfoToView(finalEntity, hierarquia.TIP_OS_COD);

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se existe Area Executora
		if(ss.AREA_CODIG != null && !ss.AREA_CODIG.isEmpty()) {
			String name = SigmaApplication.getEntityLabel("AREA_CODIG");
			name = (name.isEmpty() ? "AreaExecutante" : name);
			final String finalEntity = name;
			// Same single-result pattern as the other list lookups, keyed by AREA_CODIG and
			// showing AREA_DESCR.
			RetrofitClient.connect().getAreasExecucao("AREA_CODIG,AREA_DESCR", ss.AREA_CODIG, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<AreaExecucao>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<AreaExecucao>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							AreaExecucao areaExecucao = response.data.get(0);
							addInfoToView(finalEntity, ss.AREA_CODIG + " - " + areaExecucao.AREA_DESCR);
						} else {
							addInfoToView(finalEntity, ss.AREA_CODIG + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}

		// Verifica se existe prioridade
		if(ss.PRIORIDADE != null && !ss.PRIORIDADE.isEmpty()) {
			// The label is looked up under PRI_CODIGO, while the code sent and shown comes from
			// ss.PRIORIDADE.
			String name = SigmaApplication.getEntityLabel("PRI_CODIGO");
			name = (name.isEmpty() ? "PrioridadeExecutante" : name);
			final String finalEntity = name;
			RetrofitClient.connect().getPrioridades("PRI_CODIGO,PRI_DESCRI", ss.PRIORIDADE, "", "ASC", 1, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Prioridade>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Prioridade>> response) {
					if(response != null) {
						if(response.data.size() > 0) {
							Prioridade prioridade = response.data.get(0);
							addInfoToView(finalEntity, ss.PRIORIDADE + " - " + prioridade.PRI_DESCRI);
						} else {
							addInfoToView(finalEntity, ss.PRIORIDADE + " - " + "Sem descrição");
						}
					}

					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}
	}
	/**
	 * Enqueues the request's photos and, if an order code exists, the order's photos. Each success
	 * with data replaces the grid adapter, so the two sets are never combined. A failed or empty
	 * response leaves the current grid unchanged.
	 */
	private void loadImages() {
		RetrofitClient.connect().getImages(ss.SS_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse<List<Image>>>(this) {
			@Override
			protected String onSuccess(SigmaResponse<List<Image>> response) {
				if(response != null && response.isSuccess() && response.data.size() > 0)
					imageListView.setAdapter(new ImageAdapter(response.data, SSDetailsActivity.this));

				return null;
			}

			@Override
			protected void onRequestDone() {

			}
		});

		// Only null is checked here, so an empty order code still sends both requests. The
		// order-code row in onCreate needs a non-empty value.
		if(ss.OS_CODIGO != null){
			RetrofitClient.connect().getImagesOs(ss.OS_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse<List<Image>>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<List<Image>> response) {
					if(response != null && response.isSuccess() && response.data.size() > 0)
						imageListView.setAdapter(new ImageAdapter(response.data, SSDetailsActivity.this));

					return null;
				}

				@Override
				protected void onRequestDone() {
					Log.i("teste","loadImages RequestDone");

				}
			});

			// Signatures are loaded only when the request has an order code.
			carrega_assinatura();



		}
	}
	/**
	 * Searches the open orders with the filter "OS_CODIGO:<code>" and, if none match, the
	 * concluded ones; the first match is passed to loadAssinaturasOs. Also called again after a requester
	 * signature is sent, to reload the order and its signatures.
	 */
	public void carrega_assinatura(){
		RetrofitClient.connect().getOsList("","OS_CODIGO:"+ss.OS_CODIGO,1,"DESC",1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Os>>>(this) {
			@Override
			protected String onSuccess(SigmaResponse<List<Os>> response) {
				if(response.data.size() == 0){
					// OS nao encontrada entre as abertas, busca entre as concluidas
					RetrofitClient.connect().getOsConcluList("","OS_CODIGO:"+ss.OS_CODIGO,1,"DESC",1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Os>>>(SSDetailsActivity.this) {
						@Override
						protected String onSuccess(SigmaResponse<List<Os>> response) {
							if(response.data.size() == 0){
								return null;
							}
							loadAssinaturasOs(response.data.get(0));
							return null;
						}

						@Override
						protected void onRequestDone() {

						}
					});
				}else {
					loadAssinaturasOs(response.data.get(0));
				}
				// These logs run right after the concluded-order lookup is enqueued, so they come
				// before its result.
				Log.i("teste","onSucess responseData");
				Log.i("teste",""+response.data.toString());

				return null;
			}

			@Override
			protected void onRequestDone() {

			}
		});
	}
	/**
	 * A signature code of 0 means no signature. For each non-zero code, the signature record is
	 * fetched and its image URL is built as domain plus path with backslashes turned into slashes,
	 * so "a\b.png" becomes domain + "a/b.png".
	 */
	private void loadAssinaturasOs(Os os){
		if(os.ASSINATURA_COD != 0){
			RetrofitClient.connect().getAssinatura(os.ASSINATURA_COD).enqueue(new CustomCallbackHandler<SigmaResponse<Assinatura>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<Assinatura> response) {
					Assinatura assinatura = response.data;
					loadImgAssinatura(SigmaApplication.domain+assinatura.getASSINATURA().replace("\\", "/"),(LinearLayout)findViewById(R.id.assinaturaExecutanteContainer));
					((TextView)SSDetailsActivity.this.findViewById(R.id.TitleAssinaturaExecutante)).setText("Executante: "+assinatura.NOME);
					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
		}
		if(os.ASSINATURA_SOLIC_COD != 0){
			RetrofitClient.connect().getAssinatura(os.ASSINATURA_SOLIC_COD).enqueue(new CustomCallbackHandler<SigmaResponse<Assinatura>>(this) {
				@Override
				protected String onSuccess(SigmaResponse<Assinatura> response) {
					Assinatura assinatura = response.data;
					loadImgAssinatura(SigmaApplication.domain+assinatura.getASSINATURA().replace("\\", "/"),(LinearLayout)findViewById(R.id.assinaturaSolicitanteContainer));
					((TextView)SSDetailsActivity.this.findViewById(R.id.TitleAssinaturaSolicitante)).setText("Solicitante: "+assinatura.NOME);
					return null;
				}

				@Override
				protected void onRequestDone() {

				}
			});
			// The add button is disabled as soon as a requester signature code exists, before its
			// image request completes.
			btnAddAssinaturaSolic.setEnabled(false);
			btnAddAssinaturaSolic.setBackgroundResource(R.drawable.shapebutton_salvar_disabled);

		}

		// Stored after both requests are enqueued; the signature button and onActivityResult
		// depend on this assignment.
		this.os = os;


	}
	/**
	 * Makes the container visible at once, then downloads the image on a new thread. A failed
	 * download leaves bmp null, and the ImageView is set to null. The container's child at index 1
	 * must be an ImageView.
	 */
	private void loadImgAssinatura(final String endImagem, final LinearLayout container){
		Log.i("teste","endImagem: "+endImagem);
		container.setVisibility(View.VISIBLE);
		// A Handler created with no arguments binds to the calling thread's Looper. Called from
		// response callbacks on the main thread, it lets the worker post the view update back to
		// the UI thread.
		final Handler handler = new Handler();
		new Thread(){
			public void run(){
				Bitmap bmp = null;
				try {
					URL url = new URL(endImagem);
					HttpURLConnection con = (HttpURLConnection) url.openConnection();
					try (InputStream in = con.getInputStream()) {
						bmp = BitmapFactory.decodeStream(in);
					} finally {
						con.disconnect();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				final Bitmap finalBmp = bmp;
				// Views may be changed only on the UI thread, so the bitmap is applied inside the
				// posted runnable and not on the download thread.
				handler.post(() -> {
					ImageView img = (ImageView) container.getChildAt(1);
					img.setMaxWidth(100);
					img.setMaxHeight(100);
					img.setImageBitmap(finalBmp);
				});
			}
		}.start();

	}
    /**
     * Shows a progress dialog naming the request code, fetches the history text and shows it in a
     * cancelable dialog. A null response shows the shared communication-error message instead.
     */
    private void loadHistory() {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.pgrTelaCarregaResumoOSCarregandoHistorico) + " " + ss.SS_CODIGO);
        RetrofitClient.connect().getSSHistory(ss.SS_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse<String>>(this){
            @Override
            protected String onSuccess(final SigmaResponse<String> response) {
                if(response != null) {
                    String data      = response.data;
                    // Each literal "<br>" becomes a line break, so "a<br>b" is shown on two lines;
                    // variants such as "<br/>" are left as they are.
                    String formatted = data.replaceAll("<br>", "\n");
                    new AlertDialog.Builder(SSDetailsActivity.this).setTitle(getString(R.string.historico_os)).setMessage(formatted).setCancelable(true).create().show();
                } else
                    RetrofitClient.showCommunicationErrorMessage(SSDetailsActivity.this);

                return null;
            }

            @Override
            protected void onRequestDone() {
                progressDialog.dismiss();
            }
        });
    }



    /**
     * Reopens the request in AberturaDeSSActivity under the same "model" key that this screen
     * reads.
     */
    private void editSS() {
        if(ss != null) {
			startActivity(new Intent(SSDetailsActivity.this, AberturaDeSSActivity.class).putExtra("model", ss));
		}
    }

	@Override
	public void onImageClick(Image image) {
		Intent intent = new Intent(this, ZoomImageActivity.class);
		intent.putExtra("image", image);
		startActivity(intent);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The toolbar up arrow behaves like Back; the item is still passed to super afterwards.
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_ASSINATURA_SOLICITANTE) {
				// Without an order (a rejected SS, or its order not found) there is nothing to sign.
				if (intent == null || !intent.hasExtra("assinatura") || os == null)
					return;

				final Assinatura assinatura = (Assinatura) intent.getSerializableExtra("assinatura");
				// Copied into a final local so that the nested dialog and callback classes can use
				// it.
				final int COD_ASSINATURA = assinatura.COD;

				new AlertDialog.Builder(this).setMessage("Enviar assinatura do solicitante?").setPositiveButton("Sim", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						RetrofitClient.connect().enviaAssinaturaSolic(COD_ASSINATURA,os.OS_CODIGO,os.isConclu?"C":"P").enqueue(new Callback<AssinaturaActivity.AssinaturaResponse>() {
							@Override
							public void onResponse(Call<AssinaturaActivity.AssinaturaResponse> call, Response<AssinaturaActivity.AssinaturaResponse> response) {
								Log.i("teste","onResponse");	
								if(response.isSuccessful()){
									btnAddAssinaturaSolic.setEnabled(false);
									btnAddAssinaturaSolic.setBackgroundResource(R.drawable.shapebutton_salvar_disabled);
									// Records the code locally before carrega_assinatura fetches
									// the order again; loadAssinaturasOs then replaces os with the server's
									// copy and shows the new signature.
									os.ASSINATURA_SOLIC_COD = COD_ASSINATURA;
									carrega_assinatura();

								}
								
							}

							@Override
							public void onFailure(Call<AssinaturaActivity.AssinaturaResponse> call, Throwable t) {
								// A failed upload is only logged; the button stays enabled so the
								// signature can be sent again.
								Log.i("teste","onFailure");
								
							}
						});

						
					}
				}).setNegativeButton("Não", null).show();
			}
		}
	}
}
