/*
 * Records an unproductive-time entry for the work order passed in the "model" extra. The user
 * picks an employee and a stop reason on picker screens, picks a date and start and end times in
 * dialogs, and then confirms. toPublish either stores the entry through SigmaApplication.prefs
 * when there is no connection, or posts it to the server and closes the screen on success. The
 * chosen codes, the server-format date and the time field that the shared time dialog fills are
 * kept in fields beside the views, and survive recreation through the saved state.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import java.util.Calendar;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.Os;
import sigma2.android.model.TempoImprodutivo;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.SigmaUtils;

public class TempoImprodutivoActivity extends AppCompatActivity {

    /**
     * Request codes for the two picker screens and ids for the two dialogs; onActivityResult and
     * onCreateDialog switch on them, so each must stay distinct within its group.
     */
    private static final int CAD_PARADAFUNCI_RETURN = 104;
    private static final int FUNCIONARIO_RETURN = 103;
    private static final int DATE_DIALOG_ID = 101;
    private static final int HOUR_DIALOG_ID = 102;

    /**
     * Pads a number to two digits, so 7 becomes "07".
     */
    DecimalFormat twodigits = new DecimalFormat("00");

    private Os os;

    public TextView txtView;
    private EditText descricao;
    public EditText codigo;
    public EditText titulo;
    public EditText txtData;
    public EditText txtFuncionario;
    public EditText horaInicio;
    public EditText horaFim;

    /**
     * Date in year-month-day order for saving or sending, while txtData shows it day/month/year.
     */
    private String dataSave;
    /**
     * Code of the chosen stop reason; the online post turns it into an Integer.
     */
    private String idParada;
    private String idFuncionario;

    /**
     * Tells the one shared time dialog which field to fill; each time button sets it just before
     * opening the dialog.
     */
    private Boolean flag_start;

    private Button btnSalvar;

    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempo_improdutivo2);
        // Restores the values kept outside the views, using the same keys that onSaveInstanceState
        // writes, including "flag_star" spelled as it is there.
        if (savedInstanceState != null) {
            dataSave = savedInstanceState.getString("dataSave");
            idFuncionario = savedInstanceState.getString("idFuncionario");
            flag_start = (Boolean) savedInstanceState.getSerializable("flag_star");
            idParada = savedInstanceState.getString("idParada");
        }

        if(getSupportActionBar() != null) {

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent it = getIntent();

        // The "model" extra must hold an Os; without it the next use of os throws.
        os = (Os) it.getSerializableExtra("model");

        txtView = findViewById(R.id.txtView);

        txtView.setText("OS: " + os.OS_CODIGO);

        descricao = findViewById(R.id.txtDescricao_ht);
        // These fields are not focusable, so they are filled only through the pickers, the dialogs
        // or the offline default below.
        descricao.setFocusable(false);

        txtFuncionario = findViewById(R.id.txtFuncionario_ht);
        // A red hint marks a field that must be filled before saving.
        txtFuncionario.setHintTextColor(Color.RED);
        txtFuncionario.setFocusable(false);

        Button btnPesquisaFunc = findViewById(R.id.btnPesquisaFuncionario);
        btnPesquisaFunc.setText(R.string.funcionarios);

        txtData = findViewById(R.id.txtData);
        txtData.setHintTextColor(Color.RED);
        txtData.setFocusable(false);

        Button btnPegaData = findViewById(R.id.btnPegaData);
        btnPegaData.setText(R.string.insert);

        horaInicio = findViewById(R.id.txtHoraInicio);
        horaInicio.setHintTextColor(Color.RED);
        horaInicio.setFocusable(false);

        horaFim = findViewById(R.id.txtHoraFim);
        horaFim.setHintTextColor(Color.RED);
        horaFim.setFocusable(false);

        Button btnPegaHoraInicio = findViewById(R.id.btnPegaHoraInicio);
        btnPegaHoraInicio.setText(R.string.insert);

        Button btnPegaHoraFim = findViewById(R.id.btnPegaHoraFim);
        btnPegaHoraFim.setText(R.string.insert);

        btnSalvar = findViewById(R.id.btnSalvar);

        btnPesquisaFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPesquisaFuncionario();
            }
        });
        btnPegaData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showDialog builds the dialog through onCreateDialog the first time an id is used
                // and reuses it after that, so the picker opens on the current date only the first
                // time.
                showDialog(DATE_DIALOG_ID);
            }
        });
        btnPegaHoraInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both time buttons share HOUR_DIALOG_ID, so only this flag separates start from
                // end.
                flag_start = true;
                showDialog(HOUR_DIALOG_ID);
            }
        });
        btnPegaHoraFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_start = false;
                showDialog(HOUR_DIALOG_ID);

            }
        });

        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPublish();

            }
        });

        loading = findViewById(R.id.loading);

        View btn = findViewById(R.id.btnFalarDescricao);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the stop-reason picker; its answer comes back through onActivityResult
                // under CAD_PARADAFUNCI_RETURN.
                Intent itnt = new Intent(TempoImprodutivoActivity.this, Cad_ParadaFunciActivity.class);
                startActivityForResult(itnt, CAD_PARADAFUNCI_RETURN);
           }
        });

        // With no connection, the employee defaults to the current one and shows as a bare code,
        // with no " - description" part.
        if(!SigmaUtils.verificaConexao(this)){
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
        outState.putString("idParada", idParada);
    }

    private void onClickPesquisaFuncionario() {
        Intent it = new Intent(TempoImprodutivoActivity.this,FuncionarioActivity.class);
        startActivityForResult(it, FUNCIONARIO_RETURN);
    }

    /**
     * Passing the check only opens the confirmation dialog; saving happens in toPublish after the
     * user answers yes.
     */
    private void confirmPublish() {
        // Employee, stop reason, date and both times are required.
        if (txtFuncionario.getText().toString().isEmpty() || descricao.getText().toString().isEmpty() || txtData.getText().toString().isEmpty()
                || horaInicio.getText().toString().isEmpty() || horaFim.getText().toString().isEmpty())
            Toast.makeText(TempoImprodutivoActivity.this, getResources().getString(R.string.field_cant_be_blank), Toast.LENGTH_LONG).show();
        else
            confirmOpenHT();
    }

    /**
     * Each picker returns a code and a description; the code is kept for saving and the field
     * shows both, so code "12" with description "Falta" displays "12 - Falta". A cancelled result
     * or one without data leaves the field unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case FUNCIONARIO_RETURN:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String cod = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE);
                        String desc = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION);
                        desc = cod + " - " + desc;

                        idFuncionario = cod;
                        txtFuncionario.setText(desc);
                    }
                }
                break;
            case CAD_PARADAFUNCI_RETURN:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String cod = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE);

                        String desc = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION);

                        desc = cod + " - " +desc;
                        idParada = cod;

                        descricao.setText(desc);
                    }
                }
                break;
        }
    }

    private void toPublish() {

        // Hides the save button behind the progress bar so the same entry is not sent twice while
        // a save is running.
        showLoading();

        // The offline path saves locally and closes at once, with no server call and no callback.
        if(!SigmaUtils.verificaConexao(this)){

            TempoImprodutivo timp = new TempoImprodutivo();

            timp.ID_FUNCIONARIO = idFuncionario;
            timp.OS_CODIGO = os.OS_CODIGO;
            // The stop reason shows as "code - description"; only the description is kept.
            timp.DESCRICAO = descricao.getText().toString().split(" - ")[1];
            timp.HORA_INICIO = horaInicio.getText().toString();
            timp.HORA_FIM = horaFim.getText().toString();
            timp.ID_PARADA = idParada;
            timp.DATA_SAVE = dataSave;

            SigmaApplication.prefs.saveTempoImprodutivo(timp);

            Toast.makeText(getBaseContext(), getResources().getString(R.string.was_posted), Toast.LENGTH_LONG).show();

            finish();
            return;
        }

        // The online post sends the same values, taking the description from the stop-reason field
        // in the same way.
        Call<SigmaResponse<Object>> call = RetrofitClient.connect().postTempoImpr(idFuncionario, os.OS_CODIGO, descricao.getText().toString().split(" - ")[1],
                horaInicio.getText().toString(), horaFim.getText().toString(), Integer.valueOf(idParada), dataSave);

        call.enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(TempoImprodutivoActivity.this) {
            @Override
            protected void onRequestDone() {
                showButton();
            }

            @Override
            protected String onSuccess(SigmaResponse<Object> response) {

                if (response != null){

                    // On success the screen closes; on failure the server's error text is shown
                    // and the form stays open for another try.
                    if(response.isSuccess())
                    {
                        Toast.makeText(context, getString(R.string.tempo_impr_lancado), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    else
                        Toast.makeText(context, response.error_description, Toast.LENGTH_LONG).show();
                }
                return null;
            }
        });
    }

    /**
     * Reverses showLoading once the request is done.
     */
    private void showButton() {
        loading.setVisibility(View.GONE);
        btnSalvar.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
        btnSalvar.setVisibility(View.GONE);
    }

    public void confirmOpenHT() {

        // Yes runs toPublish; No just closes the dialog without saving.
        final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    toPublish();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        String message = getString(R.string.lancar_tempo_impr);
        String buttonSim = getResources().getString(R.string.btnGeralSim);
        String buttonNao = getResources().getString(R.string.btnGeralNao);
        AlertDialog.Builder builder = new AlertDialog.Builder(TempoImprodutivoActivity.this);
        builder.setMessage(message).setPositiveButton(buttonSim, dialogClickListener)
                .setNegativeButton(buttonNao, dialogClickListener).show();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month starts at zero, hence the +1: month index 2, day 5 gives m "03"
            // and d "05", shown as "05/03/" followed by the year.
            String m = twodigits.format(monthOfYear + 1);
            String d = twodigits.format(dayOfMonth);
            dataSave = year + "-" + m + "-" + d;
            String dataExibicao = d + "/" + m + "/" +String.valueOf(year);
            txtData.setText(dataExibicao);
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Builds a 24-hour "HH:mm" text, so hour 9, minute 5 gives "09:05".
            String hora = twodigits.format(hourOfDay) + ":" + twodigits.format(minute);
            if (flag_start)
                horaInicio.setText(hora);
            else
                horaFim.setText(hora);
        }
    };

    /**
     * Both dialogs start at the current date or time; an unknown id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, year, month, day);
            case HOUR_DIALOG_ID:
                // The true argument sets the 24-hour clock, matching the "HH:mm" text built in
                // mTimeSetListener.
                return new TimePickerDialog(this, mTimeSetListener, hour, minute, true);
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's Up arrow acts like Back.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
