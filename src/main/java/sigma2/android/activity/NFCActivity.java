/*
 * Shows a screen with two buttons that open DispatcherActivity and BeamDataActivity for reading
 * and writing NFC. It warns with a toast when the device has no NFC.
 */
package sigma2.android.activity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import sigma2.android.R;

public class NFCActivity extends AppCompatActivity {

    private NfcAdapter nfcAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.nfc_activity);

        Objects.requireNonNull(super.getSupportActionBar()).show();

        // getDefaultAdapter returns null on devices without NFC. The buttons are wired either way.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        Button btnReadNfc = super.findViewById(R.id.btn_read_nfc);
        Button btnWriteNfc = super.findViewById(R.id.btn_write_nfc);

        if (nfcAdapter != null) {
            Log.d("teste", "NFC presente no device... acesso permitido");
        } else {
            Toast.makeText(this, "Recurso NFC ausente no device...", Toast.LENGTH_LONG).show();
        }

        btnReadNfc.setOnClickListener(view -> super.startActivity(new Intent(this, DispatcherActivity.class)));

        btnWriteNfc.setOnClickListener(view -> super.startActivity(new Intent(this, BeamDataActivity.class)));
    }
}
