/*
 * Form that records worked hours against the service order passed as the "model" extra. The user
 * picks an employee from FuncionarioActivity, a date, and start and end times, and types or
 * dictates a description. Save runs confirmPublish, which checks the required fields, then
 * confirmOpenHT, which asks for confirmation, then toPublish. toPublish posts to the server when a
 * connection exists; otherwise it stores the entry through SigmaApplication.prefs and closes.
 * dataSave, idFuncionario and flag_start hold the state that lies outside the text fields and are
 * kept across re-creation.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.HorasTrab;
import sigma2.android.model.Os;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.SigmaUtils;

public class AberturaHorasTrabalhadasActivity extends AppCompatActivity {
    /**
     * The request codes tell apart the employee search and speech results in onActivityResult. The
     * two dialog ids select which picker onCreateDialog builds.
     */
    private static final int REQUEST_SPEECH = 8889;
    private static final int DATE_DIALOG_ID = 101;
    private static final int HOUR_DIALOG_ID = 102;
    private static final int FUNCIONARIO_RETURN = 103;
    DecimalFormat twodigits = new DecimalFormat("00");
    public EditText titulo, txtFuncionario, horaInicio, horaFim, txtData;
    private EditText descricao;
    private String idFuncionario;
    private Os os;
    public TextView txtView;
    private String dataSave;
    private ProgressBar loading;
    private Button btnSalvar;
    /**
     * Both time buttons share a single TimePickerDialog. This flag, set by the button just
     * pressed, tells the listener whether the time goes to the start field or the end field.
     */
    private Boolean flag_start;

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String month = twodigits.format(monthOfYear + 1);
            String day = twodigits.format(dayOfMonth);

            // dataSave holds the yyyy-MM-dd form that is posted, while txtData shows dd/MM/yyyy.
            // Month is zero-based, so index 0 becomes "01".
            dataSave = String.valueOf(year) + "-" + month + "-" + day;
            String data = day + "/" + month + "/" + String.valueOf(year);
            txtData.setText(data);
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String hora = twodigits.format(hourOfDay) + ":" + twodigits.format(minute);
            if (flag_start) {horaInicio.setText(hora);}
            else {horaFim.setText(hora);}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_horas_trab);
        // These keys must match those written in onSaveInstanceState, including the "flag_star"
        // spelling.
        if (savedInstanceState != null) {
            dataSave = savedInstanceState.getString("dataSave");
            idFuncionario = savedInstanceState.getString("idFuncionario");
            flag_start = (Boolean) savedInstanceState.getSerializable("flag_star");
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // mostra o codigo da OS
        os = (Os) getIntent().getSerializableExtra("model");
        // The activity requires a "model" extra holding an Os, because its OS_CODIGO is read at
        // once here and is used again when posting.
        txtView = findViewById(R.id.txtView); txtView.setText("OS: " + os.OS_CODIGO);

        // descrição
        descricao = findViewById(R.id.txtDescricao_ht);

        // pesquisa funcionario
        txtFuncionario = findViewById(R.id.txtFuncionario_ht);
        txtFuncionario.setHintTextColor(Color.RED);
        // The date, time and employee fields cannot be typed into; they are filled only by the
        // pickers and the search. The red hint marks them as required.
        txtFuncionario.setFocusable(false);
        Button btnPesquisaFuncionario = findViewById(R.id.btnPesquisaFuncionario); btnPesquisaFuncionario.setText(R.string.funcionarios);

        // databtn
        txtData = findViewById(R.id.txtData);
        txtData.setHintTextColor(Color.RED);
        txtData.setFocusable(false);
        Button btnPegaData = findViewById(R.id.btnPegaData); btnPegaData.setText(R.string.insert);

        // hora inicio
        horaInicio = findViewById(R.id.txtHoraInicio);
        horaInicio.setHintTextColor(Color.RED);
        horaInicio.setFocusable(false);
        horaFim = findViewById(R.id.txtHoraFim);
        horaFim.setHintTextColor(Color.RED);
        horaFim.setFocusable(false);

        // btn hora inicio
        Button btnPegaHoraInicio = findViewById(R.id.btnPegaHoraInicio); btnPegaHoraInicio.setText(R.string.insert);

        // btn hora fim
        Button btnPegaHoraFim = findViewById(R.id.btnPegaHoraFim); btnPegaHoraFim.setText(R.string.insert);

        // btn salvar
        this.btnSalvar = findViewById(R.id.btnSalvar);

        //	OnClick do botao de Pesquisar
        btnPesquisaFuncionario.setOnClickListener(view -> onClickPesquisaFuncionario());

        // Abre o calendário
        btnPegaData.setOnClickListener(view -> showDialog(DATE_DIALOG_ID));

        // Abre o relogio horario inicio
        btnPegaHoraInicio.setOnClickListener(view -> {
            // The flag must be set before showDialog so that onTimeSet writes the chosen time into
            // the right field.
            flag_start = true;
            showDialog(HOUR_DIALOG_ID);
        });

        //abre o relogio horario Fim
        btnPegaHoraFim.setOnClickListener(view -> {
            flag_start = false;
            showDialog(HOUR_DIALOG_ID);
        });

        // Botao Salvar
        this.btnSalvar.setOnClickListener(view -> confirmPublish());

        loading = findViewById(R.id.loading);

        // recognize speech
        View btnSpeak = findViewById(R.id.btnFalarDescricao);
        btnSpeak.setOnClickListener(view -> {
            // Free-form recognition in Brazilian Portuguese; the result comes back under
            // REQUEST_SPEECH. If no app can handle the intent, a toast is shown instead.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
            try {
                startActivityForResult(intent, REQUEST_SPEECH);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.alertaSeuDispositivoNaoSuportaFalarTexto), Toast.LENGTH_SHORT).show();

            }
        });

        // With no connection the employee defaults to SigmaApplication.funcionarioCorrente. The
        // field then shows the bare code rather than "code - name".
        if (!SigmaUtils.verificaConexao(this)) {
            idFuncionario = SigmaApplication.funcionarioCorrente;
            txtFuncionario.setText(idFuncionario);

        }
    }

    /** Keeps what the form holds beside its fields' texts when the screen is made again (turned). */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("dataSave", dataSave);
        outState.putString("idFuncionario", idFuncionario);
        outState.putSerializable("flag_star", flag_start);
    }

    // START FUNCIONARIO

    private void onClickPesquisaFuncionario() {
        Intent intent = new Intent(this, FuncionarioActivity.class);
        startActivityForResult(intent, FUNCIONARIO_RETURN);
    }

    private void confirmPublish() {
        // Only these four texts are required; the description may be empty.
        if (!txtFuncionario.getText().toString().isEmpty() && !txtData.getText().toString().isEmpty() && !horaInicio.getText().toString().isEmpty() && !horaFim.getText().toString().isEmpty()) {
            confirmOpenHT();
        } else {
            Toast.makeText(this, getResources().getString(R.string.field_cant_be_blank), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case FUNCIONARIO_RETURN: {
                if (resultCode == RESULT_OK && null != data) {
                    // The search returns a code and a description under the keys defined in
                    // AberturaDeSSActivity. idFuncionario keeps only the code, which is what gets
                    // posted, while the field shows "code - description".
                    String id = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE);
                    String descricao = id + " - " + data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION);
                    idFuncionario = id;
                    txtFuncionario.setText(descricao);
                }
                break;
            }
            case REQUEST_SPEECH: {
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // Only the first, most likely, recognition result is used, and it replaces any
                    // existing description.
                    descricao.setText(text.get(0));
                }
                break;
            }
        }
    }

    // Publica as horas trabalhadas; sem conexão, guarda para envio posterior
    private void toPublish() {
        // Hiding the save button while loading blocks repeated posts. onRequestDone calls
        // showButton; the offline path closes the screen instead.
        showLoading();

        //Verifica se não tem conexão
        if (!SigmaUtils.verificaConexao(this)) {
            // The offline record carries the same values, including the fixed "-0300" offset, that
            // the online request would send.
            HorasTrab ht_temp = new HorasTrab();
            ht_temp.OS_CODIGO = os.OS_CODIGO;
            ht_temp.FUNCI_CODI = idFuncionario;
            ht_temp.HT_DATA = dataSave;
            ht_temp.VIRTUA_HNI = horaInicio.getText().toString();
            ht_temp.VIRTUA_HNF = horaFim.getText().toString();
            ht_temp.HT_DESCRIC = descricao.getText().toString();
            ht_temp.TZ = "-0300";

            // salva localmente, para ser postado na API assim que tiver conexão
            SigmaApplication.prefs.saveHorasTrabTemporario(ht_temp);
            Toast.makeText(this.getBaseContext(), this.getResources().getString(R.string.was_posted), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // pega o retrofit classe de conexao com a api e faz o Post
        RetrofitClient.connect().postHorasTrab(
                os.OS_CODIGO,  //cod os
                idFuncionario,  // cod funcionario
                dataSave,  // data
                horaInicio.getText().toString(), // -> Hora Inicial
                horaFim.getText().toString(), // -> Hora Final
                descricao.getText().toString(), // -> Descrição
                "-0300"  // -> Time zone
        ).enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<Object> result) {
                String message = null;
                if (result != null) {
                    if (result.isSuccess()) {
                        Toast.makeText(context, getResources().getString(R.string.was_posted), Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        // On failure the server's error description is shown if present, otherwise
                        // a generic message. The screen stays open so the user can retry.
                        if (result.getErrorDescription() != null) {
                            message = result.getErrorDescription();
                        } else {
                            message = getResources().getString(R.string.error_on_post);
                        }
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }

                // Returning null here because every message has already been shown inside this
                // method.
                return null;
            }

            @Override
            protected void onRequestDone() {
                // Runs once the request has finished, whatever the outcome, and restores the save
                // button after a failure.
                showButton();
            }
        });
    }

    private void showButton() {
        loading.setVisibility(View.GONE);
        btnSalvar.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
        btnSalvar.setVisibility(View.GONE);
    }

    public void confirmOpenHT() {
        // Only the positive button posts; the negative one just lets the dialog close.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    toPublish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };
        String msg = getString(R.string.confirmCreateOs);
        String btnGeralSim = getResources().getString(R.string.btnGeralSim);
        String btnGeralNao = getResources().getString(R.string.btnGeralNao);
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(btnGeralSim, dialogClickListener)
                .setNegativeButton(btnGeralNao, dialogClickListener)
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // get the current date
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        switch (id) {
            case DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, mDateSetListener, year, month,
                        day);
                break;
            case HOUR_DIALOG_ID:
                // The last argument selects a 24-hour clock, matching the HH:mm text written in
                // onTimeSet.
                dialog = new TimePickerDialog(this, mTimeSetListener, hour, minute,
                        true);

        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, so it leaves the form without posting.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
