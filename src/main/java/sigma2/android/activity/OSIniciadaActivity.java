/*
 * Shows one Os record read-only and lets the user end the service on it. onCreate loads the record
 * by its code, from the server when connected or from one of two cached lists when offline.
 * initView then copies the fields into static strings and builds a scrolling layout of disabled
 * fields, optional preventive steps and two buttons. The finish button opens a dialog whose
 * buttons start other activities; their results come back through onActivityResult into
 * horasParadas, assinatura_cod, et_pendencia and the record's cause, defect and solution codes.
 * Confirming either completes the app's current offline work or, online, chains updatePendencia,
 * concluirOS, inserirHoras and concluirOs, with progress dialogs held in one field and closed
 * through dismissProgress.
 */
package sigma2.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.TempoMaquinaParadaActivity;
import sigma2.android.carrega_imagem.CarregarImagemActivity;
import sigma2.android.model.Camposreq;
import sigma2.android.model.Etapa;
import sigma2.android.model.Os;
import sigma2.android.model.WorkOffline;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.APIUtils;
import sigma2.android.utils.PermissoesChecker;
import sigma2.android.utils.SigmaUtils;

public class OSIniciadaActivity extends AppCompatActivity {

    /**
     * Request code for LancarIntervencaoActivity. Under this code onActivityResult overwrites the
     * record's CAU_CODIGO, DEF_CODIGO and SOL_CODIGO with the returned extras, and
     * verifica_intervencao later tests those same three values.
     */
    private static final int INTERVENCAO_RETURN = 105;

    /**
     * Static views built by initView, one for each record field it decides to show. Each is
     * assigned only inside its own check there, and every one is disabled and non-focusable, so
     * they only display "label: value" text.
     */
    public static EditText campo_os_codigo, campo_os_observa, campo_os_pendenc,
            campo_os_descricao, campo_os_equi_codig, campo_cc_codigo, campo_dep_codigo, campo_proc_codig, campo_set_codigo
            , campo_sint_codig, campo_area_codig, campo_tip_os_cod, campo_tag_codigo, campo_maq_codigo,
            campo_cel_codigo, campo_os_dataemi, campo_os_horaemi;

    /**
     * campo_os_afetapr is created only when OS_AFETAPR is "0", and campo_retrabalho only when
     * RETRABALHO is "S". Both are disabled and preset to checked, so they show a flag and cannot
     * be changed by the user.
     */
    public static CheckBox campo_os_afetapr, campo_retrabalho;

    public static final String LOGTAG = "OSIniciadaActivity";

    /**
     * Static copies of the record's fields, overwritten by initView each time it runs.
     * MostraDialogCustomizada reads OS_AFETAPR from here rather than from the Os object, so it
     * depends on initView having run first.
     */
    public static String OS_CODIGO;
    public static String OS_DESCRIC;
    public static String OS_OBSERVA;
    public static String OS_PENDENC;
    public static String OS_DATAEMI;
    public static String OS_HORAEMI;
    public static String OS_AFETAPR;
    public static String RETRABALHO;
    public static String EQUI_CODIG;
    public static String CC_CODIGO;
    public static String DEP_CODIGO;
    public static String PROC_CODIG;
    public static String SET_CODIGO;
    public static String SINT_CODIG;
    public static String AREA_CODIG;
    public static String TIP_OS_COD;
    public static String TAG_CODIGO;
    public static String MAQ_CODIGO;
    public static String CEL_CODIGO;
    /**
     * Intent extra keys. onCreate requires at least one of them, and when both are present the
     * online key wins and the offline one is never read.
     */
    public static String OS_CODIGO_PARAM = "os_codigo";
    public static String OS_CODIGO_OFFLINE_PARAM = "os_codigo_offline";

    /**
     * Extra keys read from the PendenciaActivity result. onActivityResult joins them as "code -
     * description" in et_pendencia, and the confirm handler later splits that text back on " - "
     * to recover the code.
     */
    public static String SELECT_ENTITY_CODE = "code";
    public static String SELECT_ENTITY_DESCRIPTION = "description";

    /**
     * Request codes for PendenciaActivity and AssinaturaActivity. The other screens started here
     * use 102, 103, INTERVENCAO_RETURN (105) and REQUEST_ADD_IMAGES (134), so each result branch
     * in onActivityResult can be told apart by its code.
     */
    public static int REQUEST_PENDENCIA = 104;
    public static int REQUEST_ASSINATURA = 106;

    /**
     * Signature id returned by AssinaturaActivity and parsed in onActivityResult. As an int field
     * it stays 0 until a signature comes back, and concluirOs sends whatever value it holds at
     * that moment.
     */
    public int assinatura_cod;

    /**
     * Created in initView. Its click listener is attached by BtnFinalizarServico, which must run
     * after this field is set.
     */
    private Button CONFIRMAR_ACAO;

    /**
     * Created in initView and wired by BtnHistoricoOS. The same ordering rule applies: the
     * listener can only be attached once the field holds the button.
     */
    private Button HISTORICO_ACAO;

    /**
     * osCodigo is the code used for the startup lookup and later for updatePendencia, concluirOS
     * and tempoMaquinaParada.
     */
    private String osCodigo, osCodigoOffline;

    public boolean isConcluirOsChecked = true;

    /**
     * The record being shown. It is set just before initView on both the online and the offline
     * path, is passed as the "model" extra to the parts, signature and intervention screens, and
     * receives the intervention codes in onActivityResult.
     */
    private Os os;

    /**
     * The pending-item field of the finish dialog that was opened most recently. It is stored here
     * so that onActivityResult and the clear button can reach that field after
     * MostraDialogCustomizada has returned.
     */
    private EditText et_pendencia;

    /**
     * One field shared by most progress dialogs this activity opens. dismissProgress and onDestroy
     * therefore close whichever dialog was assigned here last; the photo upload uses a local
     * dialog that this field never refers to.
     */
    private ProgressDialog progressDialog;

    /**
     * MPREV_ORDE values of the steps the user ticked on this screen. Entries are added on check
     * and removed on uncheck, and sendEtapas posts the list exactly as it stands at that moment.
     */
    private ArrayList<String> list_etapas = new ArrayList<>();

    private ListView listViewAssinaturas;

    /**
     * Downtime value returned by TempoMaquinaParadaActivity, and 0 until that screen returns a
     * result. It is sent as minutos_totais by concluirOs and as the value posted by
     * tempoMaquinaParada.
     */
    private int horasParadas = 0;

    /**
     * Set to true only when initView sees OS_AFETAPR equal to "0". concluirOS then refuses to
     * conclude with horasParadas at 0, unless the user lacks the os_calculo_hora_parada
     * permission.
     */
    private boolean afeta_producao = false;

    /**
     * Request code for CarregarImagemActivity, handled by the last branch of onActivityResult,
     * which uploads the chosen images.
     */
    private final int REQUEST_ADD_IMAGES = 134;

