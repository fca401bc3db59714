package sigma2.android.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import sigma2.android.R;

/**
 * Writes the typed text to an NFC tag as an NDEF text record (the record DispatcherActivity reads
 * back): after "Gravar", the next tag discovered in the foreground is written.
 */
public class BeamDataActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private EditText txtConteudo;
    private TextView txtResultado;
    private boolean aguardandoTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beam_data);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP brings discovered tags back to this instance through onNewIntent.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        txtConteudo = (EditText) findViewById(R.id.txtConteudoNfc);
        txtResultado = (TextView) findViewById(R.id.txtResultadoNfc);

        findViewById(R.id.btnGravarNfc).setOnClickListener(v -> {
            if (txtConteudo.getText().toString().isEmpty()) {
                txtConteudo.setError(getString(R.string.nfc_informe_texto));
                return;
            }
            aguardandoTag = true;
            txtResultado.setText(R.string.nfc_aproxime_tag);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Null filters and tech lists: every tag comes as ACTION_TAG_DISCOVERED.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (aguardandoTag && tag != null) {
            gravaTag(tag, txtConteudo.getText().toString());
        }
    }

    private void gravaTag(Tag tag, String texto) {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            txtResultado.setText(R.string.nfc_tag_sem_ndef);
            return;
        }
        NdefMessage mensagem = new NdefMessage(NdefRecord.createTextRecord(null, texto));
        try {
            ndef.connect();
            ndef.writeNdefMessage(mensagem);
            aguardandoTag = false;
            txtResultado.setText(getString(R.string.nfc_gravada, texto));
        } catch (IOException | FormatException e) {
            txtResultado.setText(getString(R.string.nfc_erro_gravar, String.valueOf(e.getMessage())));
        } finally {
            try {
                ndef.close();
            } catch (IOException ignored) {
            }
        }
    }
}
