/*
 * Builds a data-entry form at runtime from the field list returned by getSystemParams, then
 * submits it either as a new record through openSS or as changes to the Ss passed in the "model"
 * extra through updateSS. Each config becomes a pair of views kept in form: an input EditText or
 * CheckBox, plus an optional button that opens a date or time picker or a selection activity.
 * Selected codes are written into the field's R.string.value tag as "cod:<code>" and into
 * formFilterHelper. Each selection triggers a getHierarquia call whose answer fills linked fields.
 * lastSelectedConfig records which field a picker or returning activity writes into, so it must be
 * set before any picker or selection screen opens.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import sigma2.android.R;
import sigma2.android.abas.ControleAbasSS;
import sigma2.android.carrega_imagem.CarregarImagemActivity;
import sigma2.android.model.Assinatura;
import sigma2.android.model.Hierarquia;
import sigma2.android.model.Image;
import sigma2.android.model.OpenSSConfig;
import sigma2.android.model.Ss;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.service.response.AprovarSSResponse;
import sigma2.android.utils.SigmaUtils;

/**
 * Lifecycle: onCreate fetches the configs, createScreen builds the views, setForm and
 * loadHierarchy prefill them, and confirmOpenSS dispatches to openSS or editSS, with approveSS run
 * after a successful edit when the approve button was used.
 */
public class AberturaDeSSActivity extends AppCompatActivity {

    /**
     * Ids for showDialog and onCreateDialog; they share values with request codes, but dialog ids
     * and activity request codes are separate namespaces, so they never collide.
     */
    private static final int DATE_DIALOG_ID = 101;
    private static final int HOUR_DIALOG_ID = 102;

    /**
     * Maps each rendered config to (input view, optional button); only configs with a non-null
     * first view are stored, so form.get returns null for fields that were never drawn.
     */
    private HashMap<OpenSSConfig, Pair<View, View>> form;

    /**
     * Field name to selected code, filled by selections, setForm and setHierarquia, and emptied
     * per key by the trash icon; every entry is forwarded as an extra to the next selection
     * activity.
     */
    private HashMap<String, String> formFilterHelper = new HashMap<>();

    /**
     * Server field list with any PRI_CODIGO entry removed; it stays null until getSystemParams
     * answers, and validateForm, setForm and setHierarquia iterate it.
     */
    private List<OpenSSConfig> configs;

    /**
     * Result-intent keys read in onActivityResult; a selection activity must return its pick under
     * these names.
     */
    public static String SELECT_ENTITY_CODE = "code";

    public static String SELECT_ENTITY_DESCRIPTION = "description";

    /**
     * Same value as DATE_DIALOG_ID, which is harmless because request codes and dialog ids are
     * never compared with each other.
     */
    public static int SELECT_ENTITY_REQUEST_CODE = 101;
    public static int REQUEST_ADD_IMAGES = 134;

    /**
     * Set by every button click before showDialog or startActivityForResult; the date and time
     * listeners and onActivityResult use it to find which form entry receives the result.
     */
    private OpenSSConfig lastSelectedConfig;
    /**
     * Non-null only when the activity was started with a "model" extra; it switches the screen to
     * edit mode, where all entity fields are shown, setForm prefills them and editSS is used
     * instead of openSS.
     */
    private Ss model;

    /**
     * Picked image URIs and their labels as returned by CarregarImagemActivity; they are sent back
     * on the next visit so earlier picks are kept, and openSS attaches the URIs as JPEG parts.
     */
    private ArrayList<Uri> images;
    private ArrayList<String> imagesLabels;

    /**
     * Filled from the "codigo" and "escolhido" extras; when present, createScreen starts a
     * hierarchy lookup with them, and mensagemAlertaRedirect skips opening ControleAbasSS.
     */
    private String qrCode = null;
    private String qrCodeType = null;

    public static int REQUEST_ASSINATURA_SOLICITANTE = 107;
    private Assinatura assinatura;

    /**
     * Set by the approve button and cleared by the save button, so only an edit that the approve
     * button starts calls approveSS.
     */
    private boolean aprovar = false;

    private static final int TAG_KEY_VALUE = 101;
    private static final int TAG_KEY_ID = 102;

    /**
     * Prefix for entity button captions, read once in onCreate with a trailing space so
     * createButtonView can append the label directly.
     */
    public String textoConsultar;