    /**
     * The content view is set only later, by initView, once the record has been found. This
     * happens asynchronously on the online path and directly on the offline path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("teste", "em OSIniciadaActivity");

        // Without either code there is nothing to load, so the screen shows an error and closes
        // before making any request.
        if (!getIntent().hasExtra(OS_CODIGO_PARAM) && !getIntent().hasExtra(OS_CODIGO_OFFLINE_PARAM)) {
            Toast.makeText(this, "Erro ao carregar código da os", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // osCodigoOffline is read only when the online code is absent, and then stands for it in
        // the server query and the offline lookup.
        osCodigo = getIntent().getStringExtra(OS_CODIGO_PARAM);
        if (osCodigo == null)
            osCodigo = osCodigoOffline = getIntent().getStringExtra(OS_CODIGO_OFFLINE_PARAM);

        // Online, the server is asked for the record whose OS_CODIGO matches, and only the first
        // element of the returned list is used.
        if (SigmaUtils.verificaConexao(this)) {
            RetrofitClient
                    .connect()
                    .getOs(1, 1, "OS_CODIGO:" + osCodigo, null)
                    .enqueue(new CustomCallbackHandler<SigmaResponse<List<Os>>>(this) {
                        @Override
                        protected void onRequestDone() {
                        }

                        @Override
                        protected String onSuccess(SigmaResponse<List<Os>> response) {
                            // A null data field is treated as a communication error and an empty
                            // list as an unknown code. In both cases the screen closes without
                            // building its view.
                            if (response.data != null) {
                                if (response.data.size() > 0) {
                                    os = response.data.get(0);
                                    initView(os);
                                } else {
                                    Toast.makeText(context, "Servidor não retornou dados da os com código " + osCodigo, Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } else {
                                RetrofitClient.showCommunicationErrorMessage(OSIniciadaActivity.this);
                                finish();
                            }
                            return null;
                        }
                    });
        } else {
            // se estiver offline
            // Orders opened offline ("OFF-...") are kept apart from the cached ones.
            List<Os> osOffline = osCodigo.startsWith("OFF-") ? SigmaApplication.prefs.getOsOfflineNew() : SigmaApplication.prefs.getOsOffline();
            // A null cached list closes the screen with a message. Otherwise the loop keeps the
            // first record whose OS_CODIGO equals osCodigo exactly and builds the view from it.
            if (osOffline != null) {
                for (Os it : osOffline) {
                    if (it.OS_CODIGO.equals(osCodigo)) {
                        os = it;
                        initView(os);
                        break;
                    }
                }
            } else {
                Toast.makeText(this, "Erro ao carregar os offlines", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        listViewAssinaturas = findViewById(R.id.listAssinaturas);
    }

    /**
     * Builds the whole screen in code: the record's fields go into static strings and read-only
     * views stacked in a vertical layout inside a ScrollView, followed by a steps area and the
     * finish and history buttons. setContentView runs only after every view has been added, and
     * the button listeners are attached after that. Any exception along the way closes the screen
     * with a support message.
     */
    private void initView(Os os) {
        try {
            OS_DESCRIC = os.OS_DESCRIC;
            OS_CODIGO = os.OS_CODIGO;
            OS_DATAEMI = os.OS_DATAEMI;
            OS_HORAEMI = os.OS_HORAEMI;
            OS_AFETAPR = os.OS_AFETAPR;
            OS_OBSERVA = os.OS_OBSERVA;
            EQUI_CODIG = os.EQUI_CODIG;
            CC_CODIGO = os.CC_CODIGO;
            DEP_CODIGO = os.DEP_CODIGO;
            SET_CODIGO = os.SET_CODIGO;
            PROC_CODIG = os.PROC_CODIG;
            SINT_CODIG = os.SINT_CODIG;
            AREA_CODIG = os.AREA_CODIG;
            TIP_OS_COD = os.TIP_OS_COD;
            TAG_CODIGO = os.TAG_CODIGO;
            MAQ_CODIGO = os.MAQ_CODIGO;
            CEL_CODIGO = os.CEL_CODIGO;
            RETRABALHO = os.RETRABALHO;
            OS_PENDENC = os.OS_PENDENC;

            // The vertical layout holds every row, and the ScrollView wrapping it at the end lets
            // a long record scroll on small screens.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            ScrollView scrollView = new ScrollView(this);
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            String tituloText = getResources().getString(R.string.msgTelaOSIniciadaPendeciaServicoIniciado)
                    + " " + OSIniciadaActivity.OS_CODIGO;
            String subtituloText = getResources().getString(R.string.msgTelaOSIniciadaPendeciaServicoIniciado2);

            TextView titulo = new TextView(this);
            titulo.setText(tituloText);
            titulo.setGravity(Gravity.CENTER);
            titulo.setTextSize(25);
            titulo.setPadding(5, 0, 5, 0);
            layout.addView(titulo);

            TextView subtitulo = new TextView(this);
            subtitulo.setText(subtituloText);
            subtitulo.setGravity(Gravity.CENTER);
            subtitulo.setTextSize(18);
            layout.addView(subtitulo);

            // OS_CODIGO is compared directly here, so a null code throws and the catch at the end
            // closes the screen. An empty code only skips the code row.
            if (!OSIniciadaActivity.OS_CODIGO.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_os_codigo = new EditText(this);
                OSIniciadaActivity.campo_os_codigo.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_os_codigo.setHint(getResources().getString(R.string.alertaCodigo));
                OSIniciadaActivity.campo_os_codigo.setEnabled(false);
                OSIniciadaActivity.campo_os_codigo.setText(getResources().getString(R.string.alertaCodigo) + ": " + OS_CODIGO);
                OSIniciadaActivity.campo_os_codigo.setFocusable(false);
                OSIniciadaActivity.campo_os_codigo.setTextColor(Color.BLACK);
                layout.addView(campo_os_codigo);
            }

            // Unlike the rows below, the description is skipped only when it is null. An empty
            // text or the literal text "null" is still shown after the label.
            if (OSIniciadaActivity.OS_DESCRIC != null) {

                OSIniciadaActivity.campo_os_descricao = new EditText(this);
                OSIniciadaActivity.campo_os_descricao.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_os_descricao.setHint(getResources().getString(R.string.alertaDescricao));
                OSIniciadaActivity.campo_os_descricao.setEnabled(false);
                OSIniciadaActivity.campo_os_descricao.setText(getResources().getString(R.string.alertaDescricao) + ": " + OS_DESCRIC);
                OSIniciadaActivity.campo_os_descricao.setFocusable(false);
                OSIniciadaActivity.campo_os_descricao.setTextColor(Color.BLACK);

                layout.addView(campo_os_descricao);
            }

            // From here on, each row is added only when its value is not null, not empty and not
            // the literal text "null", compared ignoring case. For example, OS_OBSERVA set to
            // "NULL" adds no observation row.
            if (OSIniciadaActivity.OS_OBSERVA != null && !OSIniciadaActivity.OS_OBSERVA.equalsIgnoreCase("null") && !OSIniciadaActivity.OS_OBSERVA.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_os_observa = new EditText(this);
                OSIniciadaActivity.campo_os_observa.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_os_observa.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSObservacao));
                OSIniciadaActivity.campo_os_observa.setEnabled(false);
                OSIniciadaActivity.campo_os_observa.setText(getResources().getString(R.string.lblTelaCarregaResumoOSObservacao) + ": " + OS_OBSERVA);
                OSIniciadaActivity.campo_os_observa.setFocusable(false);
                OSIniciadaActivity.campo_os_observa.setTextColor(Color.BLACK);
                layout.addView(campo_os_observa);
            }

