/*
 * Screen for editing a stopped-machine duration held as total minutes, shown split into hours and
 * minutes fields. The fields are filled from an incoming "value" extra or from a server
 * calculation. The date and time pickers record a date, kept as yyyy-MM-dd in dataSave, and an
 * HH:mm time in txtHora. The calculate button sends these with the OS_CODIGO extra, and the
 * reply's horas_maquina replaces the fields through setTempoOnInput. Save, or the action-bar Up
 * button, validates the fields and finishes with RESULT_OK and the total minutes under "value".
 */
package sigma2.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.util.Calendar;

import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;
import sigma2.android.utils.SigmaUtils;

public class TempoMaquinaParadaActivity extends AppCompatActivity {

	private TextView txtHora;
	private EditText txtData;
	private Button pegaData, pegaHorario, btnCalcular, btnSalvar;
	private EditText inputHorasParadas, inputMinutosParadas;
	private DecimalFormat twodigits = new DecimalFormat("00");
	private String OS_CODIGO;
	private String dataSave = "";
	private static final int DATE_DIALOG_ID = 101;
	private static final int HOUR_DIALOG_ID = 102;
	private int horas = 0;
	private int minutos = 0;
	private int minutosTotais = 0;
	ProgressDialog progressDialog;

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months are zero-based, hence the +1. The "00" format pads to two digits,
			// so month index 0 becomes "01" and day 5 becomes "05".
			String month = twodigits.format(monthOfYear + 1);
			String day = twodigits.format(dayOfMonth);

			// dataSave holds the yyyy-MM-dd form sent to the server, while the field shows
			// dd/MM/yyyy. An empty dataSave is how calculaMaquinaParada knows no date was picked.
			dataSave = "" + year + "-" + month + "-" + day;
			String data = day + "/" + month + "/" + String.valueOf(year);
			txtData.setText(data);
		}
	};

	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay,
				final int minute) {
			// The 24-hour HH:mm text put in txtHora is exactly what calculaMaquinaParada sends as
			// the time.
			String hora = twodigits.format(hourOfDay) + ":"
					+ twodigits.format(minute);
			txtHora.setText(hora);
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tempo_maquina_parada);

		txtData = findViewById(R.id.txtData);
		txtHora = findViewById(R.id.txtHora);
		pegaData = findViewById(R.id.btnPegaData);
		pegaHorario = findViewById(R.id.btnPegaHora);
		btnCalcular = findViewById(R.id.btnCalcular);
		btnSalvar = findViewById(R.id.btnSalvar);
		inputHorasParadas = findViewById(R.id.inputHorasParadas);
		inputMinutosParadas = findViewById(R.id.inputMinutosParadas);

		pegaData.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});

		pegaHorario.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				showDialog(HOUR_DIALOG_ID);
			}
		});

		// A caller-supplied total in minutes pre-fills the hours and minutes fields. The same key
		// is used for the result in convertTempo, so the value makes a round trip.
		if (getIntent().hasExtra("value"))
			setTempoOnInput(getIntent().getIntExtra("value", 0));

		// Without this extra OS_CODIGO stays null and is passed as is to the calculation request.
		if (getIntent().hasExtra("OS_CODIGO"))
			OS_CODIGO = getIntent().getStringExtra("OS_CODIGO");

		btnCalcular.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				calculaMaquinaParada();
			}
		});

		btnSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				convertTempo();
			}
		});

		this.setTitle(R.string.stopped_time);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	public void calculaMaquinaParada() {

		String hora = txtHora.getText().toString();
		// The progress dialog appears before validation, so each exit path below has to dismiss
		// it, including the early return for a missing date or time.
		progressDialog = ProgressDialog.show(this,
				getApplicationContext().getResources().getString(R.string.wait),
				getApplicationContext().getResources().getString(R.string.txtTempoTotalMaquinaParadaRecalculando));

		if (dataSave.isEmpty() || hora.isEmpty()) {
			progressDialog.dismiss();
			Toast.makeText(this, getApplicationContext().getResources().getString(R.string.msgInformarDataEHora), Toast.LENGTH_LONG).show();
			return;
		}

		// The request is asynchronous: this method returns at once, and the fields change only
		// when the callback runs.
		RetrofitClient.connect().horas_maquina(OS_CODIGO, dataSave, hora)
				.enqueue(new CustomCallbackHandler<SigmaResponse<Object>>(this) {
			@Override
			protected String onSuccess(SigmaResponse<Object> result) {
				String message = null;
				if (result != null) {
					if (result.isSuccess()) {
						progressDialog.dismiss();
						// On success the server's horas_maquina is treated as minutes and split
						// into the two fields.
						setTempoOnInput(result.horas_maquina);
					} else {
						progressDialog.dismiss();
						SigmaUtils.MensagemAlertaErro(context, getResources().getString(R.string.error_on_post), getResources().getString(R.string.description_error_calculate));
					}
				}
				// This dismiss covers a null result as well, and onRequestDone dismisses the
				// dialog again once the request ends.
				progressDialog.dismiss();
				// message is never assigned, so the handler always receives null from here; error
				// text is shown through the alert above instead.
				return message;
			}

			@Override
			protected void onRequestDone() {
				progressDialog.dismiss();
			}
		});
	}

	public void setTempoOnInput(final int tempo) {
		// Integer division and remainder split the minutes, e.g. 135 gives 2 hours and 15 minutes.
		horas = tempo / 60;
		minutos =  tempo % 60;

		minutosTotais = tempo;
		inputHorasParadas.setText("" + horas);
		inputMinutosParadas.setText("" + minutos);
	}

	public void convertTempo() {

		String input1 = inputHorasParadas.getText().toString();
		String input2 = inputMinutosParadas.getText().toString();

		// Empty fields count as zero, so hours "2" with no minutes gives 120.
		if(input2.isEmpty()) input2 = "0";
		if(input1.isEmpty()) input1 = "0";

		// Text that is not an integer, or is out of int range, is an invalid time like a negative one.
		int hours, minutes;
		try {
			hours   = Integer.parseInt(input1);
			minutes = Integer.parseInt(input2);
		} catch (NumberFormatException e) {
			// -1 makes the range check below reject unparsable text the same way as a negative
			// value.
			hours = -1;
			minutes = 0;
		}

		// Minutes must be 0 to 59 and hours at least 0. For example, "2" and "15" give 2*60+15 =
		// 135.
		if(hours < 0 || minutes < 0 || minutes > 59){
			Toast.makeText(this, "Tempo de máquina inválido", Toast.LENGTH_LONG).show();
			return;
		}

		int tempo = hours*60 + minutes;

		Intent returnIntent = new Intent();
		returnIntent.putExtra("value", tempo);
		// Finishing here hands the total back to whichever activity started this one for a result.
		// Invalid input only shows a toast and keeps the screen open.
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				// The Up button also goes through convertTempo, so leaving by Up returns the
				// edited value exactly as Save does.
				this.convertTempo();
				break;
		}
		return super.onOptionsItemSelected(item);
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
			dialog = new DatePickerDialog(this, mDateSetListener, year, month,day);
			break;
		case HOUR_DIALOG_ID:
			// The last argument selects a 24-hour clock, matching the HH:mm text built in
			// onTimeSet.
			dialog = new TimePickerDialog(this, mTimeSetListener, hour, minute,true);
			break;
		}

		return dialog;
	}
}