    /**
     * Shows a loading layout, reads the optional "model", "escolhido" and "codigo" extras, and
     * asks the server for the form configuration; the real screen appears only when that call
     * succeeds, in createScreen.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.loading_layout);

        textoConsultar = getResources().getString(R.string.lblTelaAberturaDeSSConsultar) + " ";

        Log.d("NetworkChangeReceiver", "em AberturaDeSSActivity....");

        // Extras must be read before the network call, because createScreen reads model and qrCode
        // when the response arrives.
        if (getIntent().hasExtra("model")) {
            model = (Ss) getIntent().getSerializableExtra("model");
            System.out.println(model.MAQ_CODIGO);
        }

        if (getIntent().hasExtra("escolhido")) {
            qrCode = getIntent().getStringExtra("codigo");
            qrCodeType = getIntent().getStringExtra("escolhido");

        }
        // When SigmaUtils.verificaConexao returns false, only an alert is shown and configs stays
        // null, so the loading layout remains and no form is built.
        if (SigmaUtils.verificaConexao(this)) {
            RetrofitClient.connect().getSystemParams().enqueue(new CustomCallbackHandler<SigmaResponse<List<OpenSSConfig>>>(this) {
            @Override
            protected void onRequestDone() {
            }

            @Override
            protected String onSuccess(SigmaResponse<List<OpenSSConfig>> response) {
                // A null or empty response.data never reaches createScreen; the user gets an error
                // dialog and the loading layout stays.
                if (response != null) {
                    if (response.data != null && response.data.size() > 0) {
                        List<OpenSSConfig> result = response.data;

                        // Scans the whole list, so if several configs are named PRI_CODIGO
                        // (case-insensitive), only the last one found is removed; if none matches,
                        // remove(null) leaves the list as it is.
                        OpenSSConfig remove = null;
                        for (OpenSSConfig config : result) {
                            if (config.name.equalsIgnoreCase("PRI_CODIGO")) {
                                remove = config;
                            }
                        }
                        result.remove(remove);
                        configs = result;
                        createScreen();
                    } else {
                        SigmaUtils.MensagemAlertaErro(context, "Erro ao carregar configuração do formulário", "Servidor não retornou os dados do formulário! Sessão expirou, saia (fazer logout) e faça login novamente!");
                    }
                }

                return null;
            }
        });

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Você está sem conexão de internet. Tente acessar conectado em uma rede!");
            builder.setPositiveButton(R.string.button_ok, null);
            builder.show();

        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the input view for one field; focusable true lets the user type (text fields), while
     * false makes it display-only so its value comes from a picker, a selection result or the
     * hierarchy. The config name goes into the R.string.id tag so the touch listener and clear can
     * find the field again.
     */
    private EditText createEditTextView(final OpenSSConfig config, boolean focusable, boolean gone) {

        EditText view = new EditText(this);
        view.setHint(config.label);

        // The trash drawable sits in the end slot (index 2 of getCompoundDrawables), which the
        // touch listener uses as the clear target.
        Drawable img = getResources().getDrawable(R.drawable.lixo);
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        view.setCompoundDrawables(null, null, img, null);

        // Required fields get a red hint; validateForm enforces the requirement only for EditTexts
        // that are present in form.
        if (config.isRequerido()) {
            view.setHintTextColor(Color.RED);
        } else {
            view.setHintTextColor(getResources().getColor(R.color.viewfinder_mask));
        }

        view.setFocusable(focusable);
        view.setTag(R.string.id, config.name);

        // A touch that ends inside the width of the end drawable clears the field instead of
        // placing the cursor; any other touch returns false so normal handling goes on.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (v.getRight() - ((EditText) v).getCompoundDrawables()[2].getBounds().width())) {
                        ((EditText) v).setText("");
                        // The touched field's key leaves formFilterHelper; clear also drops the
                        // keys of the dependent fields it empties.
                        formFilterHelper.remove(v.getTag(R.string.id).toString());
                        // Display-only fields are the selection fields, so clearing one also
                        // cascades through clear to the fields below it in the hierarchy; typed
                        // text fields are cleared alone.
                        if (!v.isFocusable()) {
                            // volta para estado inicial os campos hierarquicos se a hierarquia estiver quebrada
                            clear(v.getTag(R.string.id).toString());
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // Hierarchy-only fields are created GONE: they never show, but they still sit in form, so
        // setHierarquia can fill them and openSS and editSS submit them.
        if (gone){
            view.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Creates the action button drawn under a non-text field; the config is stored as the button's
     * tag so one shared listener can tell which field was clicked.
     */
    private Button createButtonView(OpenSSConfig config) {
        Button button = new Button(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(10, 10, 10, 10);
        button.setLayoutParams(layoutParams);
        // Date and hour buttons show the bare label; entity buttons read as textoConsultar + label
        // + "(s)".
        if (config.isDateField() || config.isHourField()) {
            button.setText(config.label);
        } else {
            button.setText(textoConsultar + config.label + "(s)");
        }
        button.setBackgroundResource(R.drawable.shapebutton_foto);
        button.setTextColor(Color.WHITE);
        Drawable img = getResources().getDrawable(R.drawable.search);
        img.setBounds(0, 0, 30, 30);
        button.setCompoundDrawables(img, null, null, null);
        button.setTag(config);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click routes by field kind: date and hour fields open the cached picker
                // dialogs, every other field goes to openSelectEntityActivity, which opens nothing
                // for names it does not know.
                OpenSSConfig config = (OpenSSConfig) v.getTag();
                if (config != null) {
                    if (config.isDateField()) {
                        lastSelectedConfig = config;
                        showDialog(DATE_DIALOG_ID);
                    } else if (config.isHourField()) {
                        lastSelectedConfig = config;
                        showDialog(HOUR_DIALOG_ID);
                    } else {
                        openSelectEntityActivity(config);
                    }
                }
            }
        });

        return button;
    }


    /**
     * Opens the selection screen tied to a field name and waits for its result under
     * SELECT_ENTITY_REQUEST_CODE; lastSelectedConfig is set first so onActivityResult knows where
     * to write.
     */
    private void openSelectEntityActivity(OpenSSConfig config) {
        Log.d("AberturaDeSSActivity", "openSelectEntityActivity: " + config.name);

        lastSelectedConfig = config;
        Intent intent = null;
        // Matching is exact and case-sensitive on config.name; a name not listed here leaves
        // intent null, so the click does nothing.
        switch (config.name) {
            case "AREA_CODIG":
                intent = new Intent(this, AreaExecucaoActivity.class);
                break;
            case "SER_P_CODI":
                intent = new Intent(this, ServicoPadraoActivity.class);
                break;


            // selec. Entidades
            case "CEL_CODIGO":
                intent = new Intent(this, CelulaActivity.class);
                break;
            case "EQUI_CODIG":
                intent = new Intent(this, EquipamentoActivity.class);

                break;
            case "TAG_CODIGO":
                intent = new Intent(this, TagActivity.class);

                break;
            case "SINT_CODIG":
                intent = new Intent(this, SintomaActivity.class);
                break;
            case "MAQ_CODIGO":
                intent = new Intent(this, MaquinaActivity.class);
                break;
            case "DEP_CODIGO":
                intent = new Intent(this, DepartamentosActivity.class);
                break;



            case "SOLICITANT":
                intent = new Intent(this, UsuarioActivity.class);
                break;

            case "TIP_OS_COD":
                intent = new Intent(this, TipoOSActivity.class);
                break;
            case "PRIORIDADE":
                intent = new Intent(this, PrioridadeActivity.class);
                break;
            case "FUNCI_CODI":
                intent = new Intent(this, FuncionarioActivity.class);
                break;
            case "SET_CODIGO":
                intent = new Intent(this, SetorActivity.class);
                break;
            case "PROC_CODIG":
                intent = new Intent(this, ProcessoActivity.class);
                break;
            case "CC_CODIGO":
                intent = new Intent(this, CentroDeCustoActivity.class);
                break;
        }

        if (intent != null) {
            // Every code chosen so far goes along as an extra keyed by its field name, for example
            // EQUI_CODIG -> "45", so the opened screen receives the current parent selections.
            for (Map.Entry<String, String> s : formFilterHelper.entrySet()) {
                if (s != null) {
                    intent.putExtra(s.getKey().toString(), s.getValue().toString());
                }
            }

            // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity in the
            // task instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivityForResult(intent, SELECT_ENTITY_REQUEST_CODE);
        }
    }

    /**
     * Handles three results: an entity pick, which fills the field and its hierarchy, the image
     * picker, which replaces the image lists, and the requester signature, sent with the SS.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_ENTITY_REQUEST_CODE && resultCode == RESULT_OK &&
                data != null) {

            // lastSelectedConfig must still point at the clicked field; if that field is not in
            // form, the result is dropped.
            Pair<View, View> p = form.get(lastSelectedConfig);
            if (p != null && p.first != null) {
                String code = data.getStringExtra(SELECT_ENTITY_CODE);
                String description = data.getStringExtra(SELECT_ENTITY_DESCRIPTION);

                String teste = code + " - " + description;
                Log.d("teste", "====> data from OnResult: name: " + lastSelectedConfig.name + "  // " + teste);

                ((EditText) p.first).setText(code + " - " + description);
                ((EditText) p.first).setTag(R.string.value, "cod:" + code);

                // After code "45" with description "Bomba" is picked, the field shows "45 -
                // Bomba", its value tag holds "cod:45", formFilterHelper maps the field to "45",
                // and a hierarchy lookup for that code follows.
                formFilterHelper.put(lastSelectedConfig.name, code);
                loadHierarchy(lastSelectedConfig.name, code);
            }
        } else if (requestCode == REQUEST_ADD_IMAGES && resultCode == RESULT_OK && data != null) {
            // Both lists are replaced as a whole rather than merged, because the picker was given
            // the previous lists and returns the full set.
            images = (ArrayList<Uri>) data.getSerializableExtra(CarregarImagemActivity.IMAGES);
            imagesLabels = data.getStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS);
        } else if (requestCode == REQUEST_ASSINATURA_SOLICITANTE && resultCode == RESULT_OK && data != null) {
            assinatura = (Assinatura) data.getSerializableExtra("assinatura");
        }
    }

    /**
     * Rebuilds form from configs and replaces the loading layout with a scrolling column of field
     * views followed by the image, signature, save and approve buttons. It then prefills from
     * model and starts a QR-code hierarchy lookup when present.
     */
    private void createScreen() {
        form = new HashMap<>();

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(params);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(params);

        if (configs != null) {
            for (OpenSSConfig config : configs) {
                // Edit mode draws every entity field whatever its isVisivel flag says, while a new
                // record draws only visible ones plus hidden hierarchy fields; the view choice is
                // the same in both paths.
                if (getIntent().hasExtra("model") && config.isEntityField()) {   // para editar campos visíveis. Não estão incluidos os camos hierarquicos
                    Pair<View, View> viewPair = new Pair<>(null, null);
                    if (config.isTextField()) {
                        viewPair = new Pair<View, View>(createEditTextView(config, true, false), null);
                    } else if (config.isCheckBoxField()) {
                        CheckBox checkBox = new CheckBox(this);
                        checkBox.setText(config.label);
                        viewPair = new Pair<View, View>(checkBox, null);
                    } else if (!config.isDateField() && !config.isHourField() && config.isBoolean == null
                    ) {

                        // Non-date, non-hour fields whose isBoolean is null get a display-only
                        // EditText plus a selection button; a config that matches no branch keeps
                        // a (null, null) pair and is neither drawn nor stored in form.
                        viewPair = new Pair<View, View>(createEditTextView(config, false, false),
                                createButtonView(config));

                    } else if (config.isDateField() || config.isHourField()) {

                        viewPair = new Pair<View, View>(createEditTextView(config, false, false),
                                createButtonView(config));

                    }

                    // Only entries with a first view enter form, so validateForm, setForm and
                    // submission never see undrawn fields.
                    if (viewPair.first != null) {
                        form.put(config, viewPair);
                        linearLayout.addView(viewPair.first);
                    }

                    if (viewPair.second != null) {
                        linearLayout.addView(viewPair.second);
                    }

                } else {
                    // New-record path: visible entity fields are built as in edit mode; an
                    // invisible field is still created, hidden, when SigmaUtils.isHierarquia
                    // accepts its name, so hierarchy lookups can fill it.
                    if (config.isVisivel() && config.isEntityField()){
                        Pair<View, View> viewPair = new Pair<>(null, null);
                        if (config.isTextField()) {

                            viewPair = new Pair<View, View>(createEditTextView(config, true, false), null);


                        } else if (config.isCheckBoxField()) {

                            CheckBox checkBox = new CheckBox(this);
                            checkBox.setText(config.label);
                            viewPair = new Pair<View, View>(checkBox, null);

                        } else if (!config.isDateField() && !config.isHourField() && config.isBoolean == null
                        ) {

                            viewPair = new Pair<View, View>(createEditTextView(config, false, false),
                                    createButtonView(config));

                        } else if (config.isDateField() || config.isHourField()) {

                            viewPair = new Pair<View, View>(createEditTextView(config, false, false),
                                    createButtonView(config));

                        }
                        if (viewPair.first != null) {
                            form.put(config, viewPair);
                            linearLayout.addView(viewPair.first);
                        }

                        if (viewPair.second != null) {
                            linearLayout.addView(viewPair.second);
                        }

                    }else if (!config.isDateField() && !config.isHourField() && config.isBoolean == null

                            && SigmaUtils.isHierarquia(config.name) && config.isEntityField()

                    ) {                       // NÃO SERÁ selecionável e NÃO SERÁ VISIVEL pois é de hierarquia

                        // No button is created for these hidden fields, so the user can neither
                        // pick nor clear them, and only setHierarquia or setForm gives them a
                        // value.
                        Pair<View, View> viewPair = new Pair<View, View>
                                (createEditTextView(config, false, true), null); // ocultando campos pois são autom. por hierarquia
                        if (viewPair.first != null) {
                            form.put(config, viewPair);
                            linearLayout.addView(viewPair.first);
                        }

                        if (viewPair.second != null) {
                            linearLayout.addView(viewPair.second);
                        }
                    }

                }

            }
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 10, 10, 10);

        Button imgButton = new Button(this);
        imgButton.setLayoutParams(layoutParams);
        imgButton.setText(getResources().getString(R.string.btnTelaAberturaDeSSAdicionarFoto));
        imgButton.setBackgroundResource(R.drawable.shapebutton_foto);
        imgButton.setTextColor(Color.WHITE);
        imgButton.setOnClickListener(btnAddImagesClickListener);
        Drawable imgShareButton = getResources().getDrawable(R.drawable.ic_launcher_camera);
        imgShareButton.setBounds(0, 0, 30, 30);
        imgButton.setCompoundDrawables(imgShareButton, null, null, null);

        Button button = new Button(this);
        Button aprovar = new Button(this);
        // Edit mode relabels the save button and hides image attachment, because editSS sends no
        // images; a new record hides the approve button, because approveSS needs model.
        if (model != null) {
            button.setText(getResources().getString(R.string.btnEditar));
            imgButton.setVisibility(View.GONE);
        } else {
            button.setText(getResources().getString(R.string.btnTelaAberturaDeSSAbrirSSAbrirSS));
            aprovar.setVisibility(View.GONE);
        }
        button.setLayoutParams(layoutParams);
        button.setBackgroundResource(R.drawable.shapebutton_salvar);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(btnOpenSSClickListener);

        aprovar.setText(getResources().getString(R.string.editar_aprovar));
        aprovar.setBackgroundResource(R.drawable.shapebutton_salvar);
        aprovar.setTextColor(Color.WHITE);
        aprovar.setOnClickListener(btnOpenApproveSSClickListener);
        aprovar.setLayoutParams(layoutParams);


        // botão assinatura solicitante
        Button buttonAssinatura = new Button(this);
        buttonAssinatura.setText(R.string.add_assinatura_solicitante);
        buttonAssinatura.setBackgroundResource(R.drawable.shapebutton_foto);
        buttonAssinatura.setTextColor(Color.WHITE);
        buttonAssinatura.setOnClickListener(btnAddAssinaturaSolicListener);
        buttonAssinatura.setLayoutParams(layoutParams);

        linearLayout.addView(imgButton);
        linearLayout.addView(buttonAssinatura);
        linearLayout.addView(button);
        linearLayout.addView(aprovar);

        scrollView.addView(linearLayout);
        setContentView(scrollView);

        // setForm must run after the views exist, since it writes into the EditTexts stored in
        // form.
        if (model != null) {
            setForm();
        }

        // Runs after any setForm so hierarchy values from the QR code overwrite matching prefilled
        // fields.
        if (qrCode != null) {
            loadHierarchy(qrCodeType, qrCode);
        }

    }

    /**
     * validateForm runs twice on each click, once for the log line and once for the decision; both
     * calls only read views.
     */
    private View.OnClickListener btnOpenSSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("teste", "=====>   model:  " + String.valueOf(model) + " // campos validados: " + validateForm()  );
            if (validateForm()) {
                aprovar = false;
                confirmOpenSS();
            } else {
                mensagemAlertaErro("SIGMA Android", getResources().getString(R.string.msgTelaAberturaDeSSValidacaoCampos));
            }
        }
    };

    /**
     * Asks for confirmation, then calls editSS when model is set or openSS otherwise; a
     * ParseException from either is only printed, so the user sees no error and the progress
     * dialog that was already shown stays open.
     */
    public void confirmOpenSS() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Log.d("teste", "--> tem model? "+ String.valueOf( model ));

                        if (model != null) {
                            try {
                                editSS();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                openSS();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        // The edit wording replaces the open wording when model is set.
        String message = getResources().getString(R.string.msgTelaAberturaDeSSConfirmaAbertura);
        if (model != null) {
            message = getResources().getString(R.string.confirmar_a_edicao);
        }
        String yes = getResources().getString(R.string.btnGeralSim);
        String no = getResources().getString(R.string.btnGeralNao);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(yes, dialogClickListener)
                .setNegativeButton(no, dialogClickListener).show();
    }

    /**
     * Returns false at the first required field whose EditText is empty; required fields missing
     * from form and checkbox fields never block submission.
     */
    private boolean validateForm() {
        for (OpenSSConfig config : configs) {
            if (config.isRequerido()) {
                Pair<View, View> p = form.get(config);

                if (p == null) {
                    continue;
                }
                if (p.first instanceof EditText && ((EditText) p.first).getText().toString().isEmpty()) {
                    return false;
                }

                // For fields built here the second view is always a Button, which is not an
                // EditText, so in practice only the first view decides.
                if (p.second instanceof EditText && ((EditText) p.second).getText().toString().isEmpty()) {
                    return false;
                }
            }
        }

        return true;
    }

    public void mensagemAlerta(String sTitulo, String sMensagem) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(sTitulo);
        alertBox.setMessage(sMensagem);
        alertBox.setNeutralButton("Ok", null);
        alertBox.show();
    }

    /**
     * Success dialog: pressing OK opens ControleAbasSS unless the screen was started from a QR
     * code, and finishes this activity in both cases.
     */
    public void mensagemAlertaRedirect(String sTitulo, String sMensagem) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(sTitulo);
        alertBox.setMessage(sMensagem);
        alertBox.setIcon(R.drawable.confimado);
        alertBox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (qrCode == null) {
                    Intent intent = new Intent(AberturaDeSSActivity.this, ControleAbasSS.class);
                    startActivity(intent);
                }

                finish();

            }
        });
        alertBox.show();
    }

    public void mensagemAlertaErro(String sTitulo, String sMensagem) {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(sTitulo);
        alertBox.setMessage(sMensagem);
        alertBox.setIcon(R.drawable.erro);
        alertBox.setPositiveButton("OKay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBox.show();
    }

    /**
     * Copies model values into the form for edit mode. Entity fields store "code - description"
     * strings, from which the code is the part before " - ". Dates arrive as yyyy-M-dd and are
     * shown as dd/M/yyyy, and the two checkbox fields are checked from their stored flags.
     */
    public void setForm() {

        for (OpenSSConfig config : configs) {
            // viewPair is null for configs that were not drawn; the EditText branches check this,
            // but the checkbox branch uses it directly.
            Pair<View, View> viewPair = form.get(config);
            String text = null;
            String value = null;
            switch (config.name) {
                case "TAG_CODIGO":
                    if (model.TAG_CODIGO != null) {
                        text = model.TAG_CODIGO;
                        // "45 - Bomba" gives text "45 - Bomba" and value "45"; a string without "
                        // - " is kept whole as both text and value.
                        value = model.TAG_CODIGO.split(" - ")[0];
                    }
                    break;
                case "CEL_CODIGO":
                    if (model.CEL_CODIGO != null) {
                        text = model.CEL_CODIGO;
                        value = model.CEL_CODIGO.split(" - ")[0];
                    }
                    break;
                case "EQUI_CODIG":
                    if (model.EQUI_CODIG != null) {
                        text = model.EQUI_CODIG;
                        value = model.EQUI_CODIG.split(" - ")[0];
                    }
                    break;
                case "AREA_CODIG":
                    if (model.AREA_CODIG != null) {
                        text = model.AREA_CODIG;
                        value = model.AREA_CODIG.split(" - ")[0];
                    }
                    break;
                case "MAQ_CODIGO":
                    if (model.MAQ_CODIGO != null) {
                        text = model.MAQ_CODIGO;
                        value = model.MAQ_CODIGO.split(" - ")[0];
                    }
                    break;
                case "SET_CODIGO":
                    if (model.SET_CODIGO != null) {
                        text = model.SET_CODIGO;
                        value = model.SET_CODIGO.split(" - ")[0];
                    }
                    break;
                case "PROC_CODIG":
                    if (model.PROC_CODIG != null) {
                        text = model.PROC_CODIG;
                        value = model.PROC_CODIG.split(" - ")[0];
                    }
                    break;
                case "CC_CODIGO":
                    if (model.CC_CODIGO != null) {
                        text = model.CC_CODIGO;
                        value = model.CC_CODIGO.split(" - ")[0];
                    }
                    break;
                case "SINT_CODIG":
                    if (model.SINT_CODIG != null) {
                        text = model.SINT_CODIG;
                        value = model.SINT_CODIG.split(" - ")[0];
                    }
                    break;
                case "SS_DESCRIC":
                    if (model.SS_DESCRIC != null) {
                        text = model.SS_DESCRIC;
                        value = model.SS_DESCRIC.split(" - ")[0];
                    }
                    break;
                case "DEP_CODIGO":                                                            // LOJA / DEPARTAMENTO
                    if (model.DEP_CODIGO != null) {
                        text = model.DEP_CODIGO;
                        value = model.DEP_CODIGO.split(" - ")[0];
                    }
                    break;
                case "TIP_OS_COD":
                    if (model.TIP_OS_COD != null) {
                        text = model.TIP_OS_COD;
                        value = model.TIP_OS_COD.split(" - ")[0];
                    }
                    break;
                case "PRIORIDADE":
                    if (model.PRIORIDADE != null) {
                        text = model.PRIORIDADE;
                        value = model.PRIORIDADE.split(" - ")[0];
                    }
                    break;
                case "FUNCI_CODI":
                    if (model.FUNCI_CODI != null) {
                        text = model.FUNCI_CODI;
                        value = model.FUNCI_CODI.split(" - ")[0];
                    }
                    break;
                case "SOLICITANT":
                    if (model.SOLICITANT != null) {
                        text = model.SOLICITANT;
                        value = model.SOLICITANT.split(" - ")[0];
                    }
                    break;
                case "OBSERVACAO":
                    if (model.OBSERVACAO != null) {
                        text = model.OBSERVACAO;
                        value = model.OBSERVACAO.split(" - ")[0];
                    }
                    break;
                // Date, hour and flag cases set only text and leave value null, which routes them
                // to the date/hour or checkbox handling below instead of the entity branch.
                case "DATA_EQU_DISP":
                        if (model.DATA_EQU_DISP != null) {
                            text = model.DATA_EQU_DISP;
                    }
                    break;
                case "SS_HORAEMI":
                    if (model.SS_HORAEMI != null) {
                        text = model.SS_HORAEMI;
                    }
                    break;
                case "DATA":
                    if (model.DATA != null) {
                        try {
                            text = model.DATA;
                            // On a parse failure the raw model.DATA string is kept as text,
                            // because text was assigned before parsing.
                            Date date = new SimpleDateFormat("yyyy-M-dd").parse(text);
                            text = new SimpleDateFormat("dd/M/yyyy").format(date);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    break;
                case "DATATER":
                    if (model.DATATER != null) {
                        try {
                            text = model.DATATER;
                            Date date = new SimpleDateFormat("yyyy-M-dd").parse(text);
                            text = new SimpleDateFormat("dd/M/yyyy").format(date);
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }
                    }
                    break;
                case "RETRABALHO":
                    if (model.RETRABALHO != null) {
                        text = model.RETRABALHO;
                    }
                    break;
                case "AFETA_PROD":
                    if (model.AFETA_PROD != null) {
                        text = model.AFETA_PROD;
                    }
                    break;
                default:
                    break;
            }

            // A null text skips the field through continue, leaving the checkbox unchecked.
            if (config.isCheckBoxField()) {
                CheckBox checkBox = (CheckBox) viewPair.first;

                if (config.name.equals("AFETA_PROD")) {
                    if (text == null) {
                        continue;
                    }
                    // "0.0" means checked, matching openSS and editSS, which send "0" for a
                    // checked AFETA_PROD and "1" otherwise.
                    if (text.equals("0.0")) {
                        checkBox.setChecked(true);
                    }
                }
                if (config.name.equals("RETRABALHO")) {
                    if (text == null) {
                        continue;
                    }
                    // RETRABALHO uses "S" for checked, the same flag openSS and editSS send back.
                    if (text.equals("S")) {
                        checkBox.setChecked(true);
                    }
                }
            } else {
                // Entity fields get both their display text and a "cod:<value>" tag, and the code
                // is also recorded in formFilterHelper so later selection screens receive it.
                if (text != null && value != null) {
                    if (viewPair != null) {
                        EditText editText = (EditText) viewPair.first;
                        if (text!=""){
                            SigmaUtils.loadDsc(config.name, editText, text, getBaseContext());
                        }
                        editText.setTag(R.string.value, "cod:" + value);
                    }
                    formFilterHelper.put(config.name, value);
                } else if (text != null && (config.isDateField() || config.isHourField())) {
                    // Date and hour fields only get their text; submission reads the EditText
                    // text, so no tag is needed.
                    if (viewPair != null) {
                        EditText editText = (EditText) viewPair.first;
                        editText.setText(text);
                    }

                }
            }
        }
    }

    /**
     * Creates a new record by posting multipart form parts: the current time as SS_HORAEMI, one
     * part per non-empty field, the image parts, then SS_DESCRIC and DEP_CODIGO, which are
     * combined and always added last. The progress dialog is dismissed in onRequestDone.
     */
    private void openSS() throws ParseException {
        final ProgressDialog pg = ProgressDialog.show(this, "Aguarde", getString(R.string.opening_ss));
        pg.show();

        List<MultipartBody.Part> fields = new ArrayList<>();

        // HH:mm is the 24-hour clock, for example "14:05".
        String startTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
        String today = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault())
                .format(Calendar.getInstance().getTime());


            // Always sent; if the form also holds a filled SS_HORAEMI field, the loop below adds a
            // second part under the same name.
            fields.add(MultipartBody.Part.createFormData("SS_HORAEMI", startTime));
            if (assinatura != null)
                fields.add(MultipartBody.Part.createFormData("ASSINATURA_SOLIC_COD", String.valueOf(assinatura.COD)));

        String osDescription = "";
        String storeCode = "";
        String storeName = "";
        Iterator<Map.Entry<OpenSSConfig, Pair<View, View>>> iterator = form.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<OpenSSConfig, Pair<View, View>> entry = iterator.next();

            OpenSSConfig config = entry.getKey();
            Pair<View, View> viewPair = entry.getValue();

            String value = null;

            // Text fields send their typed text; an empty string is filtered out by the length
            // check before sending.
            if (config.isTextField()) {
                EditText editText = (EditText) viewPair.first;

                    value = editText.getText().toString();

            } else if (config.isCheckBoxField()) {
                CheckBox checkBox = (CheckBox) viewPair.first;
                // Checkboxes other than AFETA_PROD and RETRABALHO get "" and are therefore never
                // sent.
                if (config.name.equals("AFETA_PROD")) {
                    if (checkBox.isChecked()) {
                        value = "0";
                    } else {
                        value = "1";
                    }
                } else if (config.name.equals("RETRABALHO")) {
                    if (checkBox.isChecked()) {
                        value = "S";
                    } else {
                        value = "N";
                    }
                } else {
                    value = "";
                }
            } else if (config.isDateField() || config.isHourField()) {
                // An empty date or hour field becomes null and is skipped; the other date and hour
                // names are sent as typed text.
                value = ((EditText) viewPair.first).getText().toString();
                if (!value.isEmpty()) {
                    // DATATER is reordered from the displayed dd/M/yyyy to yyyy-M-dd.
                    if (config.name.equals("DATATER")) {
                        Date date = new SimpleDateFormat("dd/M/yyyy").parse(value);
                        value = new SimpleDateFormat("yyyy-M-dd").format(date);
                    } else if (config.name.equals("DATA_EQU_DISP")) {
                        // Parsing and formatting with the same pattern normalizes the month, so a
                        // displayed "07" is sent as "7"; a text that does not parse throws
                        // ParseException and aborts the whole submission.
                        Date date = new SimpleDateFormat("dd/M/yyyy").parse(value);
                        value = new SimpleDateFormat("dd/M/yyyy").format(date);

                    } else if (config.name.equals("SS_HORAEMI")) {
                        Date date = new SimpleDateFormat("HH:mm").parse(value);
                        value = new SimpleDateFormat("HH:mm").format(date);
                    }
                } else {
                    value = null;
                }
            } else {
                // Entity values come from the "cod:<code>" tag: "cod:45" splits into two parts and
                // gives "45"; a missing tag or a code containing ':' yields "".
                String fval = (String) viewPair.first.getTag(R.string.value);
                String[] values;
                if (fval != null && fval.contains(":") && (values = fval.split(":")).length == 2) {
                    value = values[1];
                } else {
                    value = "";
                }
                // For DEP_CODIGO the store name is the text after the first '-', trimmed: "12 -
                // Centro" gives storeName "Centro" and storeCode "12".
                if(config.name.equalsIgnoreCase("DEP_CODIGO")){
                    if (value.length()>0){
                        storeCode=value;
                        EditText editText = (EditText) viewPair.first;
                        storeName=(editText.getText().toString()).split("-")[1].trim();
                        Log.d("AberturaSS", "valor da de DEP_CODIGO: "+value+" // loja name: "+ storeName);

                    }

                }
            }

            // SS_DESCRIC é concatenada com a LOJA
            if(config.name.equalsIgnoreCase("SS_DESCRIC") && value.length()>0){
                osDescription=value;
            }


            Log.d("AberturaSS", "///// Config Name: " + config.name +" // Value: "+ value );




            // SS_DESCRIC and DEP_CODIGO are held back here and sent once after the loop; null and
            // empty values are never sent.
            if (value != null && value.length() > 0 && !config.name.equalsIgnoreCase("SS_DESCRIC") && !config.name.equalsIgnoreCase("DEP_CODIGO")) {
                Log.d("AberturaSS", "Field:  " + config.name+"  //  value: "+ value);
                fields.add(MultipartBody.Part.createFormData(config.name, value));
            }


        }

        // addImageForm appends parts to fields directly; at an image it cannot decode it names it
        // and returns null, and the SS is not sent without it.
        if (images != null && images.size() > 0 && addImageForm(images, fields, this) == null) {
            pg.dismiss();
            return;
        }


        // With a store, the description gets the store name appended: "Vazamento" with store
        // "Centro" becomes "Vazamento Loja: Centro", and an empty description gives " Loja:
        // Centro".
        if (storeName.length()>0) {
            osDescription=osDescription+" Loja: "+ storeName;
            fields.add(MultipartBody.Part.createFormData("SS_DESCRIC", osDescription));
            fields.add(MultipartBody.Part.createFormData("DEP_CODIGO", storeCode));
            Log.d("AberturaSS", "=====> depCode>0    DEP_CODE: "+storeCode+"  SS_DESCRIC: "+ osDescription);


        }else if(osDescription.length()>0 && storeName.length()<=0){
            // Description without a store: DEP_CODIGO is still sent, empty.
            fields.add(MultipartBody.Part.createFormData("SS_DESCRIC", osDescription));
            fields.add(MultipartBody.Part.createFormData("DEP_CODIGO", ""));
            Log.d("AberturaSS", "=====> osDescription>0    DEP_CODE: "+storeCode+"  SS_DESCRIC: "+ osDescription);

        }else {
            // garantindo que sejam inseridos vazios para não ficar null
            fields.add(MultipartBody.Part.createFormData("SS_DESCRIC", ""));
            // Both keys are always present in the request, even when empty.
            fields.add(MultipartBody.Part.createFormData("DEP_CODIGO", ""));
            Log.d("AberturaSS", "=====> XX DEP_CODE: "+storeCode+"  SS_DESCRIC: "+ osDescription);
        }

        // A response carrying an id counts as success and shows it in the redirect dialog;
        // otherwise response.error is shown and the whole response is logged as JSON.
        RetrofitClient.connect().openSS(fields).enqueue(new CustomCallbackHandler<Ss.OpenSSResponse>(this) {
            @Override
            protected void onRequestDone() {
                pg.dismiss();
            }

            @Override
            protected String onSuccess(Ss.OpenSSResponse response) {
                if (response.id != null) {
                    mensagemAlertaRedirect("SIGMA Android", "SS " + response.id + " " + getString(R.string.msgTelaAberturaDeSSAbertaComSucesso));

                } else {
                    SigmaUtils.MensagemAlerta(context, "Erro ao abrir SS", response.error);
                    String json = new Gson().toJson(response, Ss.OpenSSResponse.class);
                    Log.d("teste", json);
                }
                return null;
            }
        });
    }

    /**
     * Decodes each URI to a bitmap, scales it to 60% per side, compresses it to JPEG and adds it
     * to fields as an "arquivo" part named img0.jpg, img1.jpg and so on. It returns one Image per
     * attached file with CAMINHO set to the URI path, or null at the first image that cannot be
     * decoded, after a toast.
     */
    public static List<Image> addImageForm(List<Uri> imagesUri, List<MultipartBody.Part> fields, Context context) {
        List<Image> imagens = new ArrayList<>();
        for (int i = 0; i < imagesUri.size(); i++) {
            Bitmap bitmap = null;
            try {
                // The content resolver is tried first; IO, permission and null-pointer failures
                // are printed and the file-path fallback below is used.
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imagesUri.get(i));
            } catch (IOException | SecurityException | NullPointerException e) {
                e.printStackTrace();
            }

            // The fallback treats the URI's full string as a file path, which suits plain paths
            // stored as URIs.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(imagesUri.get(i).toString());
            }

            if (bitmap == null) {
                Toast.makeText(context, "Falha ao tentar anexar a imagem: " + imagesUri.get(i).getPath(), Toast.LENGTH_SHORT).show();
                return null;
            }

            // Both sides shrink by 0.6 and are truncated by the int cast: 1000x801 becomes
            // 600x480.
            double porcentagem = 0.6;

            double nv = porcentagem * bitmap.getWidth();
            double nh = porcentagem * bitmap.getHeight();

            bitmap = Bitmap.createScaledBitmap(bitmap, (int) nv, (int) nh, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG quality 20 of 100 trades image detail for a small upload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
            RequestBody fbody = RequestBody.create(MediaType.parse("image/jpeg"), baos.toByteArray(), 0, baos.size());

            // All images share the part name "arquivo"; only the file name tells them apart by
            // index.
            fields.add(MultipartBody.Part.createFormData("arquivo", "img" + i + ".jpg", fbody));
            Image image = new Image();
            image.CAMINHO = imagesUri.get(i).getPath();
            imagens.add(image);
        }

        return imagens;
    }

    /**
     * Sends edits of the model record through updateSS. param starts with the model's code, time
     * and date plus fixed PARADA_PARCIAL "N" and APROVADO "P". Form values then override any
     * matching keys, and DHATU is stamped with the current time. Every Ss field is passed
     * positionally, so the argument order must match updateSS.
     */
    private void editSS() throws ParseException {
        final ProgressDialog pg = ProgressDialog.show(this, "Aguarde", getString(R.string.editing_ss));
        pg.show();

        Ss param = new Ss();

        Iterator<Map.Entry<OpenSSConfig, Pair<View, View>>> iterator;
        iterator = form.entrySet().iterator();

        // These defaults are set before the loop, so a drawn SS_HORAEMI or DATA field replaces
        // them.
        param.setValue("SS_CODIGO", model.SS_CODIGO);
        param.setValue("SS_HORAEMI", model.SS_HORAEMI);
        param.setValue("DATA", model.DATA);
        param.setValue("PARADA_PARCIAL", "N");
        param.setValue("APROVADO", "P");


        while (iterator.hasNext()) {
            Map.Entry<OpenSSConfig, Pair<View, View>> entry = iterator.next();

            OpenSSConfig config = entry.getKey();
            Pair<View, View> viewPair = entry.getValue();

            String value = "";

            // Unlike openSS, every form field is written to param, empty ones included, so
            // clearing a field in the form sends an empty value.
            if (config.isTextField()) {
                EditText editText = (EditText) viewPair.first;

                    value = editText.getText().toString();

            } else if (config.isCheckBoxField()) {
                CheckBox checkBox = (CheckBox) viewPair.first;
                if (config.name.equals("AFETA_PROD")) {
                    if (checkBox.isChecked()) {
                        value = "0";
                    } else {
                        value = "1";
                    }
                } else if (config.name.equals("RETRABALHO")) {
                    if (checkBox.isChecked()) {
                        value = "S";
                    } else {
                        value = "N";
                    }
                }
            } else if (config.isDateField() || config.isHourField()) {
                value = ((EditText) viewPair.first).getText().toString();
                if (!value.isEmpty()) {
                    if (config.name.equals("DATATER")) {
                        Date date = new SimpleDateFormat("dd/M/yyyy").parse(value);
                        value = new SimpleDateFormat("yyyy-M-dd").format(date);
                    } else if (config.name.equals("DATA")) {
                        Date date = new SimpleDateFormat("dd/M/yyyy").parse(value);
                        value = new SimpleDateFormat("yyyy-M-dd").format(date);
                    } else if (config.name.equals("DATA_EQU_DISP")) {
                        Date date = new SimpleDateFormat("dd/M/yyyy").parse(value);
                        value = new SimpleDateFormat("dd/M/yyyy").format(date);

                    } else if (config.name.equals("SS_HORAEMI")) {
                        Date date = new SimpleDateFormat("HH:mm").parse(value);
                        value = new SimpleDateFormat("HH:mm").format(date);
                    }
                } else {
                    value = null;
                }
            } else {
                // Entity values come from the "cod:<code>" tag; when the tag is absent or
                // malformed, value stays "".
                String fval = (String) viewPair.first.getTag(R.string.value);
                if (fval != null && fval.contains(":")) {
                    String[] values = fval.split(":");
                    if (values.length == 2) {
                        value = values[1];
                    }
                }
            }

            // Date and hour fields left empty are written as null rather than "".
            param.setValue(config.name, value);
        }

        param.setValue("DHATU", new SimpleDateFormat("yyyy-M-dd HH:mm:ss").format(Calendar.getInstance().getTime()));

        if(param.AFETA_PROD==""){
            param.AFETA_PROD="1";
        }

        RetrofitClient.connect().updateSS(
                param.SS_CODIGO,
                param.TAG_CODIGO,
                param.EQUI_CODIG,
                param.MAQ_CODIGO,
                param.SINT_CODIG,
                param.OS_CODIGO,
                param.OBSERVACAO,
                param.DATA,
                param.SOLICITANT,
                param.APROVADO,
                param.SS_HORAEMI,
                param.SERV_CODIG,
                param.AFETA_PROD,
                param.TIP_OS_COD,
                param.NEGOCIO,
                param.FILIAL_EXE,
                param.MOTIVO,
                param.AREA_CODIG,
                param.FUNCIONARIO,
                param.FUNCI_CODI,
                param.SET_CODIGO,
                param.PEND_CODIG,
                param.ATUALIZADO,
                param.DATA_EQU_DISP,
                param.DATATER,
                param.VISUALIZADO_ALERTA,
                param.PRI_APROVACAO,

                param.PRIORIDADE,
                param.SS_DESCRIC,
                param.RETRABALHO,
                param.SER_P_CODI,
                param.SUB_TAG,
                param.DEP_CODIGO,
                param.CC_CODIGO,
                param.PROC_CODIG,
                param.CEL_CODIGO,
                param.AVALIADORSS,
                param.SERVICO_RISCO,
                param.PARADA_PARCIAL,
                param.DHATU,
                param.OFERECERISCO,

                param.PRI_CODIGO
        ).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
            @Override
            protected void onRequestDone() {
                pg.dismiss();
            }

            @Override
            protected String onSuccess(SigmaResponse response) {

                // Only an answer with success counts; approveSS then runs only when the approve
                // button started this edit.
                if (response.isSuccess()) {
                    mensagemAlertaRedirect("SIGMA Android", "SS " + getString(R.string.msgTelaAberturaDeSSAEditadaComSucesso));

                    // condicional para aprovar SS que editou e marcou para aprovar
                    if (aprovar) {
                        approveSS();
                    }

                } else {
                    SigmaUtils.MensagemAlerta(context, "Erro ao editar SS", response.error);
                }
                return null;
            }
        });
    }

    /**
     * Asks the server for the records linked to the code id of field type and hands the result to
     * setHierarquia; the blocking progress dialog is dismissed in onRequestDone.
     */
    private void loadHierarchy(String type, String id) {
        final ProgressDialog pg = ProgressDialog.show(this, "Aguarde", "Carregando itens relacionados");
        pg.show();
        RetrofitClient.connect().getHierarquia(type, id).enqueue(new CustomCallbackHandler<Hierarquia>(this) {
            @Override
            protected void onRequestDone() {
                pg.dismiss();
            }

            @Override
            protected String onSuccess(Hierarquia hierarquia) {
                setHierarquia(hierarquia);
                return null;
            }
        });
    }

    /**
     * Activity.showDialog calls this only the first time for each id and reuses the dialog
     * afterward, so the pickers start at the date and time of their first opening; unknown ids get
     * null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int min = calendar.get(Calendar.MINUTE);
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, year, month, day);
            case HOUR_DIALOG_ID:
                return new TimePickerDialog(this, mTimeSetListener, hour, min, true);
        }
        return null;
    }

    /**
     * Writes the picked date into the last selected field as dd/MM/yyyy text; submission reads
     * that text, not this tag.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // DatePicker months are zero-based, so monthOfYear 0 becomes "01"; twodigits pads day
            // 5 to "05".
            String month = twodigits.format(monthOfYear + 1);
            String day = twodigits.format(dayOfMonth);
            Pair<View, View> viewPair = form.get(lastSelectedConfig);
            if (viewPair != null && viewPair.first != null) {
                String text = day + "/" + month + "/" + year;
                String value = year + "-" + month + "-" + day;
                ((EditText) viewPair.first).setText(text);
                // This setTag has no key, so it replaces the view's plain tag and leaves the keyed
                // R.string.value tag as it was.
                viewPair.first.setTag("value:" + value);
            }

        }

    };

    /**
     * Pads to at least two digits: 7 gives "07", 12 stays "12".
     */
    DecimalFormat twodigits = new DecimalFormat("00");

    /**
     * Writes HH:mm, for example 9 and 5 give "09:05", into the last selected field.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String hour = twodigits.format(hourOfDay);
            String min = twodigits.format(minute);
            Pair<View, View> viewPair = form.get(lastSelectedConfig);
            if (viewPair != null && viewPair.first != null) {
                String text = hour + ":" + min;
                ((EditText) viewPair.first).setText(text);
                viewPair.first.setTag("value:" + text);
            }
        }
    };

    /**
     * Sends approval "S" for model.SS_CODIGO with model.MOTIVO and the current time, which is also
     * stored in model.DH_REPROVA; only a successful response shows a toast with the SS code and
     * the returned os_codigo.
     */
    public void approveSS() {
        model.DH_REPROVA = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        // Only called from editSS's success path, after the update request has been answered, so
        // approval follows the edit.
        RetrofitClient.connect().aprovarSS(
                "S",
                model.SS_CODIGO,
                model.MOTIVO,
                model.DH_REPROVA)
                .enqueue(new CustomCallbackHandler<AprovarSSResponse>(this) {
                    @Override
                    protected void onRequestDone() {
                    }

                    @Override
                    protected String onSuccess(AprovarSSResponse response) {
                        if (response != null && response.isSuccess()) {
                            String msg;
                            msg = getString(R.string.success_ss_aprovacao, model.SS_CODIGO, response.os_codigo);

                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                        return null;
                    }
                });
    }
    /**
     * Same validation as the save button, but it sets aprovar first so editSS's success handler
     * goes on to approveSS.
     */
    private View.OnClickListener btnOpenApproveSSClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validateForm()) {
                aprovar = true;
                confirmOpenSS();
            } else {
                mensagemAlertaErro("SIGMA Android", getResources().getString(R.string.msgTelaAberturaDeSSValidacaoCampos));
            }
        }
    };

    /**
     * Opens the image picker, passing the current images and labels when some already exist so the
     * picker can show them.
     */
    private View.OnClickListener btnAddImagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(v.getContext(), CarregarImagemActivity.class);
            if (images != null && images.size() > 0) {
                intent.putExtra(CarregarImagemActivity.IMAGES, images);
                intent.putStringArrayListExtra(CarregarImagemActivity.IMAGES_LABELS, imagesLabels);
            }
            startActivityForResult(intent, REQUEST_ADD_IMAGES);
        }

    };

    /**
     * Starts the signature screen under REQUEST_ASSINATURA_SOLICITANTE; onActivityResult keeps
     * the returned signature for the SS.
     */
    private View.OnClickListener btnAddAssinaturaSolicListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent assinatura = new Intent(AberturaDeSSActivity.this, AssinaturaActivity.class);
            startActivityForResult(assinatura, REQUEST_ASSINATURA_SOLICITANTE);
        }

    };

    /**
     * Copies the hierarchy answer into the form: each of the nine listed field names with a
     * non-null value gets its "code - description" text, a "cod:<code>" tag and a formFilterHelper
     * entry, and the other fields are left as they are.
     */
    private void setHierarquia(Hierarquia hierarquia) {
        for (OpenSSConfig config : configs) {
            String value = null;
            String name = null;

            switch (config.name) {
                case "TAG_CODIGO":
                    if (hierarquia.TAG_CODIGO != null) {
                        name = hierarquia.TAG_CODIGO;
                        value = hierarquia.TAG_CODIGO.split(" - ")[0];
                    }
                    break;
                case "CEL_CODIGO":
                    if (hierarquia.CEL_CODIGO != null) {
                        name = hierarquia.CEL_CODIGO;
                        value = hierarquia.CEL_CODIGO.split(" - ")[0];
                    }
                    break;
                case "EQUI_CODIG":
                    if (hierarquia.EQUI_CODIG != null) {
                        name = hierarquia.EQUI_CODIG;
                        value = hierarquia.EQUI_CODIG.split(" - ")[0];
                    }
                    break;
                case "MAQ_CODIGO":
                    if (hierarquia.MAQ_CODIGO != null) {
                        name = hierarquia.MAQ_CODIGO;
                        value = hierarquia.MAQ_CODIGO.split(" - ")[0];
                    }
                    break;
                case "SET_CODIGO":
                    if (hierarquia.SET_CODIGO != null) {
                        name = hierarquia.SET_CODIGO;
                        value = hierarquia.SET_CODIGO.split(" - ")[0];
                    }
                    break;
                case "PROC_CODIG":
                    if (hierarquia.PROC_CODIG != null) {
                        name = hierarquia.PROC_CODIG;
                        value = hierarquia.PROC_CODIG.split(" - ")[0];
                    }
                    break;
                case "CC_CODIGO":
                    if (hierarquia.CC_CODIGO != null) {
                        name = hierarquia.CC_CODIGO;
                        value = hierarquia.CC_CODIGO.split(" - ")[0];
                    }
                    break;
                case "TIP_OS_COD":
                    if (hierarquia.TIP_OS_COD != null) {
                        name = hierarquia.TIP_OS_COD;
                        value = hierarquia.TIP_OS_COD.split(" - ")[0];
                    }
                    break;
                case "DEP_CODIGO":
                    if (hierarquia.DEP_CODIGO != null) {
                        name = hierarquia.DEP_CODIGO;
                        value = hierarquia.DEP_CODIGO.split(" - ")[0];
                    }
                    break;
                default:
                    break;
            }
            // A null hierarchy value leaves the existing field text untouched rather than clearing
            // it.
            if (name != null && value != null) {
                Pair<View, View> viewPair = form.get(config);
                if (viewPair != null) {
                    EditText editText = (EditText) viewPair.first;
                    editText.setText(name);
                    editText.setTag(R.string.value, "cod:" + value);
                }

                // Recorded even when the field has no view in form, so later selection screens
                // still receive the code as an extra.
                formFilterHelper.put(config.name, value);
            }
        }
    }

    /**
     * Blanks the text and value tag of the named field and drops its formFilterHelper entry, so
     * the next pickers are not filtered by it, then recurses into its dependents:
     * clearing DEP_CODIGO clears MAQ_CODIGO then TAG_CODIGO then EQUI_CODIG, and SET_CODIGO then
     * PROC_CODIG then CEL_CODIGO.
     */
    private void clear(String field) {
        formFilterHelper.remove(field);
        for (Map.Entry<OpenSSConfig, Pair<View, View>> entry : form.entrySet()) {
            OpenSSConfig config = entry.getKey();

            // Matching is exact on config.name, and it assumes the field's first view is an
            // EditText.
            if (config.name != null && config.name.equals(field)) {
                Pair<View, View> viewPair = entry.getValue();
                ((EditText) viewPair.first).setText("");
                viewPair.first.setTag(R.string.value, null);
            }
        }

        // limpa também os campos que dependem deste na hierarquia
        switch (field) {
            // The dependency chain is fixed here and has no cycles, so the recursion always ends;
            // a name with no case clears only itself.
            case "TAG_CODIGO":
                clear("EQUI_CODIG");
                break;
            case "PROC_CODIG":
                clear("CEL_CODIGO");
                break;
            case "MAQ_CODIGO":
                clear("TAG_CODIGO");
                break;
            case "SET_CODIGO":
                clear("PROC_CODIG");
                break;
            case "DEP_CODIGO":
                clear("MAQ_CODIGO");
                clear("SET_CODIGO");
                break;
        }
    }


}