            if (OSIniciadaActivity.EQUI_CODIG != null && !OSIniciadaActivity.EQUI_CODIG.equalsIgnoreCase("null") && !OSIniciadaActivity.EQUI_CODIG.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_os_equi_codig = new EditText(this);
                OSIniciadaActivity.campo_os_equi_codig.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_os_equi_codig.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSEquipamento));
                OSIniciadaActivity.campo_os_equi_codig.setEnabled(false);
                OSIniciadaActivity.campo_os_equi_codig.setText(getResources().getString(R.string.lblTelaCarregaResumoOSEquipamento) + ": " + EQUI_CODIG);
                OSIniciadaActivity.campo_os_equi_codig.setFocusable(false);
                OSIniciadaActivity.campo_os_equi_codig.setTextColor(Color.BLACK);
                layout.addView(campo_os_equi_codig);
            }

            if (OSIniciadaActivity.CC_CODIGO != null && !OSIniciadaActivity.CC_CODIGO.equalsIgnoreCase("null") && !OSIniciadaActivity.CC_CODIGO.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_cc_codigo = new EditText(this);
                OSIniciadaActivity.campo_cc_codigo.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_cc_codigo.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSCentroCusto));
                OSIniciadaActivity.campo_cc_codigo.setEnabled(false);
                OSIniciadaActivity.campo_cc_codigo.setText(getResources().getString(R.string.lblTelaCarregaResumoOSCentroCusto) + ": " + CC_CODIGO);
                OSIniciadaActivity.campo_cc_codigo.setFocusable(false);
                OSIniciadaActivity.campo_cc_codigo.setTextColor(Color.BLACK);
                layout.addView(campo_cc_codigo);
            }

            if (OSIniciadaActivity.DEP_CODIGO != null && !OSIniciadaActivity.DEP_CODIGO.equalsIgnoreCase("null") && !OSIniciadaActivity.DEP_CODIGO.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_dep_codigo = new EditText(this);
                OSIniciadaActivity.campo_dep_codigo.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_dep_codigo.setHint(getResources().getString(R.string.txtTelaCarregaResumoCampoDepCodigo));
                OSIniciadaActivity.campo_dep_codigo.setEnabled(false);
                OSIniciadaActivity.campo_dep_codigo.setText(getResources().getString(R.string.txtTelaCarregaResumoCampoDepCodigo) + ": " + DEP_CODIGO);
                OSIniciadaActivity.campo_dep_codigo.setFocusable(false);
                OSIniciadaActivity.campo_dep_codigo.setTextColor(Color.BLACK);
                layout.addView(campo_dep_codigo);
            }

            if (OSIniciadaActivity.SET_CODIGO != null && !OSIniciadaActivity.SET_CODIGO.equalsIgnoreCase("null") && !OSIniciadaActivity.SET_CODIGO.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_set_codigo = new EditText(this);
                OSIniciadaActivity.campo_set_codigo.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_set_codigo.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSSetor));
                OSIniciadaActivity.campo_set_codigo.setEnabled(false);
                OSIniciadaActivity.campo_set_codigo.setText(getResources().getString(R.string.lblTelaCarregaResumoOSSetor) + ": " + SET_CODIGO);
                OSIniciadaActivity.campo_set_codigo.setFocusable(false);
                OSIniciadaActivity.campo_set_codigo.setTextColor(Color.BLACK);
                layout.addView(campo_set_codigo);
            }
            if (OSIniciadaActivity.PROC_CODIG != null && !OSIniciadaActivity.PROC_CODIG.equalsIgnoreCase("null") && !OSIniciadaActivity.PROC_CODIG.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_proc_codig = new EditText(this);
                OSIniciadaActivity.campo_proc_codig.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_proc_codig.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSProcesso));
                OSIniciadaActivity.campo_proc_codig.setEnabled(false);
                OSIniciadaActivity.campo_proc_codig.setText(getResources().getString(R.string.lblTelaCarregaResumoOSProcesso) + ": " + PROC_CODIG);
                OSIniciadaActivity.campo_proc_codig.setFocusable(false);
                OSIniciadaActivity.campo_proc_codig.setTextColor(Color.BLACK);
                layout.addView(campo_proc_codig);
            }
            if (OSIniciadaActivity.SINT_CODIG != null && !OSIniciadaActivity.SINT_CODIG.equalsIgnoreCase("null") && !OSIniciadaActivity.SINT_CODIG.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_sint_codig = new EditText(this);
                OSIniciadaActivity.campo_sint_codig.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_sint_codig.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSSintoma));
                OSIniciadaActivity.campo_sint_codig.setEnabled(false);
                OSIniciadaActivity.campo_sint_codig.setText(getResources().getString(R.string.lblTelaCarregaResumoOSSintoma) + ": " + SINT_CODIG);
                OSIniciadaActivity.campo_sint_codig.setFocusable(false);
                OSIniciadaActivity.campo_sint_codig.setTextColor(Color.BLACK);
                layout.addView(campo_sint_codig);
            }

            if (OSIniciadaActivity.AREA_CODIG != null && !OSIniciadaActivity.AREA_CODIG.equalsIgnoreCase("null") && !OSIniciadaActivity.AREA_CODIG.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_area_codig = new EditText(this);
                OSIniciadaActivity.campo_area_codig.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_area_codig.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSAreaExecutante));
                OSIniciadaActivity.campo_area_codig.setEnabled(false);
                OSIniciadaActivity.campo_area_codig.setText(getResources().getString(R.string.lblTelaCarregaResumoOSAreaExecutante) + ": " + AREA_CODIG);
                OSIniciadaActivity.campo_area_codig.setFocusable(false);
                OSIniciadaActivity.campo_area_codig.setTextColor(Color.BLACK);
                layout.addView(campo_area_codig);
            }

            if (OSIniciadaActivity.TIP_OS_COD != null && !OSIniciadaActivity.TIP_OS_COD.equalsIgnoreCase("null") && !OSIniciadaActivity.TIP_OS_COD.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_tip_os_cod = new EditText(this);
                OSIniciadaActivity.campo_tip_os_cod.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_tip_os_cod.setHint("Tipo OS");
                OSIniciadaActivity.campo_tip_os_cod.setEnabled(false);
                OSIniciadaActivity.campo_tip_os_cod.setText("Tipo OS: " + TIP_OS_COD);
                OSIniciadaActivity.campo_tip_os_cod.setFocusable(false);
                OSIniciadaActivity.campo_tip_os_cod.setTextColor(Color.BLACK);
                layout.addView(campo_tip_os_cod);
            }

            if (OSIniciadaActivity.TAG_CODIGO != null && !OSIniciadaActivity.TAG_CODIGO.equalsIgnoreCase("null") && !OSIniciadaActivity.TAG_CODIGO.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_tag_codigo = new EditText(this);
                OSIniciadaActivity.campo_tag_codigo.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_tag_codigo.setHint("TagActivity");
                OSIniciadaActivity.campo_tag_codigo.setEnabled(false);
                OSIniciadaActivity.campo_tag_codigo.setText("TagActivity: " + TAG_CODIGO);
                OSIniciadaActivity.campo_tag_codigo.setFocusable(false);
                OSIniciadaActivity.campo_tag_codigo.setTextColor(Color.BLACK);
                layout.addView(campo_tag_codigo);
            }

            if (OSIniciadaActivity.MAQ_CODIGO != null && !OSIniciadaActivity.MAQ_CODIGO.equalsIgnoreCase("null") && !OSIniciadaActivity.MAQ_CODIGO.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_maq_codigo = new EditText(this);
                OSIniciadaActivity.campo_maq_codigo.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_maq_codigo.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSAreaExecutante));
                OSIniciadaActivity.campo_maq_codigo.setEnabled(false);
                OSIniciadaActivity.campo_maq_codigo.setText(getResources().getString(R.string.lblTelaCarregaResumoOSAreaExecutante) + ": " + MAQ_CODIGO);
                OSIniciadaActivity.campo_maq_codigo.setFocusable(false);
                OSIniciadaActivity.campo_maq_codigo.setTextColor(Color.BLACK);
                layout.addView(campo_maq_codigo);
            }

            if (OSIniciadaActivity.CEL_CODIGO != null && !OSIniciadaActivity.CEL_CODIGO.equalsIgnoreCase("null") && !OSIniciadaActivity.CEL_CODIGO.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_cel_codigo = new EditText(this);
                OSIniciadaActivity.campo_cel_codigo.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_cel_codigo.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSCelula));
                OSIniciadaActivity.campo_cel_codigo.setEnabled(false);
                OSIniciadaActivity.campo_cel_codigo.setText(getResources().getString(R.string.lblTelaCarregaResumoOSCelula) + ": " + CEL_CODIGO);
                OSIniciadaActivity.campo_cel_codigo.setFocusable(false);
                OSIniciadaActivity.campo_cel_codigo.setTextColor(Color.BLACK);
                layout.addView(campo_cel_codigo);
            }

            if (OSIniciadaActivity.OS_DATAEMI != null && !OSIniciadaActivity.OS_DATAEMI.equalsIgnoreCase("null") && !OSIniciadaActivity.OS_DATAEMI.equalsIgnoreCase("")) {

                OSIniciadaActivity.campo_os_dataemi = new EditText(this);
                OSIniciadaActivity.campo_os_dataemi.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_os_dataemi.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSDataEmissao));
                OSIniciadaActivity.campo_os_dataemi.setEnabled(false);
                OSIniciadaActivity.campo_os_dataemi.setText(getResources().getString(R.string.lblTelaCarregaResumoOSDataEmissao) + ": " + OS_DATAEMI);
                OSIniciadaActivity.campo_os_dataemi.setFocusable(false);
                OSIniciadaActivity.campo_os_dataemi.setTextColor(Color.BLACK);
                layout.addView(campo_os_dataemi);
            }

            if (OSIniciadaActivity.OS_HORAEMI != null && !OSIniciadaActivity.OS_HORAEMI.equalsIgnoreCase("null") && !OSIniciadaActivity.OS_HORAEMI.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_os_horaemi = new EditText(this);
                OSIniciadaActivity.campo_os_horaemi.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_os_horaemi.setHint(getResources().getString(R.string.lblTelaCarregaResumoOSHoraEmissao));
                OSIniciadaActivity.campo_os_horaemi.setEnabled(false);
                OSIniciadaActivity.campo_os_horaemi.setText(getResources().getString(R.string.lblTelaCarregaResumoOSHoraEmissao) + ": " + OS_HORAEMI);
                OSIniciadaActivity.campo_os_horaemi.setFocusable(false);
                OSIniciadaActivity.campo_os_horaemi.setTextColor(Color.BLACK);
                layout.addView(campo_os_horaemi);
            }

            // Only the exact value "0" shows the checkbox and sets afeta_producao. Any other
            // value, or null, leaves afeta_producao false, which lets concluirOS conclude without
            // downtime.
            if (OSIniciadaActivity.OS_AFETAPR != null && OSIniciadaActivity.OS_AFETAPR.equals("0")) {
                OSIniciadaActivity.campo_os_afetapr = new CheckBox(this);
                OSIniciadaActivity.campo_os_afetapr.setEnabled(false);
                OSIniciadaActivity.campo_os_afetapr.setText(getResources().getString(R.string.lblTelaCarregaResumoOSAfetaProducao));
                OSIniciadaActivity.campo_os_afetapr.setChecked(true);
                layout.addView(campo_os_afetapr);
                afeta_producao = true;
            }

            // Only an exact "S" shows the rework flag; lower-case "s" or any other value hides it.
            if (OSIniciadaActivity.RETRABALHO != null && OSIniciadaActivity.RETRABALHO.equals("S")) {
                OSIniciadaActivity.campo_retrabalho = new CheckBox(this);
                OSIniciadaActivity.campo_retrabalho.setEnabled(false);
                OSIniciadaActivity.campo_retrabalho.setText(getResources().getString(R.string.lblTelaCarregaResumoOSRetrabalho));
                OSIniciadaActivity.campo_retrabalho.setChecked(true);
                layout.addView(campo_retrabalho);
            }

            if (OSIniciadaActivity.OS_PENDENC != null && !OSIniciadaActivity.OS_PENDENC.equalsIgnoreCase("null") && !OSIniciadaActivity.OS_PENDENC.equalsIgnoreCase("")) {
                OSIniciadaActivity.campo_os_pendenc = new EditText(this);
                OSIniciadaActivity.campo_os_pendenc.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                OSIniciadaActivity.campo_os_pendenc.setHint(getResources().getString(R.string.pendencias));
                OSIniciadaActivity.campo_os_pendenc.setEnabled(false);
                OSIniciadaActivity.campo_os_pendenc.setText(getResources().getString(R.string.pendencias) + ": " + OS_PENDENC);
                OSIniciadaActivity.campo_os_pendenc.setFocusable(false);
                OSIniciadaActivity.campo_os_pendenc.setTextColor(Color.BLACK);
                layout.addView(campo_os_pendenc);
            }

            // The steps container is added to the layout before the buttons. Steps that arrive
            // later from the server therefore fill a slot above the finish and history buttons
            // instead of being appended at the bottom.
            final LinearLayout linearLayoutEtapas = new LinearLayout(this);
            linearLayoutEtapas.setGravity(Gravity.CENTER);
            linearLayoutEtapas.setOrientation(LinearLayout.VERTICAL);
            linearLayoutEtapas.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final TextView etapaTxt = new TextView(this);
            etapaTxt.setGravity(Gravity.CENTER);
            etapaTxt.setTextSize(18);


            layout.addView(linearLayoutEtapas);
            linearLayoutEtapas.addView(etapaTxt);

            // Steps are requested only with the etapas_preventivas permission and a non-null code.
            // The request runs asynchronously, so the screen is first shown without steps, and the
            // title text stays empty if the reply lists none.
            if (PermissoesChecker.temPermissao(this, "etapas_preventivas") && os.OS_CODIGO != null) {
                RetrofitClient
                        .connect()
                        .getEtapas(os.OS_CODIGO)
                        .enqueue(new CustomCallbackHandler<SigmaResponse<List<Etapa>>>(OSIniciadaActivity.this) {
                            @Override
                            protected String onSuccess(SigmaResponse<List<Etapa>> response) {
                                // The steps are read from the response's steps field, not from
                                // data. A null or empty list adds nothing, not even the send
                                // button.
                                if (response.steps != null && response.steps.size() > 0) {
                                    etapaTxt.setText("Etapas");
                                    for (final Etapa e : response.steps) {
                                        LayoutInflater layoutInflater =
                                                (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View linearLayoutEtapaEspecifica = layoutInflater.inflate(R.layout.etapa_general_item, null);

                                        CheckBox checkBox = linearLayoutEtapaEspecifica.findViewById(R.id.checkBox);

                                        checkBox.setText(e.MPREV_DESC);
                                        // Steps already marked "S" are checked and locked before
                                        // the listener is attached. Their orders are therefore
                                        // never put into list_etapas, which ends up holding only
                                        // the user's own changes.
                                        if (e.STATUS.equalsIgnoreCase("S")) {
                                            checkBox.setChecked(true);
                                            checkBox.setFocusable(false);
                                            checkBox.setClickable(false);
                                        } else {
                                            checkBox.setChecked(false);
                                        }

                                        // Each tick appends the step's order and each untick
                                        // removes one matching entry. For example, ticking steps
                                        // "1" and "3" and then unticking "1" leaves ["3"].
                                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                if (isChecked) {
                                                    list_etapas.add(e.MPREV_ORDE);
                                                    System.out.println(list_etapas);
                                                } else {
                                                    list_etapas.remove(e.MPREV_ORDE);
                                                    System.out.println(list_etapas);
                                                }
                                            }
                                        });

                                        linearLayoutEtapas.addView(linearLayoutEtapaEspecifica);
                                    }

                                    // The send button is added only when at least one step was
                                    // listed, and it sits after the last step row.
                                    final Button buttonEnviarEtapas = new Button(getApplicationContext());
                                    Drawable imgEnviarEtapas = getApplicationContext().getResources().getDrawable(R.drawable.certo);
                                    imgEnviarEtapas.setBounds(0, 0, 30, 30);
                                    buttonEnviarEtapas.setTextColor(Color.WHITE);
                                    buttonEnviarEtapas.setBackgroundResource(R.drawable.shapebutton_foto);
                                    buttonEnviarEtapas.setCompoundDrawables(imgEnviarEtapas, null, null, null);
                                    buttonEnviarEtapas.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    buttonEnviarEtapas.setText(getString(R.string.send_etapa));
                                    buttonEnviarEtapas.setVisibility(View.VISIBLE);
                                    buttonEnviarEtapas.setGravity(Gravity.CENTER);
                                    linearLayoutEtapas.addView(buttonEnviarEtapas);

                                    buttonEnviarEtapas.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Sends only the step orders ticked since the screen
                                            // opened, and closes the screen once the server
                                            // accepts them.
                                            sendEtapas();
                                        }
                                    });

                                }
                                return null;
                            }

                            @Override
                            protected void onRequestDone() {

                            }
                        });
            }

            // The width and height set here are replaced a few lines below by lp, which keeps full
            // width and adds the margins.
            CONFIRMAR_ACAO = new Button(this);
            CONFIRMAR_ACAO.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // One LayoutParams object with 10-pixel margins on every side, shared by both buttons,
            // so changing it changes the spacing of both.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 10, 10, 10);

            CONFIRMAR_ACAO.setText(getResources().getString(R.string.lblTelaOSIniciadaPendeciaFinalizarServico));
            CONFIRMAR_ACAO.setBackgroundResource(R.drawable.shapebutton_salvar);
            CONFIRMAR_ACAO.setLayoutParams(lp);
            CONFIRMAR_ACAO.setTextColor(Color.WHITE);
            Drawable ic = getResources().getDrawable(R.drawable.certo);
            ic.setBounds(0, 0, 30, 30);
            CONFIRMAR_ACAO.setCompoundDrawables(ic, null, null, null);
            layout.addView(CONFIRMAR_ACAO);

            HISTORICO_ACAO = new Button(this);
            HISTORICO_ACAO.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            HISTORICO_ACAO.setText(getResources().getString(R.string.historico_os));
            HISTORICO_ACAO.setBackgroundResource(R.drawable.shapebutton_foto);
            HISTORICO_ACAO.setLayoutParams(lp);
            HISTORICO_ACAO.setTextColor(Color.WHITE);
            layout.addView(HISTORICO_ACAO);

            // Views are shown only once the whole tree is built. The two calls after it need
            // CONFIRMAR_ACAO and HISTORICO_ACAO to be assigned, or attaching their listeners would
            // throw.
            scrollView.addView(layout);
            this.setContentView(scrollView);

            BtnFinalizarServico();
            BtnHistoricoOS();

        } catch (Exception e) {
            // Reached by any exception while building the screen, including a null OS_CODIGO. The
            // screen closes, then a toast asks the user to contact support.
            finish();
            Toast.makeText(this, "Ocorreu um erro ao abrir a OS, entre em contato com o suporte", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Posts the ticked step orders for the record under a progress dialog. A failed server answer
     * shows its error and keeps the screen open; success shows a toast and closes it. The dialog
     * is closed in onRequestDone, separately from the success or failure handling.
     */
    void sendEtapas() {
        progressDialog = ProgressDialog.show(OSIniciadaActivity.this, "Aguarde", "Enviando Etapas...");
        RetrofitClient
                .connect()
                .postEtapa(os.OS_CODIGO, list_etapas)
                .enqueue(new CustomCallbackHandler<SigmaResponse>(OSIniciadaActivity.this) {
                    @Override
                    protected String onSuccess(SigmaResponse response) {
                        if (!response.isSuccess()) {
                            RetrofitClient.showServerError(context, "Resposta do servidor: " + response.getErrorDescription());
                            return null;
                        }
                        Toast.makeText(OSIniciadaActivity.this, getString(R.string.send), Toast.LENGTH_LONG).show();
                        finish();
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                        dismissProgress();
                    }
                });
    }

    /**
     * Attaches the listener that opens the finish dialog. Each tap builds a fresh dialog, so the
     * dialog's fields and permission checks are evaluated anew on every opening.
     */
    public void BtnFinalizarServico() {
        CONFIRMAR_ACAO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MostraDialogCustomizada();
            }
        });

    }

    /**
     * Attaches the history listener. Offline it only shows an alert; online it loads the record's
     * history text under a progress dialog and shows it in a cancelable dialog.
     */
    public void BtnHistoricoOS() {
        HISTORICO_ACAO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!SigmaUtils.verificaConexao(OSIniciadaActivity.this)) {

                    SigmaUtils.MensagemAlerta(OSIniciadaActivity.this, "SIGMA Android", getResources().getString(R.string.verhistoricoonline));

                } else {

                    progressDialog = ProgressDialog.show(OSIniciadaActivity.this, "", getResources().getString(R.string.pgrTelaCarregaResumoOSCarregandoHistorico) + " " + os.OS_CODIGO);

                    // The server call takes the completion flag as text: "1" when isConclu is true
                    // and "0" otherwise.
                    String isConcluido = os.isConclu ? "1" : "0";

                    RetrofitClient
                            .connect()
                            .getOsHistory(isConcluido, os.OS_CODIGO)
                            .enqueue(new CustomCallbackHandler<SigmaResponse<String>>(OSIniciadaActivity.this) {
                                @Override
                                protected String onSuccess(SigmaResponse<String> response) {
                                    if (response != null) {
                                        // A null data field becomes a single space, as in
                                        // OsDetailsActivity.
                                        String s = response.data != null ? response.data : " ";
                                        new AlertDialog.Builder(OSIniciadaActivity.this)
                                                .setTitle(getString(R.string.historico_os))
                                                .setMessage(s.replaceAll("<br>", "\n"))
                                                .setCancelable(true)
                                                .create()
                                                .show();
                                    } else {
                                        RetrofitClient.showCommunicationErrorMessage(OSIniciadaActivity.this);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onRequestDone() {
                                    // This handler closes the field's dialog directly rather than
                                    // through dismissProgress, so it relies on the dialog opened
                                    // just above still being the one held in the field.
                                    progressDialog.dismiss();
                                }
                            });
                }
            }
        });
    }

    /**
     * Starts the image picker with empty image and label lists. The chosen images come back in
     * onActivityResult under the given request code.
     */
    private void addImages(int code) {
        Intent it = new Intent(this, CarregarImagemActivity.class);
        it.putExtra(CarregarImagemActivity.IMAGES, new ArrayList<>());
        it.putStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS, new ArrayList<>());
        startActivityForResult(it, code);
    }


    /**
     * Builds the non-cancelable finish dialog, so only btnFechar or a valid confirmation close it.
     * It hides buttons by permission, order type and connectivity, wires each button to its
     * activity, and on confirm picks between offline completion, a pending-item update, or direct
     * conclusion.
     */
    private void MostraDialogCustomizada() {
        final View dialogView = getLayoutInflater().inflate(R.layout.descricao_finalizacao_servico_os, null);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .setTitle(R.string.lblTelaOSIniciadaPendeciaFinalizarServico)
                .show();

        final EditText descricao = dialogView.findViewById(R.id.inputText);
        final CheckBox checkConcluiOS = dialogView.findViewById(R.id.checkConcluirOS);

        final Button btnHorasParadas = dialogView.findViewById(R.id.lancarHorasParadas);
        final Button btnAssinatura = dialogView.findViewById(R.id.btn_assinar_exec);
        final Button btnFoto = dialogView.findViewById(R.id.btn_foto);
        final Button btnPeca = dialogView.findViewById(R.id.lancarPeca);
        // The field is also stored in et_pendencia so that onActivityResult can fill it with the
        // chosen pending item after this method has returned.
        final EditText etPendencia = et_pendencia = dialogView.findViewById(R.id.txtPendencia);
        final Button btnPendencia = dialogView.findViewById(R.id.lancarPendencia);
        final ImageButton btnClearPendencia = dialogView.findViewById(R.id.btnClearPendencia);

        final Button btnConfirmar = dialogView.findViewById(R.id.btnConfirmar);
        final Button btnFechar = dialogView.findViewById(R.id.btnFechar);
        final Button btnIntervencao = dialogView.findViewById(R.id.btn_intervencao);

        // For order types "3" and "4" the conclude option is hidden whatever the permissions are.
        if (os.TIP_OS_COD != null && (os.TIP_OS_COD.equals("3") || os.TIP_OS_COD.equals("4"))) {
            checkConcluiOS.setVisibility(View.GONE);
        }

        // se não tiver permissão de concluir os, esconder opção de "concluir os"
        if (!PermissoesChecker.temPermissao(OSIniciadaActivity.this, "concluiros")) {
            checkConcluiOS.setVisibility(View.GONE);
            btnHorasParadas.setVisibility(View.GONE);
        }

        // se não tiver permissão para calcular hora parada, esconder "calcular hora parada"
        if (!PermissoesChecker.temPermissao(OSIniciadaActivity.this, "os_calculo_hora_parada"))
            btnHorasParadas.setVisibility(View.GONE);

        if (!PermissoesChecker.temPermissao(OSIniciadaActivity.this, "lancar_pecas"))
            btnPeca.setVisibility(View.GONE);

        // For records whose OS_AFETAPR is "0", concluding also needs os_calculo_hora_parada.
        // Without it the conclude option is hidden here, even though the concluiros permission was
        // granted.
        if (OS_AFETAPR != null && OS_AFETAPR.equals("0")) {
            if (!PermissoesChecker.temPermissao(OSIniciadaActivity.this, "os_calculo_hora_parada"))
                checkConcluiOS.setVisibility(View.GONE);
        }

        // The pending-item controls are hidden only when the permission is missing and the device
        // is online; offline they stay visible whatever the permission.
        if (!PermissoesChecker.temPermissao(OSIniciadaActivity.this, "lancarpend_tempoimprod")) {
            if (SigmaUtils.verificaConexao(OSIniciadaActivity.this)) {
                btnPendencia.setVisibility(View.GONE);
                etPendencia.setVisibility(View.GONE);
                btnClearPendencia.setVisibility(View.GONE);
            }
        }

        if (!PermissoesChecker.temPermissao(OSIniciadaActivity.this, "ass_conclu_os"))
            btnAssinatura.setVisibility(View.GONE);

        // Photos are offered only online, because the upload in onActivityResult needs the server
        // right away.
        if (SigmaUtils.verificaConexao(this)) {
            btnFoto.setOnClickListener(v -> addImages(REQUEST_ADD_IMAGES));
        } else {
            btnFoto.setVisibility(View.GONE);
        }

        // The signature button starts hidden unless the checkbox is already checked when the
        // dialog opens; the click listener below then keeps it in step with the checkbox.
        if (!checkConcluiOS.isChecked())
            btnAssinatura.setVisibility(View.GONE);

        // The required intervention rules are fetched only when the intervention button is
        // shown, that is, with the permission and an order of type "1" (as in OsDetailsActivity).
        if (!PermissoesChecker.temPermissao(OSIniciadaActivity.this, "lancar_intervencao") || !"1".equals(os.TIP_OS_COD)) {
            btnIntervencao.setVisibility(View.GONE);
        } else {
            intervencao();
        }

        // Even when the permission and the order type allow it, the intervention button starts
        // hidden until the conclude box is checked.
        if(!checkConcluiOS.isChecked()){
            btnIntervencao.setVisibility(View.GONE);
        }

        // Each tap recomputes both buttons from the checkbox state and each button's own
        // permission: checked with the permission shows the button, anything else hides it.
        checkConcluiOS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkConcluiOS.isChecked() && PermissoesChecker.temPermissao(OSIniciadaActivity.this, "lancar_intervencao"))
                    btnIntervencao.setVisibility(View.VISIBLE);
                else
                    btnIntervencao.setVisibility(View.GONE);

                if (checkConcluiOS.isChecked() && PermissoesChecker.temPermissao(OSIniciadaActivity.this, "ass_conclu_os"))
                    btnAssinatura.setVisibility(View.VISIBLE);
                else
                    btnAssinatura.setVisibility(View.GONE);
            }
        });

        btnHorasParadas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The current horasParadas is passed as "value", and the result comes back under
                // request code 103, where onActivityResult reads the "value" extra.
                Intent it = new Intent(OSIniciadaActivity.this, TempoMaquinaParadaActivity.class);
                it.putExtra("OS_CODIGO", os.OS_CODIGO);
                it.putExtra("value", horasParadas);
                startActivityForResult(it, 103);
            }
        });

        btnPeca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parts screen receives the record as "model" and is started with request code
                // 102.
                Intent intent = new Intent(OSIniciadaActivity.this, PecaActivity.class);
                intent.putExtra("model", os); // passar a OS atual para a próxima tela
                startActivityForResult(intent, 102);
            }
        });

        btnPendencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OSIniciadaActivity.this, PendenciaActivity.class);
                startActivityForResult(intent, REQUEST_PENDENCIA);
            }
        });

        // A returned signature id lands in assinatura_cod, and concluirOs later sends it with the
        // closing form.
        btnAssinatura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OSIniciadaActivity.this, AssinaturaActivity.class);
                intent.putExtra("model", os);
                startActivityForResult(intent, REQUEST_ASSINATURA);
            }
        });

        // The returned cause, defect and solution codes are written into os, and
        // verifica_intervencao checks them before concluding.
        btnIntervencao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OSIniciadaActivity.this, LancarIntervencaoActivity.class);
                intent.putExtra("model", os);
                startActivityForResult(intent, INTERVENCAO_RETURN);
            }
        });

        // Clearing the field means the confirm handler sees an empty pending item and goes
        // straight to concluirOS.
        btnClearPendencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_pendencia.setText("");
            }
        });

        btnFechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // A blank or whitespace-only description only shows an alert and keeps the dialog open.
        // Otherwise the dialog closes, and the path depends on two things: whether offline work is
        // in progress, and whether the device is online.
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (descricao.getText().toString().trim().equalsIgnoreCase("")) {
                    String s = getResources().getString(R.string.msgTelaOSIniciadaPendeciaInformeDescricao);
                    SigmaUtils.MensagemAlerta(OSIniciadaActivity.this, "SIGMA Android", s);
                } else {
                    dialog.dismiss();

                    // The current offline work, if any, decides the path. When it exists it is
                    // completed with the description and the checkbox state before anything is
                    // sent to the server.
                    WorkOffline workOffline = SigmaApplication.getCurrentOfflineWork();
                    Log.d("workoffline", "===> workOffline work is null? " + workOffline);

                    if (workOffline != null) {
                        SigmaApplication.completeOfflineWork(descricao.getText().toString(), checkConcluiOS.isChecked());
                    }

                    if (SigmaUtils.verificaConexao(OSIniciadaActivity.this)) {
                        if (workOffline == null) {
                            // The pending code is the text before the first " - ", as written by
                            // onActivityResult. For example, "12 - Falta peça" sends "12".
                            // Conclusion then waits for updatePendencia to succeed.
                            String pendencia = et_pendencia.getText().toString();
                            if (!pendencia.isEmpty()) {
                                updatePendencia(pendencia.split(" - ")[0], checkConcluiOS.isChecked(), descricao.getText().toString()); // agendando para concluir depois de atualizar a pendência
                            } else {
                                Log.d("workoffline", "==> Valor de 'osCodigo':  " + osCodigo + " //  conclui? " + checkConcluiOS.isChecked());
                                concluirOS(osCodigo, checkConcluiOS.isChecked(), descricao.getText().toString());
                            }
                        } else {
                            // Online with offline work present, that work is synchronised instead
                            // of calling concluirOS for this screen.
                            SigmaApplication.syncOfflineWork(OSIniciadaActivity.this);
                        }
                    } else if (workOffline == null) {
                        // Offline with no pending offline work (the service was started online)
                        // nothing would keep the description: finishing needs the server.
                        SigmaUtils.MensagemAlerta(OSIniciadaActivity.this, "SIGMA Android", getString(R.string.precisaEstarOnline));
                    } else {
                        // Offline with offline work present, the description has already been
                        // stored by completeOfflineWork, so the screen just closes.
                        Toast.makeText(OSIniciadaActivity.this, "Serviço finalizado no modo offline", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Sets the record's pending item on the server, then continues into concluirOS with the same
     * conclude flag and description. If the server rejects the update, only a toast is shown,
     * nothing is concluded and the screen stays open.
     */
    void updatePendencia(String code, Boolean concluir_os, String descricao) {
        RetrofitClient
                .connect()
                .updatePendencia(osCodigo, code)
                .enqueue(new CustomCallbackHandler<SigmaResponse>(OSIniciadaActivity.this) {
                    @Override
                    protected String onSuccess(SigmaResponse response) {
                        if (response.isSuccess())
                            concluirOS(osCodigo, concluir_os, descricao);
                        else
                            Toast.makeText(getApplicationContext(), getString(R.string.pendencia_nlancada), Toast.LENGTH_LONG).show();
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {

                    }
                });
    }

    /**
     * Sends the end of the service. The intervention check runs first; then the end time is
     * registered through inserirHoras, followed by concluirOs when the conclude flag is set, or
     * the screen closes when it is not. A record that affects production but has no downtime stops
     * at a warning.
     */
    void concluirOS(String code, Boolean concluir_os, String descricao) {
        // If a required intervention field is still missing, nothing is sent and no progress
        // dialog is opened.
        if (!verifica_intervencao()) {
            Toast.makeText(getApplicationContext(), getString(R.string.lancar_inter_obri), Toast.LENGTH_LONG).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, "Aguarde", "Enviando fim do serviço...");

        // The date and the "HH:mm" time come from the device clock and are joined with "T", giving
        // a text like date + "T14:05". The offset "-0300" and the zone name sent with them are
        // fixed strings, not read from the device.
        String dt_fim_exec = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

        String h_fim_exec_time = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());

        String h_fim_exec = dt_fim_exec + "T" + h_fim_exec_time;

        // This branch concludes when the conclude flag is set and the downtime rule passes.
        // Example: afeta_producao true, horasParadas 0, permission present and concluir true makes
        // the condition false, and the next branch is false too, so the warning below is shown.
        // With horasParadas 90 instead, this branch runs.
        if (((afeta_producao && horasParadas > 0) ||
                !afeta_producao ||
                !PermissoesChecker.temPermissao(getBaseContext(), "os_calculo_hora_parada")) && concluir_os) {

            Log.d("workoffline", "==> afeta_producao is true! && horasParadas > 0  //" + (afeta_producao && horasParadas > 0 ? "true" : "false")
                    + "  \n// afeta_producao: " + (!afeta_producao ? "false" : "true")
                    + " // !PermissoesChecker.temPermissao" + !PermissoesChecker.temPermissao(getBaseContext(), " os_calculo_hora_parada")
                    + " \n // concluir_os: " + (!concluir_os ? "false" : "true"));

            RetrofitClient
                    .connect()
                    .inserirHoras(code, descricao.trim(), "-0300", h_fim_exec_time, h_fim_exec, h_fim_exec, "America/Sao_Paulo")
                    .enqueue(new CustomCallbackHandler<SigmaResponse>(OSIniciadaActivity.this) {
                        @Override
                        protected String onSuccess(SigmaResponse response) {
                            // concluirOs runs only after the end time is accepted, so the record
                            // is never closed without its end time. A refusal shows the server's
                            // error and leaves the screen open.
                            if (response.isSuccess()) {
                                Toast.makeText(OSIniciadaActivity.this, getResources().getString(R.string.tstTelaOSIniciadaPendeciaServicoFinilizacaoDeServico), Toast.LENGTH_LONG).show();

                                if (concluir_os)
                                    concluirOs();
                            } else {
                                Log.d("workoffline", "response 1: " + response.error_description);
                                Toast.makeText(OSIniciadaActivity.this, "Response 1: " + response.error_description, Toast.LENGTH_LONG).show();
                            }
                            return null;
                        }

                        @Override
                        protected void onRequestDone() {
                            dismissProgress();
                        }
                    });
        } else if (!concluir_os) {
            Log.d("workoffline", "==> concluir_os == false! ");

            // Without the conclude flag the end time is still registered. The screen closes in
            // onRequestDone, so it closes even when the server refuses the request.
            RetrofitClient
                    .connect()
                    .inserirHoras(code, descricao.trim(), "-0300", h_fim_exec_time, h_fim_exec, h_fim_exec, "America/Sao_Paulo")
                    .enqueue(new CustomCallbackHandler<SigmaResponse>(OSIniciadaActivity.this) {
                        @Override
                        protected String onSuccess(SigmaResponse response) {
                            if (response.isSuccess())
                                Toast.makeText(OSIniciadaActivity.this, getResources().getString(R.string.tstTelaOSIniciadaPendeciaServicoFinilizacaoDeServico), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(OSIniciadaActivity.this, response.error_description, Toast.LENGTH_LONG).show();

                            Log.d("workoffline", "reponse 2: " + response.error_description);

                            return null;
                        }

                        @Override
                        protected void onRequestDone() {
                            dismissProgress();
                            finish();
                        }
                    });
        } else {
            // Reached only with the conclude flag set, a record that affects production, no
            // downtime entered and the downtime permission granted. The progress dialog opened
            // above is closed here because no request is made.
            Toast.makeText(OSIniciadaActivity.this, getResources().getString(R.string.afetaproducaomaquinaparada), Toast.LENGTH_LONG).show();
            dismissProgress();
        }
    }

    /**
     * The field is null until the first dialog is shown, and the dialog may already be closed, so
     * both conditions are checked before dismissing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * A progress dialog still up when the activity is destroyed is closed together with it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    /**
     * Intervention field rules from the server. The list stays empty until intervencao receives a
     * successful reply, and an empty list makes verifica_intervencao pass.
     */
    List<Camposreq> listaCamposreq = new ArrayList<>();

    /**
     * Fetches which intervention fields are required. It is called only when the intervention
     * button is shown, and the reply arrives asynchronously, so a conclusion confirmed before it
     * arrives still sees the empty list.
     */
    public void intervencao() {
        RetrofitClient
                .connect()
                .getCamposIntervencao()
                .enqueue(new CustomCallbackHandler<SigmaResponse<List<Camposreq>>>(this) {
                    @Override
                    protected String onSuccess(SigmaResponse<List<Camposreq>> response) {

                        if (response != null && response.isSuccess())
                            listaCamposreq = response.data;

                        return null;
                    }

                    @Override
                    protected void onRequestDone() {

                    }
                });
    }

    /**
     * Returns false at the first rule marked REQUERIDO "S" whose matching code on the record is
     * null: DBDEFEITO checks DEF_CODIGO, DBCAUSA checks CAU_CODIGO and DBSOLUCAO checks
     * SOL_CODIGO. Any other CAMPO value is ignored, and an empty list returns true.
     */
    public boolean verifica_intervencao() {
        for (Camposreq c : listaCamposreq) {
            if (c.REQUERIDO.equals("S")) {
                if (c.CAMPO.equals("DBDEFEITO") && os.DEF_CODIGO == null) {
                    return false;
                } else if (c.CAMPO.equals("DBCAUSA") && os.CAU_CODIGO == null) {
                    return false;
                } else if (c.CAMPO.equals("DBSOLUCAO") && os.SOL_CODIGO == null) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Posts the multipart form that closes the record with status "C". On success it finishes
     * through super; on failure it shows the server error and finishes as well, so the screen
     * closes either way.
     */
    private void concluirOs() {
        progressDialog = ProgressDialog.show(this, "Aguarde", "Concluindo OS...");

        List<MultipartBody.Part> parts = new ArrayList<>();

        parts.add(MultipartBody.Part.createFormData("os_codigo", os.OS_CODIGO));
        parts.add(MultipartBody.Part.createFormData("os_status", "C"));
        parts.add(MultipartBody.Part.createFormData("tz", "-0300"));
        // The downtime goes out as a plain integer text, for example "90", and is "0" when no
        // value came back from TempoMaquinaParadaActivity.
        parts.add(MultipartBody.Part.createFormData("minutos_totais", String.valueOf(horasParadas)));

        // The cause, defect and solution parts are added only when present, so a record with no
        // intervention codes sends none of the three.
        if (os.CAU_CODIGO != null)
            parts.add(MultipartBody.Part.createFormData("cau_codigo", os.CAU_CODIGO));
        if (os.DEF_CODIGO != null)
            parts.add(MultipartBody.Part.createFormData("def_codigo", os.DEF_CODIGO));
        if (os.SOL_CODIGO != null)
            parts.add(MultipartBody.Part.createFormData("sol_codigo", os.SOL_CODIGO));

        // Sent every time; it is "0" when no signature was returned.
        parts.add(MultipartBody.Part.createFormData("assinatura_cod", String.valueOf(assinatura_cod)));

        RetrofitClient
                .connect()
                .finishOSApp(parts)
                .enqueue(new CustomCallbackHandler<SigmaResponse>(OSIniciadaActivity.this) {
                    @Override
                    protected String onSuccess(SigmaResponse response) {
                        if (response.isSuccess())
                            OSIniciadaActivity.super.finish();
                        else {
                            Toast.makeText(OSIniciadaActivity.this, "concluir_OS failure... " + response.error_description, Toast.LENGTH_LONG).show();
                            finish();
                        }
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                        dismissProgress();
                    }
                });
    }

    /**
     * Posts horasParadas for osCodigo and then closes the screen with a toast, without reading the
     * response's success flag.
     */
    private void tempoMaquinaParada() {
        progressDialog = ProgressDialog.show(OSIniciadaActivity.this, "Aguarde", "Lançando horas de máquina parada...");

        RetrofitClient
                .connect()
                .tempoMaquinaParada(osCodigo, String.valueOf(horasParadas))
                .enqueue(new CustomCallbackHandler<SigmaResponse>(OSIniciadaActivity.this) {
                    @Override
                    protected String onSuccess(SigmaResponse response) {
                        Toast.makeText(OSIniciadaActivity.this, getResources().getString(R.string.tstTelaOSIniciadaPendeciaLancamentoHoraMaquinaParada), Toast.LENGTH_LONG).show();
                        OSIniciadaActivity.this.finish();
                        return null;
                    }

                    @Override
                    protected void onRequestDone() {
                        dismissProgress();
                    }
                });
    }

    /**
     * Synchronous variant of concluding that posts os_codigo plus the GMT parameter from APIUtils.
     * It returns the text "true" only when the reply's success field reads "true" in any case, so
     * {"success":true} gives "true", {"success":false} gives "false", and any exception while
     * parsing, such as a malformed reply or a missing field, also gives "false".
     */
    public String RequisitaConclusaoOS(String OS_CODIGO) {
        String querystring = "os_codigo=" + OS_CODIGO + APIUtils.getParamGMT(false);
        String url = APIUtils.url("/os/concluir");

        String resposta = APIUtils.performPostCall(url, querystring);
        try {
            JSONObject object = new JSONObject(resposta);
            String retornoConclusao = object.getString("success");
            Log.d("Debugar", "o retorno da api fica assim: " + retornoConclusao);
            if (retornoConclusao.equalsIgnoreCase("true")) {
                retornoConclusao = "true";
            } else {
                retornoConclusao = "false";
            }
            return retornoConclusao;
        } catch (Exception e) {
            return "false";
        }
    }

    /**
     * Dispatches each returned screen by request code. Every branch needs RESULT_OK and non-null
     * data, so a cancelled screen leaves the current values as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // horasParadas changes only when the "value" extra is present; a result without it keeps
        // the earlier value.
        if (resultCode == Activity.RESULT_OK && requestCode == 103 && data != null) {
            if (data.hasExtra("value"))
                horasParadas = data.getIntExtra("value", 0);
        } else if (requestCode == REQUEST_ASSINATURA && resultCode == Activity.RESULT_OK && data != null) {
            // The id arrives as text and is parsed with Integer.valueOf, so a non-numeric id
            // throws here.
            if (data.hasExtra("id_assinatura"))
                assinatura_cod = Integer.valueOf(data.getStringExtra("id_assinatura"));

        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PENDENCIA && data != null) {
            // The field is written as "code - description", for example "12 - Falta peça", which
            // the confirm handler splits back on " - ".
            String code = data.getStringExtra(SELECT_ENTITY_CODE);
            String description = data.getStringExtra(SELECT_ENTITY_DESCRIPTION);
            et_pendencia.setText(code + " - " + description);

        } else if (resultCode == Activity.RESULT_OK && requestCode == INTERVENCAO_RETURN && data != null) {

            // Each code is overwritten even when its extra is missing, in which case it becomes
            // null and verifica_intervencao can then fail for that field.
            os.CAU_CODIGO = data.getStringExtra("CAU_CODIGO");
            os.DEF_CODIGO = data.getStringExtra("DEF_CODIGO");
            os.SOL_CODIGO = data.getStringExtra("SOL_CODIGO");

        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ADD_IMAGES && data != null) {
            ArrayList<Uri> imgs = (ArrayList<Uri>) data.getSerializableExtra(CarregarImagemActivity.IMAGES);
            ArrayList<String> labels = data.getStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS);
            // An empty or missing image list does nothing; otherwise the user must confirm before
            // any upload starts.
            if (imgs != null && imgs.size() > 0) {
                new AlertDialog.Builder(this)
                        .setMessage("Você deseja adicionar as imagens selecionadas a esta OS?")
                        .setPositiveButton("Sim", (d, i) -> {
                            // This dialog is local to the lambda, so dismissProgress and onDestroy
                            // do not close it; only the two dismiss calls below do.
                            ProgressDialog progressDialog = ProgressDialog.show(this, "Aguarde", "Anexando foto(s)...");
                            progressDialog.show();

                            List<MultipartBody.Part> parts = new ArrayList<>();
                            parts.add(MultipartBody.Part.createFormData("os_codigo", os.OS_CODIGO));

                            // The images are added as form parts next to os_codigo. When
                            // addImageForm returns null nothing is sent and the dialog is closed
                            // at once.
                            if (AberturaDeSSActivity.addImageForm(imgs, parts, this) != null) {
                                RetrofitClient.connect().sendFoto2(parts)
                                        .enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
                                            @Override
                                            protected String onSuccess(SigmaResponse response) {
                                                Log.i("teste", "responsedata: " + response);
                                                if (response.isSuccess())
                                                    Toast.makeText(OSIniciadaActivity.this, "Imagens anexadas com sucesso!", Toast.LENGTH_SHORT).show();
                                                else
                                                    RetrofitClient.showServerError(context, "Resposta do servidor: " + response.getErrorDescription());
                                                return null;
                                            }

                                            @Override
                                            public void onFailure(Call<SigmaResponse> call, Throwable t) {
                                                super.onFailure(call, t);
                                            }

                                            @Override
                                            protected void onRequestDone() {
                                                // Closes the upload dialog, separately from the
                                                // success toast or the server error shown in
                                                // onSuccess.
                                                progressDialog.dismiss();
                                            }
                                        });
                            } else {
                                Log.i("teste", "imgs == null");
                                progressDialog.dismiss();
                            }
                        })
                        .setNegativeButton("Não", null)
                        .show();
            }
        }
    }
}
