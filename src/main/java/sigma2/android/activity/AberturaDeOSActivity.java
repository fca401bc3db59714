/*
 * Builds a work-order (OS) opening form at run time from a list of field configurations, which
 * come from the server when online or from stored preferences when offline. Each rendered
 * configuration maps in `form` to a pair of views: the field itself and, for lookups and date or
 * hour fields, a button. Picking a value in a lookup activity or picker writes it into the field,
 * and lookups also trigger a hierarchy request that fills related fields and records codes in
 * `formFilterHelper` for filtering later lookups. On submit the required fields are validated and
 * the user confirms. The values are then sent as a multipart request, or saved locally under a
 * generated offline id. `createScreen` must have run before any handler that reads `form` or
 * `configs`.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.carrega_imagem.CarregarImagemActivity;
import sigma2.android.model.Assinatura;
import sigma2.android.model.Hierarquia;
import sigma2.android.model.OpenSSConfig;
import sigma2.android.model.Os;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.SigmaUtils;

public class AberturaDeOSActivity extends AppCompatActivity {

    /**
     * Field configurations in the order the server or preferences give them, with PRI_CODIGO
     * removed. Null until loading finishes; `validateForm` and `setHierarquia` iterate it.
     */
    private List<OpenSSConfig> configs;

    /**
     * Maps each rendered configuration to its views: `first` is an EditText or CheckBox, and
     * `second` is the lookup or picker Button or null. Hidden hierarchy fields are also kept here
     * so they can be filled and sent. `openOS` and `openOSOffline` only read it, so after a refused
     * submit the form keeps every field for the next one.
     */
    private HashMap<OpenSSConfig, Pair<View, View>> form;

    /**
     * Signature returned by the signature activity; only its COD is sent, and only by the online
     * path.
     */
    private Assinatura assinatura;

    /**
     * Nothing in this class assigns this, so the request code launched for the signature and
     * compared in `onActivityResult` is the int default 0.
     */
    private static int REQUEST_ASSINATURA_SOLICITANTE;
    /**
     * DATE_DIALOG_ID (101) and HOUR_DIALOG_ID (102) are the ids passed to `showDialog` and
     * switched on in `onCreateDialog`, so they must stay distinct.
     */
    private static final int TAG_KEY_VALUE = 101, TAG_KEY_ID = 102,
            HOUR_DIALOG_ID = 102, DATE_DIALOG_ID = 101;

    /**
     * Extra key under which a lookup activity returns the chosen code; `onActivityResult` reads
     * it.
     */
    public static String SELECT_ENTITY_CODE = "code";
    /**
     * Extra key for the chosen item's description, shown after the code as "code - description".
     */
    public static String SELECT_ENTITY_DESCRIPTION = "description";
    /**
     * Request code for every lookup activity; the field to fill is told apart by
     * `lastSelectedConfig`, not by this code.
     */
    public static int SELECT_ENTITY_REQUEST_CODE = 101;
    /**
     * Request code for the image activity, matched in `onActivityResult` to store the returned
     * images and labels.
     */
    public static int REQUEST_ADD_IMAGES = 134;

    /**
     * Variável para checkar o último campo selecionado na tela (PROC_CODIG, SET_CODIGO etc...)
     */
    private OpenSSConfig lastSelectedConfig;

    /**
     * Usado para lembrar os códigos dos campos já preenchidos ao buscar hierarquia
     */
    private HashMap<String, String> formFilterHelper = new HashMap<>();

    //imagens
    private ArrayList<Uri> images;
    /**
     * Labels that run parallel to `images`, kept so they can be handed back when the image
     * activity is reopened.
     */
    private ArrayList<String> imagesLabels;
    /**
     * Code taken from the launching intent when it has the "escolhido" extra; once the screen
     * exists it starts a hierarchy load.
     */
    private String qrCode = null;

    /**
     * Field name used as the hierarchy filter id together with `qrCode`.
     */
    private String qrCodeType = null;

    /**
     * Prefix for lookup button captions, built in `onCreate` with a trailing space.
     */
    public String textoConsultar;

    /**
     * Pads numbers to two digits: 5 becomes "05" and 12 stays "12". Used by the date and time
     * listeners.
     */
    DecimalFormat  twodigits;
    {
        // Instance initializer, so the formatter exists before any picker callback can run.
        twodigits = new DecimalFormat("00");
    }
    /**
     * Shows a loading layout and then fetches the field configurations. Online, the request runs
     * asynchronously and `createScreen` runs in its callback. Offline, cached parameters are used;
     * if none are cached, the loading layout stays on screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placeholder content until `createScreen` replaces it with its own `setContentView`.
        setContentView(R.layout.loading_layout);

        // The trailing space separates the prefix from the label, giving captions like prefix + "
        // " + label + "(s)".
        textoConsultar = getResources().getString(R.string.lblTelaAberturaDeSSConsultar) + " " ;
        Log.i("ana souza", "abertura de OS");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A scan result carries the field type in "escolhido" and the scanned code in "codigo";
        // both are needed later by `createScreen`.
        if(getIntent().hasExtra("escolhido")){
            qrCode = getIntent().getStringExtra("codigo");
            qrCodeType = getIntent().getStringExtra("escolhido");
        }
        // The connectivity check decides where the field list comes from; it is repeated at submit
        // time, so the two can differ.
        if (SigmaUtils.verificaConexao(this)) {
            //get os system params
            RetrofitClient.connect().getOsSystemParams().enqueue(new CustomCallbackHandler<SigmaResponse<List<OpenSSConfig>>>(this) {
                @Override
                protected String onSuccess(SigmaResponse<List<OpenSSConfig>> response) {
                    if (response != null) {
                        if (response.data != null && response.data.size() > 0) {
                            List<OpenSSConfig> result = response.data;
                            /**
                             * remove o item PRI_CODIGO da lista de campos do form
                             */
                            OpenSSConfig openSSConfig = null;
                            // The loop keeps the last PRI_CODIGO match. If there is none,
                            // `remove(null)` finds nothing to remove and the list stays unchanged.
                            for (OpenSSConfig mCurConfig : result) {
                                if (mCurConfig.name.equalsIgnoreCase("PRI_CODIGO")) {
                                    openSSConfig = mCurConfig;
                                }
                            }
                            result.remove(openSSConfig);

                            // Assigned before `createScreen` because that method reads `configs`.
                            configs = result;
                            createScreen();
                        } else {
                            // Reached when the server answers with an empty or missing list; no
                            // form is built, so the loading layout remains.
                            SigmaUtils.MensagemAlertaErro(context, "Erro ao carregar configuração do formulário", "Servidor não retornou os dados do formulário! Sessão expirou, saia (fazer logout) e faça login novamente!");
                        }
                    }
                    return null;
                }

                @Override
                protected void onRequestDone() {
                }
            });
        } else {
            Log.i("teste", "sem conexao");
            // Offline fallback to the configuration stored in preferences; a null result leaves
            // the loading layout in place.
            configs = SigmaApplication.prefs.getSystemParams();
            if (configs != null)
                createScreen();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes at once, so any values typed into the form are discarded without a prompt.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Cria um editText de acordo com o OpenSSConfig
     *
     * @param openSSConfig
     * @return
     */
    private EditText createEditTextView(OpenSSConfig openSSConfig, boolean isFocusable, boolean isInvisible) {
        // Builds a form field with a trash icon at its right edge. The hint is red when the field
        // is required. When `isFocusable` is false, the field can only be filled by a lookup or
        // picker, and when `isInvisible` is true it is hidden. The config name is stored under the
        // R.string.id tag for the clear logic.
        EditText edit = new EditText(this);

        edit.setHint(openSSConfig.label);

        Drawable m = getResources().getDrawable(R.drawable.lixo);
        // `setCompoundDrawables` draws with the drawable's own bounds, so they must be set here or
        // the icon would have no size.
        m.setBounds(0, 0, m.getIntrinsicWidth(), m.getIntrinsicHeight());
        edit.setCompoundDrawables(null, null, m, null);

        if (openSSConfig.isRequerido()) {
            edit.setHintTextColor(Color.RED);
        } else {
            edit.setHintTextColor(getResources().getColor(R.color.viewfinder_mask));
        }

        edit.setFocusable(isFocusable);

        // The touch listener reads this tag to know which filter entry to drop and which
        // dependents to clear.
        edit.setTag(R.string.id, openSSConfig.name);
        edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View theView, MotionEvent event) {
                // Only the finger lift counts, so a drag that starts on the icon does not clear
                // the field.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The touch counts as hitting the icon when its x is within the icon's width
                    // of the view's right edge. For example, with the right edge at 700 and a
                    // 48-wide icon, x ≥ 652 clears the field.
                    if (event.getRawX() >= (theView.getRight() - ((EditText) theView)
                            .getCompoundDrawables()[2].getBounds().width())) {
                        // toque no ícone de limpar à direita
                        ((EditText) theView).setText("");
                        // Drops this field's remembered code so that later lookups are not
                        // filtered by a value the user removed.
                        formFilterHelper.remove(theView.getTag(R.string.id).toString());
                        // Only non-focusable lookup fields clear their dependent fields; plain
                        // text fields only empty themselves.
                        if (!theView.isFocusable()) {
                            clear(theView.getTag(R.string.id).toString());
                        }
                        // Consuming the event stops the EditText from also handling the tap.
                        return true;
                    }
                }

                // Returning false lets normal EditText touch handling continue, such as focus and
                // cursor placement.
                return false;
            }
        });
        if (isInvisible) {
            // GONE keeps the field in `form` without taking layout space, so hierarchy results can
            // still fill it and it is still sent on submit.
            edit.setVisibility(View.GONE);
        }
        return edit;
    }

    /**
     * Cria um button de acordo com o OpenSSConfig
     *
     * @param openSSConfig
     * @return
     */
    private Button createButtonView(OpenSSConfig openSSConfig) {
        // Creates the action button paired with a field. Date and hour fields get the plain label,
        // and others get "Consultar"-style lookup text. The config is stored as the view tag so
        // the click handler knows which field to act on.
        Button button = new Button(this);
        if(!openSSConfig.isDateField() && !openSSConfig.isHourField()){
            button.setText(textoConsultar + openSSConfig.label + "(s)");
        } else{
            button.setText(openSSConfig.label);
        }
        button.setBackgroundResource(R.drawable.shapebutton_foto);
        button.setTextColor(Color.WHITE);

        Drawable m = getResources().getDrawable(R.drawable.search);
        // Fixed 30×30 pixel bounds for the search icon; without bounds `setCompoundDrawables`
        // would draw nothing.
        m.setBounds(0, 0, 30, 30);
        button.setCompoundDrawables(m, null, null, null);
        button.setTag(openSSConfig);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open select entity activity
                OpenSSConfig sslabel = (OpenSSConfig) view.getTag();
                // Date and hour buttons record the field in `lastSelectedConfig` before opening
                // the dialog, because the picker listeners read it to find the target field.
                if (sslabel != null) {
                    if (sslabel.isDateField()) {
                        lastSelectedConfig = sslabel;
                        showDialog(DATE_DIALOG_ID);
                    } else if (sslabel.isHourField()) {
                        lastSelectedConfig = sslabel;
                        showDialog(HOUR_DIALOG_ID);
                    } else {
                        openSelectEntityActivity(sslabel);
                    }
                }
            }
        });
        return button;
    }

    /**
     * Abre uma activity para seleção de entidade passando o filtro, code e description por parametro
     *
     * @param openSSConfig
     */
    private void openSelectEntityActivity(OpenSSConfig openSSConfig) {
        // Launches the lookup activity for a field name, passing every code chosen so far as a
        // filter. Names outside the switch return without launching anything, but
        // `lastSelectedConfig` has already been changed by then.
        Log.d("AberturaDeSSActivity", "openSelectEntityActivity: " + openSSConfig.name);

        // Set before launching so that `onActivityResult` writes the chosen value into this field.
        lastSelectedConfig = openSSConfig;

        Intent intent;

        switch (openSSConfig.name) {
            case "TAG_CODIGO":
                intent = new Intent(this, TagActivity.class);
                break;
            case "MAQ_CODIGO":
                intent = new Intent(this, MaquinaActivity.class);
                break;
            case "PROC_CODIG":
                intent = new Intent(this, ProcessoActivity.class);
                break;
            case "CEL_CODIGO":
                intent = new Intent(this, CelulaActivity.class);
                break;
            case "CC_CODIGO":
                intent = new Intent(this, CentroDeCustoActivity.class);
                break;
            case "EQUI_CODIG":
                intent = new Intent(this, EquipamentoActivity.class);
                break;
            case "TIP_OS_COD":
                intent = new Intent(this, TipoOSActivity.class);
                break;
            case "DEP_CODIGO":
                intent = new Intent(this, DepartamentosActivity.class);
                break;
            case "FUNCI_CODI":
                intent = new Intent(this, FuncionarioActivity.class);
                break;
            case "SET_CODIGO":
                intent = new Intent(this, SetorActivity.class);
                break;
            case "PRIORIDADE":
                intent = new Intent(this, PrioridadeActivity.class);
                break;
            case "SER_P_CODI":
                intent = new Intent(this, ServicoPadraoActivity.class);
                break;
            case "AREA_CODIG":
                intent = new Intent(this, AreaExecucaoActivity.class);
                break;
            case "SINT_CODIG":
                intent = new Intent(this, SintomaActivity.class);
                break;
            case "OS_SOLICIT":
                intent = new Intent(this, UsuarioActivity.class);
                break;
            default:
                return;
        }

        // Each remembered code travels as an extra keyed by field name, such as SET_CODIGO → "12",
        // so the lookup can filter by the parent values already chosen.
        for (Map.Entry<String, String> entry : formFilterHelper.entrySet()) {
            if (entry != null) {
                intent.putExtra(entry.getKey().toString(), entry.getValue().toString());
            }
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivityForResult(intent, SELECT_ENTITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are told apart by request code, and each branch also requires RESULT_OK and a
        // non-null intent, so cancelled activities change nothing.
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == SELECT_ENTITY_REQUEST_CODE && resultCode == RESULT_OK && intent != null) {
            // Finds the views of the field that launched the lookup; a null pair skips the whole
            // update.
            Pair<View, View> pair = form.get(lastSelectedConfig);

            if (pair != null && pair.first != null) {
                String code = intent.getStringExtra(SELECT_ENTITY_CODE);

                // Display text is "code - description", for example "12 - Caldeiraria". `openOS`
                // later splits this on " - " to get the store name for DEP_CODIGO.
                String textValue = code + " - " + intent.getStringExtra(SELECT_ENTITY_DESCRIPTION);

                //seta a textbox com o valor selecionado na activity
                ((EditText) pair.first).setText(textValue);

                pair.first.setTag(R.string.value, "cod:" + code);

                // Remembers the code so that later lookups receive it as a filter extra.
                formFilterHelper.put(lastSelectedConfig.name, code);

                /**
                 * Busca a hierarquia
                 */
                loadHierarchy(lastSelectedConfig.name, code);
            }
        } else if( requestCode == REQUEST_ADD_IMAGES && resultCode == RESULT_OK && intent != null){
            // Replaces any earlier selection with the full list returned by the image activity.
            images = (ArrayList<Uri>) intent.getSerializableExtra(CarregarImagemActivity.IMAGES);
            imagesLabels = intent.getStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS);
        } else if(requestCode == REQUEST_ASSINATURA_SOLICITANTE && resultCode == RESULT_OK && intent != null){
            // Kept until submit, when its COD is added to the request.
            assinatura = (Assinatura) intent.getSerializableExtra("assinatura");
            Log.i("teste", "assinatura está ok? : "+ (assinatura != null));
        }
    }

    /**
     * Builds the whole form. Visible entity fields are rendered by kind: text as an editable
     * EditText; checkbox as a CheckBox; date or hour as a locked EditText plus a picker button;
     * any other field as a locked EditText plus a lookup button. Visible fields with a non-null
     * `isBoolean` that are not date or hour get no views. Hidden hierarchy fields become GONE
     * EditTexts. Only configs with a first view enter `form`, and that map is all that validation
     * and submit see.
     */
    private void createScreen() {
        // A fresh map on each build, so views from an earlier build are never looked up.
        form = new HashMap<>();

        LinearLayout lLayout = new LinearLayout(this);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        lLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lLayout.setPadding(20, 10, 20, 20);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (configs != null) {
            for (OpenSSConfig config : configs) {
                if (config.isVisivel() && config.isEntityField()) {
                    Pair<View, View> ssFields = new Pair<>(null, null);
                    // The branch order matters: a field flagged both as text and as date is
                    // treated as text.
                    if (config.isTextField()) {
                        ssFields = new Pair<>(createEditTextView(config, true, false), null);
                    } else if (config.isCheckBoxField()) {
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(config.label);
                        ssFields = new Pair<>(checkBox, null);
                    } else if (config.isDateField() || config.isHourField() || config.isBoolean != null) {
                        if (config.isDateField() || config.isHourField()) {
                            ssFields = new Pair<>(createEditTextView(config, false, false), createButtonView(config));
                        }
                    } else {
                        ssFields = new Pair<>(createEditTextView(config, false, false), createButtonView(config));
                    }
                    // Only configs that produced a view are registered, so `validateForm` skips
                    // the rest.
                    if (ssFields.first != null) {
                        form.put(config, ssFields);
                        lLayout.addView(ssFields.first);
                    }
                    if (ssFields.second != null) {
                        lLayout.addView(ssFields.second);
                    }
                } else {
                    // Hidden fields are kept only when they are not date, hour or boolean fields
                    // and `SigmaUtils.isHierarquia` accepts the name, so hierarchy results have
                    // somewhere to land.
                    if (!config.isDateField() && !config.isHourField() && config.isBoolean == null) {
                        if (SigmaUtils.isHierarquia(config.name) && config.isEntityField()) {
                            Pair<View, View> invisibleFields = new Pair<>(createEditTextView(config, false, true), null);
                            if (invisibleFields.first != null) {
                                form.put(config, invisibleFields);
                                lLayout.addView(invisibleFields.first);
                            }
                            if (invisibleFields.second != null) {
                                lLayout.addView(invisibleFields.second);
                            }
                        }
                    }
                }
            }
        }

        // Shared layout parameters giving the bottom buttons full width and 10 pixels of margin
        // above and below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(0,10,0,10);
        // Photo and signature buttons exist only when online; the offline save path carries
        // neither images nor a signature.
        if(SigmaUtils.verificaConexao(this)){
            //carregar fotos
            Button btnAddImages = new Button(this);
            btnAddImages.setLayoutParams(lp);
            btnAddImages.setText(getResources().getString(R.string.btnTelaAberturaDeSSAdicionarFoto));
            btnAddImages.setBackgroundResource(R.drawable.shapebutton_foto);
            btnAddImages.setTextColor(Color.WHITE);
            // The image activity returns under REQUEST_ADD_IMAGES, handled in `onActivityResult`.
            btnAddImages.setOnClickListener(btnAddImagesClickListener);
            Drawable m = getResources().getDrawable(R.drawable.ic_launcher_camera);
            m.setBounds(0, 0, 30, 30);
            btnAddImages.setCompoundDrawables(m, null, null, null);
            //Assinatura
            Button btn_add_assinatura = new Button(this);
            btn_add_assinatura.setLayoutParams(lp);
            btn_add_assinatura.setText("Adicionar Assinatura");
            btn_add_assinatura.setBackgroundResource(R.drawable.shapebutton_foto);
            btn_add_assinatura.setTextColor(Color.WHITE);
            btn_add_assinatura.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(AberturaDeOSActivity.this, AssinaturaActivity.class);
                    startActivityForResult(i, REQUEST_ASSINATURA_SOLICITANTE);
                }
            });

            lLayout.addView(btnAddImages);
            lLayout.addView(btn_add_assinatura);
        }

        Button btnOpenSS = new Button(this);
        btnOpenSS.setText(getResources().getString(R.string.btnTelaAberturaDeSSAbrirSSAbrirOS));
        btnOpenSS.setBackgroundResource(R.drawable.shapebutton_salvar);
        btnOpenSS.setTextColor(Color.WHITE);
        // The submit button is always added last, below all fields.
        btnOpenSS.setOnClickListener(btnOpenSSClickListener);
        btnOpenSS.setLayoutParams(lp);

        lLayout.addView(btnOpenSS);

        scrollView.addView(lLayout);

        // Replaces the loading layout with the built form.
        setContentView(scrollView);

        // The QR-driven hierarchy load runs only after `form` exists, because `setHierarquia`
        // writes into its views.
        if(qrCode != null){
                loadHierarchy(qrCodeType, qrCode);
            }

    }


    /**
     * OnClickListener do botão que inicia o carregador de imagens
     * Começa a activity "CarregarImagemActivity"
     */
    private View.OnClickListener btnAddImagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //chama a activity para tirar a foto e adicionar texto
            Intent intent = new Intent(AberturaDeOSActivity.this, CarregarImagemActivity.class);
            //verifica se o usuario ja carregou imagens antes
            if(images != null && images.size() > 0){
                intent.putExtra(CarregarImagemActivity.IMAGES, images);
                intent.putStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS, imagesLabels);
            }
            startActivityForResult(intent, REQUEST_ADD_IMAGES);
        }
    };

    /**
     * Submit runs validation first; only a valid form reaches the confirmation dialog.
     */
    private View.OnClickListener btnOpenSSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateForm()) {
                confirmOpenSS();
            } else {
                mensagemAlertaErro("SIGMA Android", getResources().getString(R.string.msgTelaAberturaDeSSValidacaoCampos));
            }
        }
    };

    //modal para confirmar abertura de OS
    public void confirmOpenSS() {
        // Only the positive button acts. Connectivity is checked again at that moment, so a form
        // built online can still be saved offline.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            if (SigmaUtils.verificaConexao(AberturaDeOSActivity.this))
                                openOS();
                            else
                                openOSOffline();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        String message = getResources().getString(R.string.confirmaraberturaos);
        String posButton = getResources().getString(R.string.btnGeralSim);
        String negButton = getResources().getString(R.string.btnGeralNao);
        AlertDialog.Builder builder = new AlertDialog.Builder(AberturaDeOSActivity.this);
        builder.setMessage(message).setPositiveButton(posButton, dialogClickListener)
                .setNegativeButton(negButton, dialogClickListener).show();
    }


    /**
     * Returns false as soon as a required, rendered field has an empty EditText. Required configs
     * missing from `form` and CheckBoxes never block submission. `second` holds a Button, which is
     * not an EditText, so in practice only the first view is checked.
     */
    private boolean validateForm() {
        // Relies on `configs` being non-null, which holds once the form button exists, because
        // `createScreen` made it.
        for (OpenSSConfig config : configs) {
            if (config.isRequerido()) {
                Pair<View, View> viewTag = form.get(config);

                if (viewTag != null) {
                    if (viewTag.first instanceof EditText) {
                        if (((EditText) viewTag.first).getText().toString().isEmpty())
                            return false;
                    }
                    if (viewTag.second instanceof EditText) {
                        if (((EditText) viewTag.second).getText().toString().isEmpty())
                            return false;
                    }
                }
            }
        }
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////


    public void mensagemAlerta(String title, String mensagem) {
        //Tratamento para notificação no handset
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(mensagem);
        // define um botão neutro
        builder.setNeutralButton("Ok", null);
        // cria o AlertDialog
        builder.show();

    }

    /**
     * After OK, opens ConsultaOSActivity and finishes this one; both the online success path and
     * the offline save end here.
     */
    public void mensagemAlertaRedirect(String title, String mensagem) {

        //Tratamento para notificação no handset

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(mensagem);
        builder.setIcon(R.drawable.confimado);
        // define um botão como positivo
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                Intent it = new Intent(AberturaDeOSActivity.this,
                        ConsultaOSActivity.class);
                startActivity(it);
                finish();
            }
        });

        // cria o AlertDialog
        builder.show();

    }

    /**
     * Error dialog whose OK button only closes it; the form stays as it was.
     */
    public void mensagemAlertaErro(String title, String mensagem) {

        //Tratamento para notificação no handset

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(mensagem);
        builder.setIcon(R.drawable.erro);
        // define um botão como positivo
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });

        // cria o AlertDialog
        builder.show();

    }

    ////////////////////////////////////////////////////////////////////////////////////


    /**
     * Abre a OS no servidor
     */
    private void openOS() throws ParseException {
        // Sends the form to the server as multipart parts: the emission time, the optional
        // signature code, one part per form field, OS_DESCRIC and DEP_CODIGO (composed once after
        // the loop), and any images. The progress dialog is closed when the request finishes.
        final ProgressDialog pg = ProgressDialog.show(this, "Aguarde", "Abrindo OS...");
        pg.show();

        List<MultipartBody.Part> formParams = new ArrayList<>();
        // Only the hour is sent as OS_HORAEMI.
        Date hoje = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String horaFormatada = sdf.format(hoje);

        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
        String dataFormatada = sdf2.format(hoje);

        // Emission time in 24-hour HH:mm, for example "14:05".
        formParams.add(MultipartBody.Part.createFormData("OS_HORAEMI", horaFormatada));

        if(assinatura != null){
            Log.i("teste","entrou em cod_assinatura != null");
            formParams.add(MultipartBody.Part.createFormData("ASSINATURA_SOLIC_COD", String.valueOf(assinatura.COD)));
        }

        String loja_nome = "", os_desc= "", loja_cod="";

        Iterator<Map.Entry<OpenSSConfig, Pair<View, View>>> inter = form.entrySet().iterator();
        while (inter.hasNext()) {
            Map.Entry<OpenSSConfig, Pair<View, View>> entry = inter.next();

            OpenSSConfig openSSConfig = entry.getKey();
            Pair<View, View> pair = entry.getValue();

            String value = "";

            if (openSSConfig.isTextField()) {
                value = ((EditText) pair.first).getText().toString();
            } else if (openSSConfig.isCheckBoxField()) {
                CheckBox checkBox = (CheckBox) pair.first;
                // OS_AFETAPR is sent inverted, with checked as "0" and unchecked as "1". OS_RETRAB
                // is sent as "S" or "N". Any other checkbox name sends "".
                if (openSSConfig.name.equals("OS_AFETAPR")) {
                    value = checkBox.isChecked() ? "0" : "1";
                } else if (openSSConfig.name.equals("OS_RETRAB")) {
                    value = checkBox.isChecked() ? "S" : "N";
                }
            } else if (openSSConfig.isDateField() || openSSConfig.isHourField()) {
                value = ((EditText) pair.first).getText().toString();
                if (!value.isEmpty()) {
                    // Text shown as dd/MM/yyyy is parsed with dd/M/yyyy, which also accepts
                    // two-digit months, and is sent as yyyy-M-dd. For example, day 05 and month 09
                    // become year-9-05.
                    if (openSSConfig.name.equals("OS_DATATER") || openSSConfig.name.equals("OS_DATAEQU")) {
                        SimpleDateFormat sdf3 = new SimpleDateFormat("dd/M/yyyy");
                        Date d = sdf3.parse(value);
                        SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-M-dd");
                        value = sdf4.format(d);
                    } else if (openSSConfig.name.equals("OS_HORAEQU")) {
                        SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
                        Date d = sdf3.parse(value);
                        SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
                        value = sdf4.format(d);
                    }
                } else {
                    value = "";
                }
            } else {
                // Lookup fields send the code from the "cod:12" tag, giving "12". A missing tag,
                // or one that splits into more than two parts, sends "".
                Object valueObject = pair.first.getTag(R.string.value);
                if (valueObject != null) {
                    String itemValue = (String) valueObject;
                    if (itemValue.contains(":")) {
                        String[] splittedItems = itemValue.split(":");
                        if (splittedItems.length == 2) {
                            value = splittedItems[1];
                        }
                    }
                }
                /**
                 * Pega o nome da loja (DEP_CODIGO) para enviar no campo "Descrição" da abertura
                 */
                if(openSSConfig.name.equalsIgnoreCase("DEP_CODIGO") && value.length() >0){
                    // The label "12 - Centro-Sul" split once on " - " gives "Centro-Sul" as the
                    // second part. The label must contain a " - ", or indexing [1] fails.
                    String[] desc = ((TextView) pair.first).getText().toString().split(" - ", 2);
                    loja_nome = desc[1].trim();
                    loja_cod = value;

                    Log.d("teste", "valor da de DEP_CODIGO: "+value +" // loja name: "+loja_nome);

                }
            }

            if(openSSConfig.name.equalsIgnoreCase("OS_DESCRIC") && value.length() >0){
                os_desc = value;
            }

            // These two names are held back and sent once after the loop, so they never appear
            // twice.
            if (!openSSConfig.name.equalsIgnoreCase("OS_DESCRIC") && !openSSConfig.name.equalsIgnoreCase("DEP_CODIGO")) {
                MultipartBody.Part parameter = MultipartBody.Part.createFormData(openSSConfig.name, value);
                formParams.add(parameter);
            }
        }

        // With a store, the description becomes desc + " Loja: " + name, for example "Vazamento
        // Loja: Centro". Without one, the typed description is sent with an empty DEP_CODIGO; with
        // neither, both are sent empty.
        if(loja_nome.length() > 0){
            String curName = os_desc + " Loja: " +loja_nome;
            formParams.add(MultipartBody.Part.createFormData("OS_DESCRIC", curName));
            formParams.add(MultipartBody.Part.createFormData("DEP_CODIGO", loja_cod));
            Log.d("teste", "=====> depCode>0    DEP_CODE: " + loja_cod+"  OS_DESCRIC: "+curName);
        } else if(os_desc.length() > 0) {
            formParams.add(MultipartBody.Part.createFormData("OS_DESCRIC", os_desc));
            formParams.add(MultipartBody.Part.createFormData("DEP_CODIGO", ""));
            Log.d("teste", "=====> osDescription>0    DEP_CODE: " + loja_cod+"  OS_DESCRIC: "+os_desc);
        } else{
            formParams.add(MultipartBody.Part.createFormData("OS_DESCRIC", ""));
            formParams.add(MultipartBody.Part.createFormData("DEP_CODIGO", ""));
            Log.d("teste", "=====> XX DEP_CODE: " + loja_cod+"  OS_DESCRIC: "+os_desc);
        }


        /*
            Verifica se tem imagens para fazer upload
         */
        if (images != null && images.size() > 0) {

            // Image parts are appended by AberturaDeSSActivity's helper into the same list before
            // the request is built; at an image it cannot decode it names it and returns null, and
            // the OS is not sent without it.
            if (AberturaDeSSActivity.addImageForm(images, formParams, AberturaDeOSActivity.this) == null) {
                pg.dismiss();
                return;
            }
        }

        Call<Os.OpenOSResponse> call = RetrofitClient.connect().openOS(formParams);

        call.enqueue(new CustomCallbackHandler<Os.OpenOSResponse>(this) {
            @Override
            protected String onSuccess(Os.OpenOSResponse response) {
                // On success, shows the new OS id and redirects to the OS list; otherwise, shows
                // the server's error text and stays on this screen.
                if (response.isSuccess()) {
                    mensagemAlertaRedirect("SIGMA Android", "OS " + response.id + " " + getString(R.string.msgTelaAberturaDeSSAbertaComSucesso));
                } else {
                    SigmaUtils.MensagemAlerta(context,"Erro ao abrir OS", response.error);
                }

                return null;
            }

            @Override
            protected void onRequestDone() {
                // Closes the progress dialog here rather than in `onSuccess`, so the request-done
                // path handles it.
                pg.dismiss();
            }
        });
    }


    /**
     * Guarda a OS localmente
     * Depois o usuario tem que fazer upload para o servidor
     *
     * @throws ParseException
     */
    private void openOSOffline() throws ParseException {
        // Saves the form locally for a later upload. Each field is put into a name → value map,
        // and the map is turned into an Os through a Gson round trip, so only keys matching Os
        // fields survive. Unlike the online path, DEP_CODIGO and OS_DESCRIC are stored as plain
        // fields, and no images or signature are kept.
        final ProgressDialog pg = ProgressDialog.show(this, "Aguarde", "Abrindo OS...");
        pg.show();

        HashMap<String, String> json = new HashMap<>();
        Date hoje = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String horaFormatada = sdf.format(hoje);

        json.put("OS_HORAEMI", horaFormatada);

        Iterator<Map.Entry<OpenSSConfig, Pair<View, View>>> inter = form.entrySet().iterator();
        while (inter.hasNext()) {
            Map.Entry<OpenSSConfig, Pair<View, View>> entry = inter.next();

            OpenSSConfig openSSConfig = entry.getKey();
            Pair<View, View> pair = entry.getValue();

            String value = "";

            if (openSSConfig.isTextField()) {
                value = ((EditText) pair.first).getText().toString();
            } else if (openSSConfig.isCheckBoxField()) {
                CheckBox checkBox = (CheckBox) pair.first;
                if (openSSConfig.name.equals("OS_AFETAPR")) {
                    value = checkBox.isChecked() ? "0" : "1";
                } else if (openSSConfig.name.equals("OS_RETRAB")) {
                    value = checkBox.isChecked() ? "S" : "N";
                }
            } else if (openSSConfig.isDateField() || openSSConfig.isHourField()) {
                value = ((EditText) pair.first).getText().toString();
                if (!value.isEmpty()) {
                    if (openSSConfig.name.equals("OS_DATATER") || openSSConfig.name.equals("OS_DATAEQU")) {
                        SimpleDateFormat sdf3 = new SimpleDateFormat("dd/M/yyyy");
                        Date d = sdf3.parse(value);
                        SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-M-dd");
                        value = sdf4.format(d);
                    } else if (openSSConfig.name.equals("OS_HORAEQU")) {
                        SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm");
                        Date d = sdf3.parse(value);
                        SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");
                        value = sdf4.format(d);
                    }
                } else {
                    // An empty date or hour is stored as null here, while the online path sends
                    // "".
                    value = null;
                }
            } else {
                Object valueObject = pair.first.getTag(R.string.value);
                if (valueObject != null) {
                    String itemValue = (String) valueObject;
                    if (itemValue.contains(":")) {
                        String[] splittedItems = itemValue.split(":");
                        if (splittedItems.length == 2) {
                            value = splittedItems[1];
                        }
                    }
                }
            }

            json.put(openSSConfig.name, value);
        }

        Gson gson = new Gson();

        // Serializing the map and parsing it back as Os copies each value into the Os field with
        // the same name.
        Os os = gson.fromJson(gson.toJson(json), Os.class);
        // The id is assigned after conversion, so no form key can overwrite it.
        os.OS_CODIGO = gerarIdOffline();

        SigmaApplication.prefs.saveOsOfflineNew(os);

        pg.dismiss();

        // Tells the user the local code so the saved OS can be found before it is synchronized.
        mensagemAlertaRedirect("Sigma Android", "OS gerada no modo offline!\nCódigo: " + os.OS_CODIGO + "\nQuando estiver em uma rede móvel ou Wi-fi, sincronize os dados para salvá-la no banco de dados do sistema");
    }

    private String gerarIdOffline() {
        // Uses the current milliseconds without their first two digits; for example, 1234567890123
        // gives "OFF-34567890123".
        String id = "OFF-" + String.valueOf(System.currentTimeMillis()).substring(2);

        List<Os> offOss = SigmaApplication.prefs.getOsOffline();
        Iterator<Os> it = offOss.iterator();

        while (it.hasNext()) {
            // On a clash with a stored offline OS, a new id is generated and the loop stops,
            // because the recursive call has already checked the whole list itself.
            if (it.next().OS_CODIGO.equals(id)) {
                id = gerarIdOffline();
                break;
            }
        }

        return id;
    }

    private void loadHierarchy(String filterId, String filterValue) {
        // Requests the related items for one field value and passes them to `setHierarquia`; the
        // progress dialog closes when the request is done.
        final ProgressDialog pg = ProgressDialog.show(this, "Aguarde", "Carregando itens relacionados");
        pg.show();

        Call<Hierarquia> call = RetrofitClient.connect().getHierarquia(filterId, filterValue);
        call.enqueue(new CustomCallbackHandler<Hierarquia>(this) {
            @Override
            protected String onSuccess(Hierarquia resultHierarquia) {

                setHierarquia(resultHierarquia);

                return null;
            }

            @Override
            protected void onRequestDone() {
                pg.dismiss();
            }
        });
    }

    //modal para selecionar data e hora
    @Override
    protected Dialog onCreateDialog(int id) {
        // Pickers start at the current date and time. Managed dialogs are created once per id and
        // then reused, which works because the listeners read `lastSelectedConfig` only when a
        // value is set.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this,
                        mDateSetListener,
                        year, month, day);
            case HOUR_DIALOG_ID:
                return new TimePickerDialog(this,
                         mTimeSetListener, hour, min, true);
        }
        // Ids other than the two dialog ids get no dialog.
        return null;
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    // The month arrives zero-based, so it is shifted by one. For example, day 5
                    // and month index 8 display as "05/09/" followed by the year.
                    String day = twodigits.format(dayOfMonth);
                    String month = twodigits.format(monthOfYear+1);
                    // The target field is whichever button was tapped last, as recorded in
                    // `lastSelectedConfig`.
                    Pair<View, View> pair = form.get(lastSelectedConfig);

                    if (pair != null && pair.first != null) {
                        String textValue = day + "/" + month + "/" + String.valueOf(year);
                        String value = String.valueOf(year) + "-" + month + "-" + day;
                        //seta a textbox com a data selecionada
                        ((EditText) pair.first).setText(textValue);

                        pair.first.setTag("value:" + value);
                    }
                }
            };

    //modal para selecionar hora para aplicar nos campos
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {

                public void onTimeSet(TimePicker view, int hourOfDay,
                                      int minute) {
                    //adiciona "0" na frente de horas e minutos com um dígito
                    String hour = twodigits.format(hourOfDay);
                    // Hour 9 and minute 5 become "09:05", the HH:mm form that `openOS` parses for
                    // OS_HORAEQU.
                    String min = twodigits.format(minute);

                    Pair<View, View> pair = form.get(lastSelectedConfig);

                    if (pair != null && pair.first != null) {
                        String value = hour + ":" + min;

                        //seta a textbox com a hora selecionada
                        ((EditText) pair.first).setText(value);

                        pair.first.setTag("value:" + value);
                    }
                }
            };

    /**
     * For each of the nine hierarchy names, takes the "code - description" text the server
     * returned, such as "12 - Solda". The code is the part before " - ", here "12". The field
     * shows the full text, gets the tag "cod:12", and the code is remembered as a lookup filter.
     * Names the result leaves null keep their current values.
     */
    private void setHierarquia(Hierarquia result) {
        for (OpenSSConfig config : configs) {
            String description = null;
            String value = null;
            switch (config.name) {
                case "TAG_CODIGO":
                    description = result.TAG_CODIGO;
                    if (description != null) {
                        // Splitting on " - " means a value without that separator is used whole as
                        // the code.
                        value = result.TAG_CODIGO.split(" - ")[0];
                    }
                    break;
                case "MAQ_CODIGO":
                    description = result.MAQ_CODIGO;
                    if (description != null) {
                        value = result.MAQ_CODIGO.split(" - ")[0];
                    }
                    break;
                case "PROC_CODIG":
                    description = result.PROC_CODIG;
                    if (description != null) {
                        value = result.PROC_CODIG.split(" - ")[0];
                    }
                    break;
                case "CEL_CODIGO":
                    description = result.CEL_CODIGO;
                    if (description != null) {
                        value = result.CEL_CODIGO.split(" - ")[0];
                    }
                    break;
                case "CC_CODIGO":
                    description = result.CC_CODIGO;
                    if (description != null) {
                        value = result.CC_CODIGO.split(" - ")[0];
                    }
                    break;
                case "EQUI_CODIG":
                    description = result.EQUI_CODIG;
                    if (description != null) {
                        value = result.EQUI_CODIG.split(" - ")[0];
                    }
                    break;
                case "SET_CODIGO":
                    description = result.SET_CODIGO;
                    if (description != null) {
                        value = result.SET_CODIGO.split(" - ")[0];
                    }
                    break;
                case "DEP_CODIGO":
                    description = result.DEP_CODIGO;
                    if (description != null) {
                        value = result.DEP_CODIGO.split(" - ")[0];
                    }
                    break;
                case "TIP_OS_COD":
                    description = result.TIP_OS_COD;
                    if (description != null) {
                        value = result.TIP_OS_COD.split(" - ")[0];
                    }
                    break;
            }
            if (description != null && value != null) {
                Pair<View, View> pair = form.get(config);
                // Configs that were never rendered have no pair, but their code is still
                // remembered for filtering.
                if (pair != null) {
                    // Hierarchy fields are always built as EditTexts, visible or GONE, so this
                    // cast matches what `createScreen` produced.
                    EditText editText = (EditText) pair.first;
                    editText.setText(description);
                    editText.setTag(R.string.value, "cod:" + value);
                }
                formFilterHelper.put(config.name, value);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's home arrow behaves like Back and finishes the screen.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Quando o usuario limpa o campo de alguma TAG, os campos que dependem dele são limpos tambem
     *
     * @param id
     */
    private void clear(String id) {
        formFilterHelper.remove(id);

        // Empties the text and the value tag of the field with this name, and drops its remembered
        // code so later pickers are not filtered by it. It then recurses down
        // the dependency chain: DEP_CODIGO clears MAQ_CODIGO (then TAG_CODIGO, then EQUI_CODIG)
        // and SET_CODIGO (then PROC_CODIG, then CEL_CODIGO). Names without dependents stop after
        // their own field.
        for (Map.Entry<OpenSSConfig, Pair<View, View>> entry : form.entrySet()) {
            OpenSSConfig key = entry.getKey();
            if (key.name != null && key.name.equals(id)) {
                Pair<View, View> pairValue = entry.getValue();
                ((EditText) pairValue.first).setText("");

                pairValue.first.setTag(R.string.value, null);
            }
        }

        // The chain has no cycles, so the recursion always ends, at most three levels below
        // DEP_CODIGO.
        switch (id) {
            case "DEP_CODIGO":
                clear("MAQ_CODIGO");
                clear("SET_CODIGO");
                break;
            case "SET_CODIGO":
                clear("PROC_CODIG");
                break;
            case "MAQ_CODIGO":
                clear("TAG_CODIGO");
                break;
            case "PROC_CODIG":
                clear("CEL_CODIGO");
                break;
            case "TAG_CODIGO":
                clear("EQUI_CODIG");
                break;
        }
    }
}
