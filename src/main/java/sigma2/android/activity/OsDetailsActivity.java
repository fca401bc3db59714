/*
 * Shows one work order, received as the serialized "model" extra, and drives what a technician can
 * do with it: start work, log hours, parts and idle time, attach photos, collect signatures, tick
 * preventive steps, fill a checklist and conclude. onCreate builds key/value summary rows from
 * server lookups (loadInfo, loadImages) when there is a connection and an order code, or straight
 * from the model's raw codes (loadInfoOffline) otherwise. It then hides buttons according to
 * connectivity, permissions, the order type and an "OFF-" code prefix. The Os object is shared
 * state: child screens write into it through onActivityResult (stopped minutes,
 * cause/defect/solution codes, signature codes, conclusion images), and concluirOS packs it into a
 * multipart request. For type "7" orders, verifyChecklistIsDone reads the saved checklist from
 * preferences and sets the static habilitarConclusaoOs flag, which mostra_dialogo_conclusao
 * requires before it opens.
 */
package sigma2.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Response;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TempoMaquinaParadaActivity;
import sigma2.android.adapter.ImageAdapter;
import sigma2.android.carrega_imagem.AdapterGridView;
import sigma2.android.carrega_imagem.CarregarImagemActivity;
import sigma2.android.check_list.ItensCLActivity;
import sigma2.android.model.Assinatura;
import sigma2.android.model.Camposreq;
import sigma2.android.model.Celula;
import sigma2.android.model.CentroDeCusto;
import sigma2.android.model.Checklist;
import sigma2.android.model.ChecklistDetail;
import sigma2.android.model.Equipamento;
import sigma2.android.model.Etapa;
import sigma2.android.model.Funcionario;
import sigma2.android.model.Hierarquia;
import sigma2.android.model.Image;
import sigma2.android.model.Os;
import sigma2.android.model.Peca;
import sigma2.android.model.Prioridade;
import sigma2.android.model.Processo;
import sigma2.android.model.Setor;
import sigma2.android.model.Sintoma;
import sigma2.android.model.Tag;
import sigma2.android.model.WorkOffline;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.PermissoesChecker;
import sigma2.android.utils.SigmaUtils;
import sigma2.android.widgets.ExpandableHeightGridView;

@SuppressWarnings("ALL")
public class OsDetailsActivity extends AppCompatActivity implements ImageAdapter.OnImageClickListener {

    private TextView titleAssinatura;
    /**
     * Compile-time constant that is always true, so every "if (usarCustomizacao)" branch runs:
     * onCreate makes the parts and idle-time buttons visible, and the conclusion dialog always
     * hides the widgets bound to inputText, checkConcluirOS, lancarPeca, txtPendencia,
     * lancarPendencia and btnClearPendencia.
     */
    public static final boolean usarCustomizacao = true;

    public static String retorno = "";

    private Dialog dialog;
    private Button btnAddFotos, btnAssinaturaSolicitante, btnCheckList;
    /**
     * Built while the activity is constructed on the main thread, so it posts to the main looper;
     * loadImgAssinatura hands decoded bitmaps back through it because views can only be touched
     * from that thread.
     */
    private Handler handler = new Handler();
    private ListEntityActivity listViewAssinaturas;
    /**
     * The order being shown, read from the "model" extra in onCreate. Nearly every method reads
     * it, and callbacks and onActivityResult write back into it (minutos_totais, CAU/DEF/SOL
     * codes, CHECK_COD, CHECK_ID, MAQ_CODIGO, ASSINATURA_SOLIC_COD), so later steps see those
     * changes.
     */
    private Os os;
    ArrayList<Assinatura> assinaturas = new ArrayList<>();

    /**
     * Images picked from the conclusion dialog under REQUEST_ADD_IMAGES_CONCLUSAO. It stays null
     * until that result arrives, and concluirOS adds image parts only when it is non-null.
     */
    private ArrayList<Uri> images;
    private ArrayList<String> imagesLabels;
    private RecyclerView imageListView;
    /**
     * The request code decides what happens to the picked images: 134 uploads them to the order
     * right away, while 135 only keeps them in images so that concluirOS sends them with the
     * conclusion.
     */
    private final int REQUEST_ADD_IMAGES = 134, REQUEST_ADD_IMAGES_CONCLUSAO = 135;
    public static int REQUEST_ASSINATURA_EXECUTANTE = 106, REQUEST_ASSINATURA_SOLICITANTE = 107;
    /**
     * 104 brings back stopped-machine minutes from the dialog button without concluding, and 105
     * brings back the cause, defect and solution codes. concluirOS uses the literal 103 for its
     * own stopped-minutes detour, so these values must stay distinct from 103.
     */
    private static final int HORASPARADA_RETURN = 104, INTERVENCAO_RETURN = 105;
    private EditText et_pendencia;
    private TextView MensagemDialog;
    SQLiteDatabase bancoDados = null;
    private Button btnInicioServico;
    public Button btnHistorico;
    private Button btnPecasLancadas;
    private Button btnLancarHorasOs;
    private Button btnTempoImprodutivo;
    private Button btnConcluirOs;
    private Button btnLancarPecasOs;
    /**
     * Code of the executor signature returned by AssinaturaActivity. It stays 0 when no signature
     * was captured, and concluirOS sends whatever value it holds as assinatura_cod.
     */
    private int assinatura_exec_cod;
    /**
     * Requester signature code. It is set before the confirmation dialog and copied into
     * os.ASSINATURA_SOLIC_COD only after the server accepts it.
     */
    private int assinatura_solic_cod;
    ProgressDialog progressDialog;
    public EditText
            campo_os_codigo, campo_os_dataemi, campo_tip_os_cod,
            campo_os_horaemi, campo_os_equi_codig, campo_area_codig, campo_proc_codig, campo_maq_codigo, campo_sint_codig,
            campo_tag_codigo, campo_os_descricao, campo_os_observa, campo_cc_codigo, campo_cel_codigo, campo_dep_codigo, campo_set_codigo;
    public CheckBox campo_os_afetapr, campo_retrabalho;
    public static String SELECT_ENTITY_CODE = "code", SELECT_ENTITY_DESCRIPTION = "description";
    Cursor cursor;
    /**
     * Formats hours and minutes only, e.g. "14:05". startWorking formats horaInicial again just
     * before its request, so the time sent is the click time and not the time the screen opened.
     */
    DateFormat df = new SimpleDateFormat("HH:mm");
    String horaInicial = df.format(new Date());
    String retReqIniService = "";
    Handler mHandler = new Handler();
    private static final String TAG = "OsDetailsActivity";
    /**
     * Static, so the value is shared by every instance in the process: onCreate resets it for each
     * order, verifyChecklistIsDone sets it to true, and mostra_dialogo_conclusao refuses type "7"
     * orders while it is false.
     */
    public static boolean habilitarConclusaoOs = false;
    String[] funcoes;
    /**
     * MPREV_ORDE values of the step checkboxes the user ticked in this session. Ticking adds a
     * value and unticking removes it; sendEtapas and sendEtapasOffline do nothing while the list
     * is empty.
     */
    private ArrayList<String> list_etapas = new ArrayList<>();

    /**
     * Required-field rules fetched by intervencao(). While the list is empty, verifica_intervencao
     * finds nothing to check and returns true.
     */
    List<Camposreq> listaCamposreq = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Rows are appended to resumeos_wrapper in call order. Rows that depend on network
        // callbacks are appended whenever their responses arrive, so on the online path they end
        // up after the synchronous rows, in no fixed order.
        super.onCreate(savedInstanceState);
        habilitarConclusaoOs = false;

        super.setContentView(R.layout.consultaos_resume);

        Log.d("NetworkChangeReceiver", "em OsDetailsAcitivity");

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Prepares a title-less dialog with the dialoghistorico layout, kept in the dialog field.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialoghistorico);

        // Everything below dereferences os, starting with the log line right after this, so any
        // caller that opens this screen must pass the order as "model".
        os = (Os) getIntent().getSerializableExtra("model");
        Log.d("teste", "ONCREATE OS do model: COD TIPO DA OS: " + this.os.TIP_OS_COD + "  Codigo do checklist: " + this.os.CHECK_COD + " Codigo // Esta concluida? " + this.os.isConclu);

        LinearLayout layout = findViewById(R.id.resumeos_wrapper);

        imageListView = findViewById(R.id.imageListVIew_OS);
        // The server images that loadImages fetches are shown two per row; the adapter is attached
        // only once a non-empty list comes back.
        imageListView.setLayoutManager(new GridLayoutManager(this, 2));

        // Each label uses the configured name from getEntityLabel and falls back to a string
        // resource when that is empty. Description and observation are added before loadInfo, so
        // they always sit at the top.
        if (os.OS_DESCRIC != null && !os.OS_DESCRIC.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("OS_DESCRIC");
            if (entityLabel.isEmpty())
                entityLabel = getResources().getString(R.string.lblTelaCarregaResumoOSDescricao);
            addInfoToView(entityLabel, os.OS_DESCRIC);
        }
        if (os.OS_OBSERVA != null && !os.OS_OBSERVA.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("OS_OBSERVA");
            if (entityLabel.isEmpty())
                entityLabel = getResources().getString(R.string.lblTelaCarregaResumoOSObservacao);
            addInfoToView(entityLabel, os.OS_OBSERVA);
        }

        // The server path needs both a connection and a non-null OS_CODIGO. Otherwise every row is
        // built synchronously from the model's codes, with no descriptions, and the image list is
        // not requested.
        if (SigmaUtils.verificaConexao(this) && os.OS_CODIGO != null) {
            loadInfo();
            loadImages();
        } else {
            loadInfoOffline();
        }

        if (os.OS_DATAEMI != null && !os.OS_DATAEMI.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("OS_DATAEMI");
            if (entityLabel.isEmpty())
                entityLabel = getResources().getString(R.string.lblTelaCarregaResumoOSDataEmissao);
            addInfoToView(entityLabel, os.OS_DATAEMI);
        }
        if (os.OS_HORAEMI != null && !os.OS_HORAEMI.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("OS_HORAEMI");
            if (entityLabel.isEmpty())
                entityLabel = getResources().getString(R.string.lblTelaCarregaResumoOSHoraEmissao);
            addInfoToView(entityLabel, os.OS_HORAEMI);
        }

        // For these two fields the fallback label is the raw field name, not a string resource.
        if (os.OS_DATAEQU != null && !os.OS_DATAEQU.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("OS_DATAEQU");
            if (entityLabel.isEmpty())
                entityLabel = "OS_DATAEQU";
            addInfoToView(entityLabel, os.OS_DATAEQU);
        }
        if (os.OS_HORAEQU != null && !os.OS_HORAEQU.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("OS_HORAEQU");
            if (entityLabel.isEmpty())
                entityLabel = "OS_HORAEQU";
            addInfoToView(entityLabel, os.OS_HORAEQU);
        }

        // Only the exact value "0" adds this checkbox. It is shown checked and disabled so it
        // reads as a fixed flag; null or any other value adds nothing.
        if (os.OS_AFETAPR != null) {
            if (os.OS_AFETAPR.equals("0")) {
                String entityLabel = SigmaApplication.getEntityLabel("OS_AFETAPR");
                if (entityLabel.isEmpty())
                    entityLabel = getResources().getString(R.string.lblTelaCarregaResumoOSAfetaProducao);

                campo_os_afetapr = new CheckBox(this);
                campo_os_afetapr.setEnabled(false);
                campo_os_afetapr.setText(entityLabel);
                campo_os_afetapr.setChecked(true);

                layout.addView(campo_os_afetapr);
            }
        }

        // Same pattern as above, triggered only by the exact value "S".
        if (os.RETRABALHO != null) {
            if (os.RETRABALHO.equals("S")) {
                String entityLabel = SigmaApplication.getEntityLabel("RETRABALHO");
                if (entityLabel.isEmpty())
                    entityLabel = getResources().getString(R.string.lblTelaCarregaResumoOSRetrabalho);

                campo_retrabalho = new CheckBox(this);
                campo_retrabalho.setEnabled(false);
                campo_retrabalho.setText(entityLabel);
                campo_retrabalho.setChecked(true);

                layout.addView(campo_retrabalho);
            }
        }

        btnAddFotos = findViewById(R.id.btn_addFotos);

        btnInicioServico = findViewById(R.id.resumeOSServico);
        // Hidden by default and shown again below only for orders that are not concluded.
        btnInicioServico.setVisibility(View.GONE);
        btnHistorico = findViewById(R.id.resumeOSHistoryButton);
        btnHistorico.setTextColor(Color.WHITE);
        btnHistorico.setBackgroundResource(R.drawable.shapebutton_salvar);
        btnLancarPecasOs = findViewById(R.id.lancarPecasOS);
        btnLancarPecasOs.setTextColor(Color.WHITE);
        btnLancarPecasOs.setBackgroundResource(R.drawable.shapebutton_foto);
        btnPecasLancadas = findViewById(R.id.resumePecas);
        btnPecasLancadas.setTextColor(Color.WHITE);
        btnPecasLancadas.setBackgroundResource(R.drawable.shapebutton_salvar);
        btnConcluirOs = findViewById(R.id.concluirOS);
        btnConcluirOs.setTextColor(Color.WHITE);
        btnConcluirOs.setBackgroundResource(R.drawable.shapebutton_foto);

        btnLancarHorasOs = findViewById(R.id.lancarHorasOS);
        // With usarCustomizacao always true, both buttons are forced visible here. The permission
        // checks further down may hide them again, so those checks must stay after this point.
        if (usarCustomizacao) {
            btnLancarPecasOs.setVisibility(View.VISIBLE);
        }
        btnLancarHorasOs.setTextColor(Color.WHITE);
        btnLancarHorasOs.setBackgroundResource(R.drawable.shapebutton_foto);
        btnTempoImprodutivo = findViewById(R.id.lancarTempoImprod);
        if (usarCustomizacao) {
            btnTempoImprodutivo.setVisibility(View.VISIBLE);
        }
        btnTempoImprodutivo.setTextColor(Color.WHITE);
        btnTempoImprodutivo.setBackgroundResource(R.drawable.shapebutton_foto);

        btnAssinaturaSolicitante = findViewById(R.id.btn_assinar_solic);
        btnCheckList = findViewById(R.id.btn_checkList);

        // Open orders can start service, and the requester signature button is hidden for them;
        // concluded orders lose the conclude button instead.
        if (!os.isConclu) { // if OS não esta concluida
            btnInicioServico.setTextColor(Color.WHITE);
            btnInicioServico.setBackgroundResource(R.drawable.shapebutton_foto);
            btnInicioServico.setVisibility(View.VISIBLE);
            btnAssinaturaSolicitante.setVisibility(View.GONE);

            btnInicioServico.setOnClickListener(view -> {
                // Starting work needs a current employee: null or empty only shows a toast.
                if (SigmaApplication.funcionarioCorrente != null && !SigmaApplication.funcionarioCorrente.isEmpty()) {
                    startWorking();
                } else {
                    Toast.makeText(OsDetailsActivity.this,
                            getString(R.string.func_not_user),
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Log.i("teste", "ocultou em os.isConclu");
            btnConcluirOs.setVisibility(View.GONE);
        }

        // Uses request code 134, so onActivityResult offers to upload the picked images to the
        // order straight away.
        btnAddFotos.setOnClickListener(view -> addImages(REQUEST_ADD_IMAGES));
        // The result comes back under REQUEST_ASSINATURA_SOLICITANTE, and onActivityResult then
        // asks whether to send it to the server.
        btnAssinaturaSolicitante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OsDetailsActivity.this, AssinaturaActivity.class);
                intent.putExtra("model", os);
                startActivityForResult(intent, REQUEST_ASSINATURA_SOLICITANTE);
            }
        });
        // The hours and idle-time screens are fire-and-forget: they get the model, and nothing is
        // read back from them.
        btnLancarHorasOs.setOnClickListener(view -> {
            Intent intent = new Intent(OsDetailsActivity.this, AberturaHorasTrabalhadasActivity.class);
            intent.putExtra("model", os);
            startActivity(intent);
        });

        btnTempoImprodutivo.setOnClickListener(view -> {
            Intent intent = new Intent(OsDetailsActivity.this, TempoImprodutivoActivity.class);
            intent.putExtra("model", os);
            startActivity(intent);
        });
        // Started with request code 0, which no branch of onActivityResult matches, so returning
        // from the parts screen changes nothing here.
        btnLancarPecasOs.setOnClickListener(view -> {
            Intent intent = new Intent(OsDetailsActivity.this, PecaActivity.class);
            intent.putExtra("model", os);
            startActivityForResult(intent, 0);
        });

        // imagensOS sets up the image loader and grid. carrega_assinatura fetches only the
        // signatures whose codes are already non-zero on the order.
        imagensOS();
        carrega_assinatura();

        btnHistorico.setOnClickListener(view -> loadHistory());
        btnPecasLancadas.setOnClickListener(view -> loadPecas());
        btnConcluirOs.setOnClickListener(view -> mostra_dialogo_conclusao());

        // From here on, each rule can only hide a button, and the rules are independent, so a
        // button stays visible only if no rule hides it. Offline, every button that needs the
        // server is hidden.
        if (!SigmaUtils.verificaConexao(this)) {
            btnHistorico.setVisibility(View.GONE);
            btnPecasLancadas.setVisibility(View.GONE);
            btnAssinaturaSolicitante.setVisibility(View.GONE);
            btnConcluirOs.setVisibility(View.GONE);
            btnAddFotos.setVisibility(View.GONE);
        }

        if (!PermissoesChecker.temPermissao(OsDetailsActivity.this, "permitirlancamentohoras")) {
            btnLancarHorasOs.setVisibility(View.GONE);
        }

        // Type "6" orders never show either parts button. The equals calls on TIP_OS_COD assume
        // the model always carries a type.
        if (!PermissoesChecker.temPermissao(OsDetailsActivity.this, "lancar_pecas") || os.TIP_OS_COD.equals("6")) {
            btnLancarPecasOs.setVisibility(View.GONE);
        }

        if (os.TIP_OS_COD.equals("6")) {
            btnPecasLancadas.setVisibility(View.GONE);
        }

        if (!PermissoesChecker.temPermissao(OsDetailsActivity.this, "concluiros")) {
            Log.i("teste", "ocultou em !PermissoesChecker.temPermissao(OsDetailsActivity.this, \"concluiros\")");
            btnConcluirOs.setVisibility(View.GONE);
        }

        // When the order affects production ("0"), concluding can require stopped-machine minutes.
        // Without os_calculo_hora_parada the conclude button is therefore hidden.
        if (os.OS_AFETAPR != null)
            if (os.OS_AFETAPR.equals("0"))
                if (!PermissoesChecker.temPermissao(OsDetailsActivity.this, "os_calculo_hora_parada")) {
                    Log.i("teste", "ocultou em os.OS_AFETAPR != null");
                    btnConcluirOs.setVisibility(View.GONE);
                }

        if (!PermissoesChecker.temPermissao(OsDetailsActivity.this, "lancarpend_tempoimprod")) {
            btnTempoImprodutivo.setVisibility(View.GONE);
        }

        // No code, or one containing "OFF-", hides conclusion, history and parts, all of which
        // send OS_CODIGO to the server.
        if (os.OS_CODIGO == null || os.OS_CODIGO.contains("OFF-")) {
            btnConcluirOs.setVisibility(View.GONE);
            btnHistorico.setVisibility(View.GONE);
            btnPecasLancadas.setVisibility(View.GONE);
        }
        // condição pra exibir campo checklist
        if (os.TIP_OS_COD.equals("7")) {
            btnCheckList.setVisibility(View.VISIBLE);
            // If either checklist code is missing or empty, the order is fetched again by code so
            // that CHECK_COD, CHECK_ID and MAQ_CODIGO can be filled before the button is used.
            if (os.CHECK_COD == null || os.CHECK_ID == null || os.CHECK_COD.isEmpty() || os.CHECK_ID.isEmpty()) {
                String uriBase = SigmaApplication.domain + "api/os";
                // Builds a filter query on the order code, e.g. domain + "api/os?w=OS_CODIGO:123".
                String uri = uriBase + "?w=OS_CODIGO:" + os.OS_CODIGO;

                Call<SigmaResponse<List<Os>>> request = RetrofitClient.connect().getOsByID(uri);
                request.enqueue(new CustomCallbackHandler<SigmaResponse<List<Os>>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Os>> response) {
                        if (response != null) {
                            Log.d("teste", "REQUISICAO COM SUCESSO!!! " + new Gson().toJson(response.data));
                            // An empty list (no open order with this code) leaves the codes missing.
                            if (response.data != null && !response.data.isEmpty()) {
                                if (response.isSuccess()) {
                                    // Copies the checklist codes and the machine from the first
                                    // returned record into the shared model.
                                    // verificarChecklistDessaOs(true) then only checks the saved
                                    // status and never opens the checklist screen.
                                    os.CHECK_COD = response.data.get(0).CHECK_COD;
                                    os.CHECK_ID = response.data.get(0).CHECK_ID;
                                    os.MAQ_CODIGO = response.data.get(0).MAQ_CODIGO;
                                    Log.d("teste", "CHECK_COD: '" + os.CHECK_COD + "' /  CHECK_ID: '" + os.CHECK_ID + "'  /  MAQ_COD: " + os.MAQ_CODIGO);
                                    verificarChecklistDessaOs(true);
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onFailure(Call<SigmaResponse<List<Os>>> call, Throwable t) {
                        // Keeps the base handler's failure handling and adds a toast.
                        super.onFailure(call, t);
                        Toast.makeText(OsDetailsActivity.this, "Falha ao carregar alguns dados OS...", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void onRequestDone() {
                        Log.i("teste", "request completa, mas erro no servidor: ");
                    }
                });
            }
        }

        // A machine is required first, then both checklist codes. Only null is tested, so empty
        // strings pass through to the server requests.
        btnCheckList.setOnClickListener(view -> {
            if (os.MAQ_CODIGO == null) {
                new AlertDialog.Builder(this).setTitle("Sem máquina...")
                        .setMessage("Não há nenhuma máquina vinculada para essa OS..")
                        .setPositiveButton("Ok", null)
                        .show();
            } else {
                if (os.CHECK_COD == null || os.CHECK_ID == null || os.MAQ_CODIGO == null) {
                    new AlertDialog.Builder(this).setTitle("Sem dados...")
                            .setMessage("Não há nenhum Checklist atrelado à esta OS. É necessário criar uma Checklist para esta OS.")
                            .setPositiveButton("Ok", null)
                            .show();
                } else {
                    // false means "user asked to open it": the screen opens unless the status
                    // check has just disabled the button.
                    verificarChecklistDessaOs(false);
                }
            }
        });
    }

    /**
     * @param isFirstStep => Basicamente faz a verificação inicial para liberar o acesso a concluir OS.
     */
    private void verificarChecklistDessaOs(boolean isFirstStep) { // realiza 2 processos intermediários e o acesso propriamente a checklist
        // Must run first because it can disable btnCheckList. Example: the saved checklist is
        // complete, so the button is disabled and the click stops here without opening the
        // checklist again.
        verifyChecklistIsDone();
        if (!isFirstStep && btnCheckList.isEnabled()) {
            goToItensCLActivity(); // de fato ele acessará a tela de preenchimento
        }
    }

    /**
     * Realiza 1º processo intermediário.
     * Verifica se a checklist está em conformidade e impede o usuário de prosseguir
     * para a edição dos itens, caso de conformidade.
     */
    private void verifyChecklistIsDone() {
        Log.i("teste", "OS checkcod: " + os.CHECK_COD + " //  OS checkid: " + os.CHECK_ID + " // dominio usado: " + SigmaApplication.domain);

        // The same key ItensCLActivity writes and DetalhesCheckListActivity reads: CHECK_COD, a
        // hyphen and the asset code, spaces as "_". For example "12" and "M01 A" give "12-M01_A".
        String sharedReferenceIdentifier = (os.CHECK_COD + "-" + os.MAQ_CODIGO).replaceAll(" ", "_");

        String preferences = SigmaApplication.prefs.load(sharedReferenceIdentifier);
        Log.i("teste", "SharedPreferences is null?: " + preferences);
        Log.i("teste", "SharedPreferences KEY: " + sharedReferenceIdentifier);
        Gson gson = new Gson();
        // Gson turns the saved JSON array into items and yields null when nothing was saved under
        // that key.
        ChecklistDetail.Item[] itens = gson.fromJson(preferences, ChecklistDetail.Item[].class);
        // The completion status is stored under the same key plus "_STATUS", e.g. "12-M01_A_STATUS".
        sharedReferenceIdentifier += "_STATUS";
        Log.i("teste", "SharedPreferences STATUS KEY: " + sharedReferenceIdentifier);

        String status = SigmaApplication.prefs.load(sharedReferenceIdentifier);
        Log.i("teste", "SharedPreferences STATUS KEY is null? " + status);

        // Leaves everything unchanged unless items exist and the stored status equals
        // ATIVO_STATUS_COMPLETED.
        if (itens == null || !status.equals(ChecklistDetail.ATIVO_STATUS_COMPLETED)) {
            return;
        }
        // A single item still at ITEM_STATUS_UNKNOWN keeps conclusion blocked. Example: statuses
        // [known, UNKNOWN] stop the loop at the second item with the flag false.
        boolean isInspecionado = true;
        for (ChecklistDetail.Item item : itens) {
            if (item.status == ChecklistDetail.ITEM_STATUS_UNKNOWN) {
                isInspecionado = false;
                break;
            }
        }
        if (isInspecionado) {
            // Unlocks conclusion for type "7" orders and greys out the checklist button, which
            // also stops verificarChecklistDessaOs from opening the checklist again.
            OsDetailsActivity.habilitarConclusaoOs = true;
            btnCheckList.setEnabled(false);
            btnCheckList.setBackgroundColor(Color.parseColor("#8386AC"));
            btnCheckList.setTextColor(Color.BLACK);
            Toast.makeText(this, "A checklist já está em conformidade! É possível concluir a OS!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Realiza o 2º processo indireto de acesso a tela de preenchimento de checklist, serve de arcabouço para concluir.
     */
    private void goToItensCLActivity() {
        // First of three chained requests (header, details, items). Each next request starts only
        // from the previous onSuccess, so the checklist screen opens only when all three succeed.
        String checkCod = os.CHECK_COD;
        String checkId = os.CHECK_ID;

        Call<SigmaResponse<Checklist>> checklist = RetrofitClient.connect().getChecklistByCodId(checkCod, checkId);
        checklist.enqueue(new CustomCallbackHandler<SigmaResponse<Checklist>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<Checklist> response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        Checklist model = response.data;
                        // The header model is passed along so it can go into the final intent as
                        // "model".
                        getThisOsCheckListDetails(model);
                    } else {
                        RetrofitClient.showServerError(context,
                                "Resposta do servidor: " + response.getErrorDescription());
                    }
                } else {
                    RetrofitClient.showServerError(context,
                            "Servidor não respondeu a solicitação.");
                }

                return null;
            }

            @Override
            protected void onRequestDone() {
                // Shown when the request finishes, whatever the outcome.
                Toast.makeText(OsDetailsActivity.this, "Tentando obter acesso a checklist, aguarde.... ", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Realiza o 3° processo indireto para poder realizar o checklist.
     */
    private void getThisOsCheckListDetails(Checklist checklistModel) {
        // Details are fetched by CHECK_COD alone. A response that is not a success shows nothing,
        // while a null response shows a server error.
        Call<SigmaResponse<ChecklistDetail>> checklistDetailCall = RetrofitClient.connect().getChecklistDetails(os.CHECK_COD);
        checklistDetailCall.enqueue(new CustomCallbackHandler<SigmaResponse<ChecklistDetail>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<ChecklistDetail> response) {
                if (response != null) {
                    if (response.isSuccess()) {
                        ChecklistDetail checklistDetail = response.data; // aqui tenho uma referência local para checklistDetail.
                        getCheckListItens(checklistModel, checklistDetail);
                    }
                } else {
                    RetrofitClient.showServerError(context, "Servidor não respondeu a solicitação de check");
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
            }
        });
    }

    private void getCheckListItens(Checklist checkList, ChecklistDetail checkDetail) {
        // Replaces the detail's items with the fetched list, then opens ItensCLActivity for each
        // ativo whose CODIGO_TIPO equals the full MAQ_CODIGO (the split with limit 1 leaves it
        // whole). Every match starts its own activity.
        Call<SigmaResponse<List<ChecklistDetail.Item>>> checkListItens = RetrofitClient.connect().getCheckListItems(os.CHECK_COD);
        checkListItens.enqueue(new CustomCallbackHandler<SigmaResponse<List<ChecklistDetail.Item>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<ChecklistDetail.Item>> response) {
                if (response != null)
                    if (response.data != null) {
                        checkDetail.itens = new ArrayList<>(response.data);

                        for (ChecklistDetail.Ativo ativo : checkDetail.ativos) { // se eu estiver em erro, provavelmente esteja pq checkDetail.ativos retornou null
                            if (ativo.CODIGO_TIPO.equals(os.MAQ_CODIGO.split(" ", 1)[0])) {
                                Intent newIntent = new Intent(OsDetailsActivity.this, ItensCLActivity.class);
                                newIntent.putExtra("ativo", ativo);
                                newIntent.putExtra("model", checkList);
                                // Passes only the items that apply to this ativo, filtered by
                                // getOsChecklistAplicaveis.
                                newIntent.putExtra("itens", getOsChecklistAplicaveis(ativo, checkDetail));
                                OsDetailsActivity.super.startActivity(newIntent);
                            }
                        }
                    }
                return null;
            }

            @Override
            protected void onRequestDone() {
            }
        });
    }

    private ArrayList<ChecklistDetail.Item> getOsChecklistAplicaveis(
            ChecklistDetail.Ativo ativo,
            ChecklistDetail checklistDetail) {
        // Works on a copy, so removing entries changes neither checklistDetail.itens nor the list
        // being looped over. Example: items A, B, C with nao_aplica containing B return A, C.
        ArrayList<ChecklistDetail.Item> apps = new ArrayList<>(checklistDetail.itens);

        // A null or empty exclusion list returns every item.
        if ((null == ativo.nao_aplica || ativo.nao_aplica.size() == 0))
            return apps;

        for (ChecklistDetail.Item item : checklistDetail.itens) {
            if (ativo.nao_aplica.contains(item.ITEM_CODIG)) {
                apps.remove(item);
            }
        }
        return apps;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("NetworkChangeReceiver", "pausou a atividade 'OsDetailsActivity'");
    }

    @Override
    protected void onResume() {
        // Re-runs the status check whenever the screen comes back, for example from
        // ItensCLActivity, so the conclude gate and the checklist button reflect progress saved
        // meanwhile. All three codes must be present because the check builds its key from them.
        super.onResume();
        Log.d("NetworkChangeReceiver", "voltou para 'OsDetailsActivity'");

        if (os.CHECK_COD != null && os.CHECK_ID != null && os.MAQ_CODIGO != null) {
            verifyChecklistIsDone();
        }
    }

    private void addImages(int code) {
        // The picker starts with empty image and label lists. The request code passed in decides
        // whether the result is uploaded now (134) or kept for conclusion (135).
        Intent intent = new Intent(this, CarregarImagemActivity.class);
        ArrayList<String> imgs = new ArrayList<>();
        intent.putExtra(CarregarImagemActivity.IMAGES, imgs);
        intent.putStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS, new ArrayList<String>());
        startActivityForResult(intent, code);
    }

    @SuppressLint("InflateParams")
    private void addInfoToView(String key, String value) {
        // Inflates one key/value row, appends ":" to the key and adds the row to the end of
        // resumeos_wrapper, so the order of calls is the order on screen.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.consultass_resume_general_item, null);
        TextView keyTextView = v.findViewById(R.id.key);
        keyTextView.setText(key + ":");
        TextView valueTextView = v.findViewById(R.id.value);
        valueTextView.setText(value);
        LinearLayout layout = findViewById(R.id.resumeos_wrapper);
        layout.addView(v);
    }

    void loadInfo() {
        // The order code row is added synchronously, so it precedes every network-filled row.
        if (os.OS_CODIGO != null && !os.OS_CODIGO.isEmpty()) {
            String txtCampoOS = getResources().getString(R.string.txtTelaCarregaResumoCampoSSCod);
            addInfoToView(txtCampoOS, os.OS_CODIGO);
        }

        if (os.DEP_CODIGO != null && !os.DEP_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("DEP_CODIGO");
            // Each lookup below follows one pattern: take the configured label or a fixed
            // fallback, query by code, and add "code - description" only for returned records
            // whose code equals the order's code. When the returned list is empty, the row says
            // "Sem descrição".
            if (entityLabel.isEmpty())
                entityLabel = "DepartamentoActivity";
            final String finalEntity = entityLabel;

            Call<Hierarquia> departamento = RetrofitClient.connect().getHierarquia("DEP_CODIGO", os.DEP_CODIGO);
            departamento.enqueue(new CustomCallbackHandler<Hierarquia>(this) {
                @Override
                protected String onSuccess(Hierarquia response) {

                    // Hierarchy lookups show the field from the response as is, with no
                    // description appended.
                    addInfoToView(finalEntity, response.DEP_CODIGO);

                    return null;
                }

                @Override
                protected void onRequestDone() {
                }
            });
        }

        if (os.SET_CODIGO != null && !os.SET_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("SET_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "SetoraActivity";
            final String finalEntity = entityLabel;

            // Requests the first page of at most 10 sectors matching the code. Example: SET_CODIGO
            // "05" returning "05" and "050" adds only "05 - <description>"; two exact matches
            // would add two rows.
            Call<SigmaResponse<List<Setor>>> setor = RetrofitClient.connect().getSetores("SET_CODIGO,SET_DESCRI", os.SET_CODIGO, "", "ASC", 10, 1);
            setor.enqueue(new CustomCallbackHandler<SigmaResponse<List<Setor>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Setor>> response) {
                    // This branch and the area lookup test response.data, while the other lookups
                    // test the response itself.
                    if (response.data != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.SET_CODIGO.equals(response.data.get(i).SET_CODIGO)) {
                                    addInfoToView(finalEntity, os.SET_CODIGO + " - " + response.data.get(i).SET_DESCRI);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.SET_CODIGO + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {
                }
            });
        }

        if (os.PROC_CODIG != null && !os.PROC_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("PROC_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "ProcActivity";
            final String finalEntity = entityLabel;

            Call<SigmaResponse<List<Processo>>> processoCall = RetrofitClient.connect().getProcessos("PROC_CODIG,PROC_DESCR", os.PROC_CODIG, "", "ASC", 10, 1);
            processoCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Processo>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Processo>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.PROC_CODIG.equals(response.data.get(i).PROC_CODIG)) {
                                    addInfoToView(finalEntity, os.PROC_CODIG + " - " + response.data.get(i).PROC_DESCR);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.PROC_CODIG + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.CEL_CODIGO != null && !os.CEL_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("CEL_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "CelActivity";
            final String finalEntity = entityLabel;

            Call<SigmaResponse<List<Celula>>> celCall = RetrofitClient.connect().getCelulas("CEL_CODIGO,CEL_DESCRICAO", os.CEL_CODIGO, "", "ASC", 10, 1);
            celCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Celula>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Celula>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.CEL_CODIGO.equals(response.data.get(i).CEL_CODIGO)) {
                                    addInfoToView(finalEntity, os.CEL_CODIGO + " - " + response.data.get(i).CEL_DESCRICAO);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.CEL_CODIGO + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.CC_CODIGO != null && !os.CC_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("CC_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "CCActivity";
            final String finalEntity = entityLabel;

            Call<SigmaResponse<List<CentroDeCusto>>> ccCall = RetrofitClient.connect().getCentrosDeCusto("CC_CODIGO,CC_DESCRIC", os.CC_CODIGO, "", "ASC", 10, 1);
            ccCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<CentroDeCusto>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<CentroDeCusto>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.CC_CODIGO.equals(response.data.get(i).CC_CODIGO)) {
                                    addInfoToView(finalEntity, os.CC_CODIGO + " - " + response.data.get(i).CC_DESCRIC);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.CC_CODIGO + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.MAQ_CODIGO != null && !os.MAQ_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("MAQ_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "MaquinaActivity";
            final String finalEntity = entityLabel;

            Call<Hierarquia> maquina = RetrofitClient.connect().getHierarquia("MAQ_CODIGO", os.MAQ_CODIGO);
            maquina.enqueue(new CustomCallbackHandler<Hierarquia>(this) {
                @Override
                protected String onSuccess(Hierarquia response) {

                    addInfoToView(finalEntity, response.MAQ_CODIGO);

                    return null;
                }

                @Override
                protected void onRequestDone() {
                }
            });
        }

        if (os.TAG_CODIGO != null && !os.TAG_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("TAG_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "TagActivity";
            final String finalEntity = entityLabel;

            // The search term is the first whitespace-separated token, e.g. "  T10 Bomba" searches
            // "T10". A row is still added only when the full stored TAG_CODIGO equals a returned
            // TAG_CODIGO.
            Call<SigmaResponse<List<Tag>>> tagCall = RetrofitClient.connect().getTags("TAG_CODIGO,TAG_DESCRI,MAQ_CODIGO,CEL_CODIGO,PROC_CODIG,SET_CODIGO,DEP_CODIGO", os.TAG_CODIGO.trim().split("\\s+")[0], "", "ASC", 10, 1);
            tagCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Tag>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Tag>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.TAG_CODIGO.equals(response.data.get(i).TAG_CODIGO)) {
                                    addInfoToView(finalEntity, os.TAG_CODIGO + " - " + response.data.get(i).TAG_DESCRI);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.TAG_CODIGO + " - " + "Sem descrição");
                        }
                    }

                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.EQUI_CODIG != null && !os.EQUI_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("EQUI_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "EquipamentoActivity";
            final String finalEntity = entityLabel;

            Call<SigmaResponse<List<Equipamento>>> equipamentoCall = RetrofitClient.connect().getEquipamentos("EQUI_CODIG,EQUI_DESCR", os.EQUI_CODIG, "", "ASC", 10, 1);
            equipamentoCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Equipamento>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Equipamento>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.EQUI_CODIG.equals(response.data.get(i).EQUI_CODIG)) {
                                    addInfoToView(finalEntity, os.EQUI_CODIG + " - " + response.data.get(i).EQUI_DESCR);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.EQUI_CODIG + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.SINT_CODIG != null && !os.SINT_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("SINT_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "SintomaActivity";
            final String finalEntity = entityLabel;

            Call<SigmaResponse<List<Sintoma>>> sintomaCall = RetrofitClient.connect().getSintomas("SINT_CODIG,SINT_DESCR", os.SINT_CODIG, "", "ASC", 10, 1);
            sintomaCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Sintoma>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Sintoma>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.SINT_CODIG.equals(response.data.get(i).SINT_CODIG)) {
                                    addInfoToView(finalEntity, os.SINT_CODIG + " - " + response.data.get(i).SINT_DESCR);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.SINT_CODIG + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.FUNCI_CODI != null && !os.FUNCI_CODI.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("FUNCI_CODI");
            if (entityLabel.isEmpty())
                entityLabel = "FuncionarioActivity";
            final String finalEntity = entityLabel;

            // Employees are filtered to INATIVO:N, with a page size of 50 instead of 10.
            Call<SigmaResponse<List<Funcionario>>> funcionarios = RetrofitClient.connect().getFuncionarios("FUNCI_CODI,FUNCI_NOME", os.FUNCI_CODI, "INATIVO:N", "ASC", 50, 1);
            funcionarios.enqueue(new CustomCallbackHandler<SigmaResponse<List<Funcionario>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Funcionario>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.FUNCI_CODI.equals(response.data.get(i).FUNCI_CODI)) {
                                    addInfoToView(finalEntity, os.FUNCI_CODI + " - " + response.data.get(i).FUNCI_NOME);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.FUNCI_CODI + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        // The requester is plain text, so its row is added synchronously without a lookup.
        if (os.OS_SOLICIT != null && !os.OS_SOLICIT.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("OS_SOLICIT");
            if (entityLabel.isEmpty())
                entityLabel = "Solicitante";
            final String finalEntity = entityLabel;
            addInfoToView(finalEntity, os.OS_SOLICIT);
        }

        if (os.TIP_OS_COD != null && !os.TIP_OS_COD.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("TIP_OS_COD");
            if (entityLabel.isEmpty())
                entityLabel = "TipoOSActivity";
            final String finalEntity = entityLabel;

            Call<Hierarquia> tipo_os = RetrofitClient.connect().getHierarquia("TIP_OS_COD", os.TIP_OS_COD);
            tipo_os.enqueue(new CustomCallbackHandler<Hierarquia>(this) {
                @Override
                protected String onSuccess(Hierarquia response) {

                    addInfoToView(finalEntity, response.TIP_OS_COD);

                    return null;
                }

                @Override
                protected void onRequestDone() {
                }
            });
        }

        if (os.AREA_CODIG != null && !os.AREA_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("AREA_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "AreaExecutante";
            final String finalEntity = entityLabel;

            Call<SigmaResponse<List<AreaExecucao>>> areaCall = RetrofitClient.connect().getAreasExecucao("AREA_CODIG,AREA_DESCR", os.AREA_CODIG, "", "ASC", 10, 1);
            areaCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<AreaExecucao>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<AreaExecucao>> response) {
                    if (response.data != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.AREA_CODIG.equals(response.data.get(i).AREA_CODIG)) {
                                    addInfoToView(finalEntity, os.AREA_CODIG + " - " + response.data.get(i).AREA_DESCR);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.AREA_CODIG + " - " + "Sem descrição");
                        }
                    }
                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.PRIORIDADE != null && !os.PRIORIDADE.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("PRI_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "PrioridadeExecutante";
            final String finalEntity = entityLabel;

            Call<SigmaResponse<List<Prioridade>>> prioridadeCall = RetrofitClient.connect().getPrioridades("PRI_CODIGO,PRI_DESCRI", os.PRIORIDADE, "", "ASC", 10, 1);
            prioridadeCall.enqueue(new CustomCallbackHandler<SigmaResponse<List<Prioridade>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Prioridade>> response) {
                    if (response != null) {
                        if (response.data.size() > 0) {
                            for (int i = 0; i < response.data.size(); i++) {
                                if (os.PRIORIDADE.equals(response.data.get(i).PRI_CODIGO)) {
                                    addInfoToView(finalEntity, os.PRIORIDADE + " - " + response.data.get(i).PRI_DESCRI);
                                }
                            }
                        } else {
                            addInfoToView(finalEntity, os.PRIORIDADE + " - " + "Sem descrição");
                        }
                    }


                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        //etapas

        if (PermissoesChecker.temPermissao(OsDetailsActivity.this, "etapas_preventivas")) {


            // Preventive steps load only with the etapas_preventivas permission. The response
            // carries them in steps, not in data.
            Call<SigmaResponse<List<Etapa>>> callEtapa = RetrofitClient.connect().getEtapas(os.OS_CODIGO);
            callEtapa.enqueue(new CustomCallbackHandler<SigmaResponse<List<Etapa>>>(OsDetailsActivity.this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Etapa>> response) {
                    if (response.steps != null && response.steps.size() > 0) {
                        // The title is set only when at least one step exists, so an order without
                        // steps shows no heading.
                        TextView titleEtapa = findViewById(R.id.EtapaTitle);
                        titleEtapa.setText("Etapas");
                        for (Etapa etapa : response.steps) {
                            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                            View v = inflater.inflate(R.layout.etapa_general_item, null);
                            LinearLayout ln = findViewById(R.id.etapas_wrapper);
                            CheckBox checkBox = v.findViewById(R.id.checkBox);
                            checkBox.setText(etapa.MPREV_DESC);
                            // Steps already marked "S" (case-insensitive) are shown checked and
                            // locked. setChecked runs before the listener is attached, so those
                            // steps never enter list_etapas.
                            if (etapa.STATUS.equalsIgnoreCase("S")) {
                                checkBox.setChecked(true);
                                checkBox.setFocusable(false);
                                checkBox.setClickable(false);
                            } else
                                checkBox.setChecked(false);


                            checkBox.setOnCheckedChangeListener((compoundButton, b) -> {


                                if (b) {
                                    list_etapas.add((etapa.MPREV_ORDE));
                                    System.out.println(list_etapas);
                                } else {
                                    list_etapas.remove((etapa.MPREV_ORDE));
                                    System.out.println(list_etapas);
                                }


                            });
                            ln.addView(v);
                        }
                        // The send button is appended after all step rows. It posts only the
                        // ticked steps, through sendEtapas.
                        Button button = new Button(getApplicationContext());
                        Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.certo);
                        img.setBounds(0, 0, 30, 30);

                        button.setTextColor(Color.WHITE);
                        button.setBackgroundResource(R.drawable.shapebutton_foto);
                        button.setCompoundDrawables(img, null, null, null);
                        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        button.setText(getString(R.string.send_etapa));
                        button.setVisibility(View.VISIBLE);
                        button.setGravity(Gravity.CENTER);
                        ((LinearLayout) findViewById(R.id.etapas_wrapper)).addView(button);
                        button.setOnClickListener(view -> sendEtapas());
                    }

                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }
    }

    private void loadImages() {
        // The adapter is replaced only for a successful, non-empty list, so an empty answer keeps
        // whatever was shown before. The method is called again after an upload to refresh the
        // grid.
        if (os.OS_CODIGO != null) {
            Call<SigmaResponse<List<Image>>> imagesRequest = RetrofitClient.connect().getImagesOs(os.OS_CODIGO);
            imagesRequest.enqueue(new CustomCallbackHandler<SigmaResponse<List<Image>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<Image>> response) {
                    if (response != null && response.isSuccess() && response.data.size() > 0) {
                        imageListView.setAdapter(new ImageAdapter(response.data, OsDetailsActivity.this));
                    }
                    return null;
                }

                @Override
                protected void onRequestDone() {
                    Log.i("teste", "loadImages RequestDone");
                }
            });
        }
    }

    void loadInfoOffline() {
        // Offline counterpart of loadInfo: each row shows the raw code under the same labels, with
        // no lookup and no description, and all rows are added synchronously in this order.
        if (os.OS_CODIGO != null && !os.OS_CODIGO.isEmpty()) {
            String txtCampoOS = getResources().getString(R.string.txtTelaCarregaResumoCampoSSCod);
            addInfoToView(txtCampoOS, os.OS_CODIGO);
        }
        if (os.DEP_CODIGO != null && !os.DEP_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("DEP_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "DepartamentoActivity";
            addInfoToView(entityLabel, os.DEP_CODIGO);
        }
        if (os.SET_CODIGO != null && !os.SET_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("SET_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "SetoraActivity";
            addInfoToView(entityLabel, os.SET_CODIGO);
        }
        if (os.PROC_CODIG != null && !os.PROC_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("PROC_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "ProcActivity";
            addInfoToView(entityLabel, os.PROC_CODIG);
        }
        if (os.CEL_CODIGO != null && !os.CEL_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("CEL_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "CelActivity";
            addInfoToView(entityLabel, os.CEL_CODIGO);
        }

        if (os.CC_CODIGO != null && !os.CC_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("CC_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "CCActivity";
            addInfoToView(entityLabel, os.CC_CODIGO);
        }

        if (os.MAQ_CODIGO != null && !os.MAQ_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("MAQ_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "MaquinaActivity";
            addInfoToView(entityLabel, os.MAQ_CODIGO);
        }
        if (os.TAG_CODIGO != null && !os.TAG_CODIGO.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("TAG_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "TagActivity";
            addInfoToView(entityLabel, os.TAG_CODIGO);
        }
        if (os.EQUI_CODIG != null && !os.EQUI_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("EQUI_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "EquipamentoActivity";
            addInfoToView(entityLabel, os.EQUI_CODIG);
        }
        if (os.SINT_CODIG != null && !os.SINT_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("SINT_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "SintomaActivity";
            addInfoToView(entityLabel, os.SINT_CODIG);
        }

        if (os.FUNCI_CODI != null && !os.FUNCI_CODI.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("FUNCI_CODI");
            if (entityLabel.isEmpty())
                entityLabel = "FuncionarioActivity";
            addInfoToView(entityLabel, os.FUNCI_CODI);
        }

        if (os.TIP_OS_COD != null && !os.TIP_OS_COD.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("TIP_OS_COD");
            if (entityLabel.isEmpty())
                entityLabel = "TipoOSActivity";
            addInfoToView(entityLabel, os.TIP_OS_COD);
        }

        if (os.AREA_CODIG != null && !os.AREA_CODIG.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("AREA_CODIG");
            if (entityLabel.isEmpty())
                entityLabel = "AreaExecutante";
            addInfoToView(entityLabel, os.AREA_CODIG);
        }

        if (os.PRIORIDADE != null && !os.PRIORIDADE.isEmpty()) {
            String entityLabel = SigmaApplication.getEntityLabel("PRI_CODIGO");
            if (entityLabel.isEmpty())
                entityLabel = "PrioridadeExecutante";
            addInfoToView(entityLabel, os.PRIORIDADE);
        }
        if (PermissoesChecker.temPermissao(OsDetailsActivity.this, "etapas_preventivas")) {
            // Steps come from locally saved preferences and are kept only when their OS_CODIGO
            // matches this order. The showTitle flag makes sure the heading is set once, on the
            // first match.
            ArrayList<Etapa> steps = SigmaApplication.prefs.getEtapas();
            boolean showTitle = false;
            if (steps.size() > 0) {
                for (Etapa etapa : steps) {
                    if (etapa.OS_CODIGO.equals(os.OS_CODIGO)) {
                        if (!showTitle) {
                            TextView titleEtapa = findViewById(R.id.EtapaTitle);
                            titleEtapa.setText("Etapas");
                            showTitle = true;
                        }
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                        View v = inflater.inflate(R.layout.etapa_general_item, null);
                        LinearLayout ln = findViewById(R.id.etapas_wrapper);
                        CheckBox checkBox = v.findViewById(R.id.checkBox);
                        checkBox.setText(etapa.MPREV_DESC);

                        if (etapa.STATUS.equalsIgnoreCase("S")) {
                            checkBox.setChecked(true);
                            checkBox.setFocusable(false);
                            checkBox.setClickable(false);
                        } else
                            checkBox.setChecked(false);


                        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {


                            if (b) {
                                list_etapas.add((etapa.MPREV_ORDE));
                                System.out.println(list_etapas);
                            } else {
                                list_etapas.remove((etapa.MPREV_ORDE));
                                System.out.println(list_etapas);
                            }


                        });

                        ln.addView(v);
                    }
                }
                // The send button appears only if at least one step matched, and it saves the
                // ticks locally through sendEtapasOffline.
                if (showTitle) {
                    Button button = new Button(getApplicationContext());
                    Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.certo);

                    button.setTextColor(Color.WHITE);
                    button.setBackgroundResource(R.drawable.shapebutton_foto);
                    button.setCompoundDrawables(img, null, null, null);
                    button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    button.setText(getString(R.string.send_etapa));
                    button.setVisibility(View.VISIBLE);
                    button.setGravity(Gravity.CENTER);

                    ((LinearLayout) findViewById(R.id.etapas_wrapper)).addView(button);
                    button.setOnClickListener(view -> sendEtapasOffline());
                }
            }
        }

    }

    public void startWorking() {
        // Only one work session may run at a time: an existing offline session blocks starting
        // another and names its order.
        WorkOffline wo = SigmaApplication.getCurrentOfflineWork();
        if (wo != null) {
            SigmaUtils.MensagemAlertaErro(this, "Erro!", "Você já iniciou serviço na OS " + wo.osId);
            return;
        }

        // Offline, the session is recorded locally with no server call. The screen closes with
        // RESULT_OK right away so the caller can react.
        if (!SigmaUtils.verificaConexao(this)) {
            SigmaApplication.startOfflineWork(os.OS_CODIGO);
            Toast.makeText(OsDetailsActivity.this, "Iniciando serviço offline na OS " + os.OS_CODIGO, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }

        final ProgressDialog pg = ProgressDialog.show(this, "",
                getResources().getString(R.string.pgrTelaCarregaResumoOSIniciaServico) + " " + os.OS_CODIGO);
        // Formats the start time at click time, e.g. "14:05", and sends it with the order code.
        horaInicial = df.format(new Date());

        RetrofitClient.connect().startWorking(os.OS_CODIGO, horaInicial).enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<Object> response) {
                String mensagem;
                // A success closes the screen with RESULT_OK. Any other answer shows the message
                // that a concluded order cannot be started.
                if (response != null && response.isSuccess()) {
                    mensagem = OsDetailsActivity.this.getResources().getString(R.string.tstTelaCarregaResumoOSLancamentoHoras) + " " + horaInicial;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mensagem = OsDetailsActivity.this.getResources().getString(R.string.alertaOsConcluidaNaoPodeSerIniciada);
                }
                Toast.makeText(OsDetailsActivity.this, mensagem, Toast.LENGTH_LONG).show();
                return mensagem;
            }

            @Override
            protected void onRequestDone() {
                // Dismisses the progress dialog whether the request succeeded or failed.
                pg.dismiss();
            }
        });
    }

    private void imagensOS() {
        // Placeholder images cover the empty, failed and loading states, and results are cached in
        // memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty)
                .showImageOnFail(R.drawable.fail).showImageOnLoading(R.drawable.loading).cacheInMemory(true)
                .cacheOnDisk(true).build();
        // 50 * 1024 * 1024 = 52,428,800 bytes for each cache, loaded by 5 threads.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions).memoryCacheSize(50 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024)
                .threadPoolSize(5).build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(configuration);
        ExpandableHeightGridView gridView = findViewById(R.id.consultaOSImagesGrid);
        // The grid's adapter is given an empty path list. A tap opens ZoomImageActivity with only
        // the tapped position.
        ArrayList<String> serverPaths = new ArrayList<>();

        gridView.setAdapter(new AdapterGridView(this, serverPaths, imageLoader));
        gridView.setExpanded(true);
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            Log.d(TAG, "load image\nposition: " + position + "\ncod: " + id);
            Intent zoomIntent = new Intent(this, ZoomImageActivity.class);
            zoomIntent.putExtra("pos", position);
            startActivity(zoomIntent);
        });
    }

    public void loadHistory() {
        // History needs the server, so offline it only shows an alert.
        if (!SigmaUtils.verificaConexao(this)) {
            SigmaUtils.MensagemAlerta(this, "SIGMA Android", getResources().getString(R.string.verhistoricoonline));
            return;
        }

        progressDialog = ProgressDialog.show(this, "",
                getResources().getString(R.string.pgrTelaCarregaResumoOSCarregandoHistorico) + " " + os.OS_CODIGO);

        // The concluded state is sent as "1" or "0".
        String isConclu = "0";
        if (os.isConclu) {
            isConclu = "1";
        }
        RetrofitClient.connect().getOsHistory(isConclu, os.OS_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse<String>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<String> response) {
                if (response != null) {
                    // A null data field becomes a single space. "<br>" tags become line breaks for
                    // the plain-text dialog.
                    String mensagem = response.data != null ? response.data : " ";
                    new AlertDialog.Builder(OsDetailsActivity.this)
                            .setTitle(getString(R.string.historico_os))
                            .setMessage(mensagem.replaceAll("<br>", "\n"))
                            .setCancelable(true)
                            .create().show();
                } else {
                    RetrofitClient.showCommunicationErrorMessage(OsDetailsActivity.this);
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                // progressDialog is a field shared with loadPecas and concluirOS. Each of them
                // replaces it before showing a new one.
                progressDialog.dismiss();
            }
        });
    }

    public void loadPecas() {
        if (!SigmaUtils.verificaConexao(this)) {
            SigmaUtils.MensagemAlerta(this, "SIGMA Android", getResources().getString(R.string.verhistoricoonline));
            return;
        }

        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.pgrTelaCarregarImagemChamaCamera));

        RetrofitClient.connect().getOsPecas(os.OS_CODIGO).enqueue(new CustomCallbackHandler<SigmaResponse<List<Peca>>>(this) {

            @Override
            protected String onSuccess(SigmaResponse<List<Peca>> response) {
                if (response != null) {
                    // Builds one block per part. ".0000" is cut from the quantity, e.g. "3.0000"
                    // shows as "3" while "2.5000" stays unchanged. An empty list or a null
                    // response only shows a toast.
                    if (response.data.size() > 0) {
                        String m = "";
                        for (Peca peca : response.data) {
                            m += getResources().getString(R.string.alertaCodigo) + ": " + peca.PC_CODIGO + "\n"
                                    + getResources().getString(R.string.alertaDescricao) + ": " + peca.PC_DESCRIC + "\n"
                                    + getResources().getString(R.string.alertaQts) + ": " + peca.QTS.replace(".0000", "") + "\n\n";
                        }
                        new AlertDialog.Builder(OsDetailsActivity.this)
                                .setTitle("Peças lançadas").setMessage(m)
                                .setCancelable(true)
                                .create().show();
                    } else {
                        Toast.makeText(OsDetailsActivity.this, "Não há peças lançadas", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(OsDetailsActivity.this, "Não há peças lançadas", Toast.LENGTH_LONG).show();

                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                progressDialog.dismiss();
            }
        });
    }

    //dialog concluir os
    @SuppressLint("ClickableViewAccessibility")
    public void mostra_dialogo_conclusao() {

        // Type "7" orders need habilitarConclusaoOs, which only verifyChecklistIsDone sets after
        // every checklist item has a known status.
        if (os.TIP_OS_COD.equals("7")) {
            if (!habilitarConclusaoOs) {
                Toast.makeText(OsDetailsActivity.this, "Checklist não está em conformidade! Proibido concluir a OS!", Toast.LENGTH_LONG).show();
                return;
            }
        }

        Log.i("teste", "mostra_dialogo_conclusao");

        View dialogView = getLayoutInflater().inflate(R.layout.descricao_finalizacao_servico_os, null);

        // setCancelable(false) means the dialog closes only through the close button or when the
        // activity finishes.
        AlertDialog alerta = new AlertDialog.Builder(OsDetailsActivity.this)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle("Concluir OS?")
                .show();

        Button btnadicionarfotos = dialogView.findViewById(R.id.btn_foto);
        EditText inputText = dialogView.findViewById(R.id.inputText);
        CheckBox checkConcluirOS = dialogView.findViewById(R.id.checkConcluirOS);
        Button lancarHorasParadas = dialogView.findViewById(R.id.lancarHorasParadas);
        Button btn_assinar_exec = dialogView.findViewById(R.id.btn_assinar_exec);
        Button lancarPeca = dialogView.findViewById(R.id.lancarPeca);
        EditText txtPendencia = dialogView.findViewById(R.id.txtPendencia);
        Button lancarPendencia = dialogView.findViewById(R.id.lancarPendencia);
        ImageButton btnClearPendencia = dialogView.findViewById(R.id.btnClearPendencia);
        Button btnconfirmar = dialogView.findViewById(R.id.btnConfirmar);
        Button btnfechar = dialogView.findViewById(R.id.btnFechar);
        Button intervencao = dialogView.findViewById(R.id.btn_intervencao);

        if (usarCustomizacao) {
            inputText.setVisibility(View.GONE);
            checkConcluirOS.setVisibility(View.GONE);
            lancarPeca.setVisibility(View.GONE);
            txtPendencia.setVisibility(View.GONE);
            lancarPendencia.setVisibility(View.GONE);
            btnClearPendencia.setVisibility(View.GONE);
        }
        // Without os_calculo_hora_parada the stopped-hours button is hidden. concluirOS then skips
        // its stopped-minutes requirement for the same reason.
        if (!PermissoesChecker.temPermissao(OsDetailsActivity.this, "os_calculo_hora_parada")) {
            lancarHorasParadas.setVisibility(View.GONE);
        }

        // Required intervention rules are fetched only for type "1" orders with
        // lancar_intervencao. For any other order listaCamposreq stays empty, and
        // verifica_intervencao passes.
        if (PermissoesChecker.temPermissao(OsDetailsActivity.this, "lancar_intervencao") && os.TIP_OS_COD.equals("1")) {
            intervencao();
        } else {
            intervencao.setVisibility(View.GONE);
        }

        // The result returns under HORASPARADA_RETURN, which only stores minutos_totais and does
        // not conclude.
        lancarHorasParadas.setOnClickListener(view -> {
            Intent intent = new Intent(this, TempoMaquinaParadaActivity.class);
            intent.putExtra("OS_CODIGO", os.OS_CODIGO);
            intent.putExtra("value", os.minutos_totais);
            startActivityForResult(intent, HORASPARADA_RETURN);
        });

        // The result returns under INTERVENCAO_RETURN, which fills the cause, defect and solution
        // codes that verifica_intervencao checks.
        intervencao.setOnClickListener(view -> {
            Intent intent = new Intent(this, LancarIntervencaoActivity.class);
            intent.putExtra("model", os);
            startActivityForResult(intent, INTERVENCAO_RETURN);
        });

        btnfechar.setOnClickListener(view -> alerta.dismiss());
        // Confirming does nothing while offline, so the dialog stays open.
        btnconfirmar.setOnClickListener(view -> {
            if (SigmaUtils.verificaConexao(OsDetailsActivity.this)) {
                concluirOS();
            }
        });

        // Adding photos and signing as executor both need the server, so offline those buttons are
        // hidden and get no listeners.
        if (SigmaUtils.verificaConexao(OsDetailsActivity.this)) {
            btnadicionarfotos.setOnClickListener(view -> addImages(REQUEST_ADD_IMAGES_CONCLUSAO));
            btn_assinar_exec.setOnClickListener(view -> {
                Intent intent = new Intent(OsDetailsActivity.this, AssinaturaActivity.class);
                intent.putExtra("model", os);
                startActivityForResult(intent, REQUEST_ASSINATURA_EXECUTANTE);
            });
        } else {
            btn_assinar_exec.setVisibility(View.GONE);
            btnadicionarfotos.setVisibility(View.GONE);
        }
    }

    void sendEtapas() {

        // Sends only the steps ticked in this session. On success the screen closes, so no step
        // state is reloaded here.
        if (list_etapas.size() > 0) {

            Toast.makeText(this, getString(R.string.send_step), Toast.LENGTH_LONG).show();

            Call<SigmaResponse> callEtapa = RetrofitClient.connect().postEtapa(os.OS_CODIGO, list_etapas);
            callEtapa.enqueue(new CustomCallbackHandler<SigmaResponse>(OsDetailsActivity.this) {
                        @Override
                        protected String onSuccess(SigmaResponse response) {
                            if (!response.isSuccess()) {
                                RetrofitClient.showServerError(context, "Resposta do servidor: " + response.getErrorDescription());
                                return null;
                            }
                            Toast.makeText(OsDetailsActivity.this, OsDetailsActivity.this.getString(R.string.send), Toast.LENGTH_LONG).show();
                            finish();
                            return null;
                        }

                        @Override
                        protected void onRequestDone() {

                        }

                    }
            );
        }

    }

    void sendEtapasOffline() {
        // Stores the ticked steps under the order code for later sending and shows the same "sent"
        // message as the online path.
        if (list_etapas.size() > 0) {

            SigmaApplication.prefs.saveEtapasTemporario(os.OS_CODIGO, list_etapas);
            Toast.makeText(this, getString(R.string.send), Toast.LENGTH_LONG).show();

        }

    }

    public void concluirOS() {

        // Stops before any progress dialog when a required intervention field is still null.
        if (!verifica_intervencao()) {
            Toast.makeText(getApplicationContext(), getString(R.string.lancar_inter_obri), Toast.LENGTH_LONG).show();
            return;
        }

        progressDialog = ProgressDialog.show(this, "Aguarde", "Concluindo...");

        // A missing production flag is treated as "1", which always passes the check below.
        if (os.OS_AFETAPR == null)
            os.OS_AFETAPR = "1";

        // Passes when the order affects production ("0") and minutes were logged, when it does not
        // affect production ("1"), or when the user lacks the stopped-hours permission. Example:
        // "0" with 45 minutes passes, while "0" with 0 minutes and the permission falls to the
        // stopped-time screen.
        if ((os.OS_AFETAPR.equals("0") && os.minutos_totais > 0) || os.OS_AFETAPR.equals("1") || !PermissoesChecker.temPermissao(getBaseContext(), "os_calculo_hora_parada")) {
            if (SigmaUtils.verificaConexao(OsDetailsActivity.this)) {
                List<MultipartBody.Part> parts = new ArrayList<>();

                if (images != null) {
                    // Conclusion images come from REQUEST_ADD_IMAGES_CONCLUSAO. addImageForm
                    // appends them to parts before the text fields; at an image it cannot decode
                    // it names it and returns null, and the conclusion is not sent without it.
                    if (AberturaDeSSActivity.addImageForm(images, parts, this) == null) {
                        progressDialog.dismiss();
                        return;
                    }
                }

                parts.add(MultipartBody.Part.createFormData("os_codigo", os.OS_CODIGO));
                // The tz field is always sent with the same fixed offset string, whatever the
                // device's time zone.
                parts.add(MultipartBody.Part.createFormData("tz", "-0300"));
                parts.add(MultipartBody.Part.createFormData("minutos_totais", String.valueOf(os.minutos_totais)));
                // Cause, defect and solution are added only when set, which normally happens
                // through the intervention screen.
                if (os.CAU_CODIGO != null) {
                    parts.add(MultipartBody.Part.createFormData("cau_codigo", os.CAU_CODIGO));
                }
                if (os.DEF_CODIGO != null) {
                    parts.add(MultipartBody.Part.createFormData("def_codigo", os.DEF_CODIGO));
                }
                if (os.SOL_CODIGO != null) {
                    parts.add(MultipartBody.Part.createFormData("sol_codigo", os.SOL_CODIGO));
                }
                // Sends 0 when no executor signature was captured in this session.
                parts.add(MultipartBody.Part.createFormData("assinatura_cod", String.valueOf(assinatura_exec_cod)));

                Call<SigmaResponse> request = RetrofitClient.connect().finishOSApp(parts);
                request.enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                    @Override
                    protected void onRequestDone() {
                        progressDialog.dismiss();
                    }

                    @Override
                    protected String onSuccess(SigmaResponse response) {
                        if (!response.isSuccess()) {
                            RetrofitClient.showServerError(context, "Resposta do servidor: " + response.getErrorDescription());
                            return null;
                        }
                        Toast.makeText(OsDetailsActivity.this,
                                OsDetailsActivity.this.getResources().getString(R.string.tstTelaOSIniciadaPendenciaOSConcluidaComSucesso),
                                Toast.LENGTH_LONG).show();
                        // Finishes this screen and opens MainActivity on success.
                        OsDetailsActivity.this.finish();
                        Intent intent = new Intent(OsDetailsActivity.this, MainActivity.class);
                        OsDetailsActivity.this.startActivity(intent);
                        return null;
                    }

                    @Override
                    public void onFailure(Call<SigmaResponse> call, Throwable t) {
                        super.onFailure(call, t);
                        Log.d("teste", "FALHAAAAAA: " + t.getMessage());
                        t.printStackTrace();
                    }
                });
            } else {
                AlertDialog aviso = new AlertDialog.Builder(OsDetailsActivity.this)
                        .setMessage("Você só pode concluir quando estiver online")
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, which) -> {
                            // Offline, acknowledging the alert clears the progress dialog and
                            // closes the screen.
                            progressDialog.dismiss();
                            OsDetailsActivity.this.finish();
                        })
                        .show();
            }
        } else {
            // Stopped minutes are missing: the user is sent to enter them under the literal code
            // 103. onActivityResult stores the value and calls concluirOS again, which now passes
            // if the minutes are positive.
            Toast.makeText(OsDetailsActivity.this, getResources().getString(R.string.afetaproducaomaquinaparada), Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
            Intent intent = new Intent(this, TempoMaquinaParadaActivity.class);
            intent.putExtra("OS_CODIGO", os.OS_CODIGO);
            intent.putExtra("value", os.minutos_totais);
            startActivityForResult(intent, 103);
        }
    }

    private void loadImgAssinatura(final String endImagem, final LinearLayout container) {
        Log.i("teste", "endImagem: " + endImagem);
        // Shows the container before the download, so it is visible even if the image fails.
        container.setVisibility(View.VISIBLE);
        // The download runs on a plain thread because network calls are not allowed on the main
        // thread. On any exception the bitmap stays null.
        new Thread() {
            public void run() {
                URL url;
                Bitmap imgAssinatura = null;
                try {
                    url = new URL(endImagem);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    InputStream input = con.getInputStream();
                    imgAssinatura = BitmapFactory.decodeStream(input);
                    input.close();
                    con.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap finalImgAssinatura = imgAssinatura;
                handler.post(() -> {
                    // Assumes the container's second child is the ImageView. A null bitmap clears
                    // the image instead of failing.
                    ImageView img = (ImageView) container.getChildAt(1);
                    img.setMaxWidth(100);
                    img.setMaxHeight(100);
                    img.setImageBitmap(finalImgAssinatura);
                });
            }
        }.start();
    }


    public void intervencao() {

        Call<SigmaResponse<List<Camposreq>>> intervencao = RetrofitClient.connect().getCamposIntervencao();
        intervencao.enqueue(new CustomCallbackHandler<SigmaResponse<List<Camposreq>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Camposreq>> response) {
                // Replaces the whole rule list only on success; otherwise the earlier list, empty
                // by default, stays in place.
                if (response != null && response.isSuccess()) {
                    listaCamposreq = response.data;
                }
                return null;
            }

            @Override
            protected void onRequestDone() {


            }
        });
    }

    public boolean verifica_intervencao() {

        // Only rules marked "S" are checked, and each field counts as missing only when its code
        // is null. Example: a rule for DBCAUSA with CAU_CODIGO null returns false. Unknown CAMPO
        // values are ignored.
        for (Camposreq e : listaCamposreq) {
            if (e.REQUERIDO.equals("S")) {
                if (e.CAMPO.equals("DBDEFEITO")) {
                    if (os.DEF_CODIGO == null) {
                        return false;
                    }
                } else if (e.CAMPO.equals("DBCAUSA")) {
                    if (os.CAU_CODIGO == null) {
                        return false;
                    }
                } else if (e.CAMPO.equals("DBSOLUCAO")) {
                    if (os.SOL_CODIGO == null) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public void carrega_assinatura() {

        // A signature code of 0 means no signature, so no request is made.
        if (os.ASSINATURA_COD != 0) {
            Call<SigmaResponse<Assinatura>> callAssinatura = RetrofitClient.connect().getAssinatura(os.ASSINATURA_COD);
            callAssinatura.enqueue(new CustomCallbackHandler<SigmaResponse<Assinatura>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<Assinatura> response) {
                    Assinatura a = response.data;
                    // The server path has its backslashes turned into slashes and is prefixed with
                    // the domain, e.g. "img\\a.png" becomes domain + "img/a.png".
                    String imagemCompleta = SigmaApplication.domain + a.getASSINATURA().replace("\\", "/");
                    loadImgAssinatura(imagemCompleta, findViewById(R.id.assinaturaExecutanteContainer));
                    titleAssinatura = findViewById(R.id.TitleAssinaturaExecutante);

                    titleAssinatura.setText("Executante: " + a.NOME);
                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });
        }

        if (os.ASSINATURA_SOLIC_COD != 0) {
            Call<SigmaResponse<Assinatura>> callAssinatura = RetrofitClient.connect().getAssinatura(os.ASSINATURA_SOLIC_COD);
            callAssinatura.enqueue(new CustomCallbackHandler<SigmaResponse<Assinatura>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<Assinatura> response) {
                    Assinatura a = response.data;
                    String imagemCompleta = SigmaApplication.domain + a.getASSINATURA().replace("\\", "/");
                    loadImgAssinatura(imagemCompleta, findViewById(R.id.assinaturaSolicitanteContainer));
                    titleAssinatura = findViewById(R.id.TitleAssinaturaSolicitante);

                    titleAssinatura.setText("Solicitante: " + a.NOME);
                    return null;
                }

                @Override
                protected void onRequestDone() {

                }
            });

            // Disabled as soon as a requester signature code exists, before the fetch returns, so
            // the requester cannot be signed twice from this screen.
            btnAssinaturaSolicitante.setEnabled(false);
            btnAssinaturaSolicitante.setBackgroundResource(R.drawable.shapebutton_salvar_disabled);
        }
    }

    public View getView(final int position, View view, ViewGroup parent) {
        // Builds one row for the assinaturas entry at position, showing only the name and a delete
        // button.
        View v = getLayoutInflater().inflate(R.layout.activity_assintatura_list_item, parent, false);

        TextView nome = v.findViewById(R.id.nome);
        nome.setText(assinaturas.get(position).getNOME());

        v.findViewById(R.id.funcao).setVisibility(View.GONE);
        v.findViewById(R.id.email).setVisibility(View.GONE);
        v.findViewById(R.id.btnExcluir).setVisibility(View.VISIBLE);

        v.findViewById(R.id.btnExcluir).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the entry from the list; only the list changes here.
                assinaturas.remove(position);
            }
        });// Fim do override

        return v;
    }

    private String verificaCampoCodigoEstaEmBranco(String s) {
        // An empty code is shown with the "not informed" label.
        return s.isEmpty() ? getResources().getString(R.string.lblTelaCarregaResumoNaoInformado) : s;
    }

    private String verificaCampoDescricaoEmBranco(String s) {
        // Strings shorter than two characters count as blank, e.g. "A" shows the "no description"
        // label.
        return s.isEmpty() || s.length() < 2 ? getResources().getString(R.string.lblTelaCarregaResumoSemDescricao) : s;
    }

    @Override
    public void onImageClick(Image image) {
        // Passes the tapped image itself to the zoom screen, not a position.
        Intent zoomIntent = new Intent(this, ZoomImageActivity.class);
        zoomIntent.putExtra("image", image);
        startActivity(zoomIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 103 comes only from concluirOS: it stores the returned minutes and retries the
        // conclusion. Code 104 stores the minutes without concluding.
        if (resultCode == RESULT_OK && requestCode == 103 && data != null) {
            if (data.hasExtra("value")) {
                os.minutos_totais = data.getIntExtra("value", 0);
                concluirOS();
            }
        } else if (resultCode == RESULT_OK && requestCode == HORASPARADA_RETURN && data != null) {
            if (data.hasExtra("value")) {
                os.minutos_totais = data.getIntExtra("value", 0);
            }
        } else if (resultCode == RESULT_OK && requestCode == INTERVENCAO_RETURN && data != null) {
            // Intervention results overwrite all three codes. A missing extra sets that code to
            // null.
            os.CAU_CODIGO = data.getStringExtra("CAU_CODIGO");
            os.DEF_CODIGO = data.getStringExtra("DEF_CODIGO");
            os.SOL_CODIGO = data.getStringExtra("SOL_CODIGO");
        }

        if (requestCode == REQUEST_ASSINATURA_EXECUTANTE && resultCode == RESULT_OK && data != null) {

            // Keeps the executor signature code for the assinatura_cod field of concluirOS.
            if (data.hasExtra("assinatura")) {
                Assinatura a = (Assinatura) data.getSerializableExtra("assinatura");
                assinatura_exec_cod = a.COD;
            } else if (requestCode == HORASPARADA_RETURN) {
                String code = data.getStringExtra(SELECT_ENTITY_CODE);
                String description = data.getStringExtra(SELECT_ENTITY_DESCRIPTION);
                String text = code + " - " + description;
                et_pendencia.setText(text);
            }
        } else if (requestCode == REQUEST_ASSINATURA_SOLICITANTE && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("assinatura")) {
                Assinatura a = (Assinatura) data.getSerializableExtra("assinatura");
                assinatura_solic_cod = a.COD;

                // Asks before sending. The status is "C" for concluded orders and "P" otherwise.
                new AlertDialog.Builder(this)
                        .setMessage("Enviar assinatura do solicitante?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                Call<AssinaturaActivity.AssinaturaResponse> callAssinatura = RetrofitClient.connect().enviaAssinaturaSolic(assinatura_solic_cod, os.OS_CODIGO, os.isConclu ? "C" : "P");
                                callAssinatura.enqueue(new retrofit2.Callback<AssinaturaActivity.AssinaturaResponse>() {
                                    @Override
                                    public void onResponse(Call<AssinaturaActivity.AssinaturaResponse> call, Response<AssinaturaActivity.AssinaturaResponse> response) {
                                        Log.i("teste", "onResponse");
                                        // Only an HTTP success disables the button, stores the
                                        // code on the order and reloads both signatures through
                                        // carrega_assinatura.
                                        if (response.isSuccessful()) {
                                            btnAssinaturaSolicitante.setEnabled(false);
                                            btnAssinaturaSolicitante.setBackgroundResource(R.drawable.shapebutton_salvar_disabled);

                                            os.ASSINATURA_SOLIC_COD = assinatura_solic_cod;
                                            carrega_assinatura();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<AssinaturaActivity.AssinaturaResponse> call, Throwable t) {
                                        Log.i("teste", "onFailure");
                                        RetrofitClient.showCommunicationErrorMessage(OsDetailsActivity.this);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Não", null)
                        .show();
            } else if (requestCode == HORASPARADA_RETURN) {
                String code = data.getStringExtra(SELECT_ENTITY_CODE);
                String description = data.getStringExtra(SELECT_ENTITY_DESCRIPTION);
                String text = code + " - " + description;
                et_pendencia.setText(text);
            }
        } else if (resultCode == RESULT_OK && requestCode == INTERVENCAO_RETURN && data != null) {
            os.CAU_CODIGO = data.getStringExtra("CAU_CODIGO");
            os.DEF_CODIGO = data.getStringExtra("DEF_CODIGO");
            os.SOL_CODIGO = data.getStringExtra("SOL_CODIGO");
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_ADD_IMAGES && data != null) {
            // The picked images are uploaded at once, with the order code as the first form part.
            ArrayList<Uri> imgs = (ArrayList) data.getSerializableExtra(CarregarImagemActivity.IMAGES);
            ArrayList<String> imgsLabels = data.getStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS);
            if (imgs != null && imgs.size() > 0) {
                AlertDialog alerta = new AlertDialog.Builder(this)
                        .setMessage("Você deseja adicionar as imagens selecionadas a esta OS?")
                        .setPositiveButton("Sim", (dialog, which) -> {
                            final ProgressDialog pg = ProgressDialog.show(this, "Aguarde", "Anexando foto(s)...");
                            pg.show();
                            List<MultipartBody.Part> parts = new ArrayList<>();
                            parts.add(MultipartBody.Part.createFormData("os_codigo", os.OS_CODIGO));
                            List<Image> ret = AberturaDeSSActivity.addImageForm(imgs, parts, this);
                            // When addImageForm yields null, no upload is made, but the image list
                            // is still reloaded and the progress dialog closed.
                            if (ret != null) {
                                Call<SigmaResponse> call = RetrofitClient.connect().sendFoto2(parts);
                                call.enqueue(new CustomCallbackHandler<SigmaResponse>(this) {

                                    @Override
                                    public void onFailure(Call<SigmaResponse> call, Throwable t) {
                                        super.onFailure(call, t);
                                    }

                                    @Override
                                    protected String onSuccess(SigmaResponse response) {
                                        Log.i("teste", "responsedata of 'sendFoto2': " + response);
                                        return null;
                                    }

                                    @Override
                                    protected void onRequestDone() {
                                        // The list is reloaded and the dialog dismissed whatever
                                        // the upload result.
                                        OsDetailsActivity.this.loadImages();
                                        pg.dismiss();
                                    }
                                });
                            } else {
                                Log.i("teste", "imgs == null");
                                loadImages();
                                pg.dismiss();
                            }
                        })
                        .setNegativeButton("Não", null)
                        .show();
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_ADD_IMAGES_CONCLUSAO && data != null) {
            // Only stored here; concluirOS sends these images with the conclusion request.
            images = (ArrayList<Uri>) data.getSerializableExtra(CarregarImagemActivity.IMAGES);
            imagesLabels = data.getStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS);
        }
    }
}
