/*
 * Reads a tag that reaches this screen, either through the launching intent or through NFC
 * foreground dispatch while the screen is in front. It shows the text of the first record of the
 * first NDEF message. initializeNfc prepares the adapter, views, pending intent and filter once in
 * onCreate. onResume enables the dispatch, onPause disables it, and each new tag arrives through
 * onNewIntent. isNfcDiscovery decides whether an intent carries a tag; readData then decodes the
 * payload as an NFC Forum text record and swaps the loading views for the result, with failures
 * reported as toasts via dialogNFC.
 */
package sigma2.android.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;

import sigma2.android.R;

public class DispatcherActivity extends AppCompatActivity {

    /**
     * Stays null on devices without NFC, in which case onResume and onPause skip the dispatch
     * calls.
     */
    private NfcAdapter mNfcAdapter;
    private ProgressBar progressBar;
    private TextView tvContentReceived;

    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    private String[][] mNFCTechLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_dispatcher);
        super.getSupportActionBar().show();

        Intent intent = getIntent();

        initializeNfc();
        if (this.isNfcDiscovery(intent)) {
            readData(intent);
        }
    }

    private void initializeNfc() {
        try {
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

            tvContentReceived = super.findViewById(R.id.tv_nfc_message_info);
            progressBar = super.findViewById(R.id.nfc_loading);

            // SINGLE_TOP makes tag intents reach this running instance through onNewIntent instead
            // of starting a new one. The intent must be mutable because the system adds the tag
            // extras to it.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            ndef.addCategory(Intent.CATEGORY_DEFAULT);

            intentFilters = new IntentFilter[]{new IntentFilter(ndef)};
        } catch (Exception e) {
            Log.d("teste", "TagDispatch error: " + e.toString());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest tag rather than with the launch
        // intent.
        setIntent(intent);
        if (this.isNfcDiscovery(intent)) {
            readData(intent);
        }
    }

    private void readData(Intent intent) {
        try {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] msgs = null;
            // Without NDEF messages msgs stays null, so after the toast the read of msgs[0] below
            // ends in the NullPointerException handler.
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                dialogNFC("advice!","the content 'rawMsgs' is empty!!", this);
            }

            Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(800);

            // Text record: status byte holds the encoding flag and the language code length
            byte[] dataByte = msgs[0].getRecords()[0].getPayload();
            // Example: the payload 0x02 'e' 'n' 'H' 'i' has bit 7 clear, so it is UTF-8, with a
            // language code length of 2. The text starts at offset 3 and is 5 - 2 - 1 = 2 bytes
            // long, giving "Hi".
            String textEncoding = ((dataByte[0] & 128) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = dataByte[0] & 0x3F;
            String textData = new String(dataByte, languageCodeLength + 1, dataByte.length - languageCodeLength - 1, textEncoding);

            TextView infoDesc = super.findViewById(R.id.tv_title_nfc);
            infoDesc.setText("Conteúdo da Tag NFC recebida: ");

            progressBar.setVisibility(View.GONE);
            super.findViewById(R.id.tv_nfc_desc).setVisibility(View.GONE);

            tvContentReceived.setVisibility(View.VISIBLE);
            tvContentReceived.setText(textData);

            super.findViewById(R.id.logo_nfc_sigma).setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            dialogNFC("NullPointerException", e.getMessage(), this);
        } catch (IndexOutOfBoundsException e) {
            // A first record that is not text, or is empty, has no text where it is read.
            dialogNFC("IndexOutOfBoundsException", e.getMessage(), this);
        } catch (UnsupportedEncodingException e) {
            dialogNFC("UnsupportedEncodingException", e.getMessage(), this);
        }
    }

    boolean isNfcDiscovery(Intent intent) {
        // Only the three discovery actions count as a tag to read; the other NFC actions just show
        // their name in a toast.
        if (intent != null && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            return true;
        }
        else if (intent != null && NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            return true;
        }
        else if (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return true;
        }
        else if (intent != null && NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
            dialogNFC("ADAPTER_STATE opening... ", " NFC Type: " + "ACTION_ADAPTER_STATE_CHANGED ",this);
            return false;
        }
        else if (intent != null && NfcAdapter.ACTION_TRANSACTION_DETECTED.equals(intent.getAction())) {
            dialogNFC("TRANSACTION opening... ", " NFC Type: " + "ACTION_TRANSACTION_DETECTED ",this);
            return false;
        }
        else if (intent != null && NfcAdapter.ACTION_PREFERRED_PAYMENT_CHANGED.equals(intent.getAction())) {
            dialogNFC("PREFERRED_PAYMENT opening... ", " NFC Type: " + "ACTION_PREFERRED_PAYMENT_CHANGED ",this);
            return false;
        }
        else {
            String action = intent.getAction();
            String intentText = intent.toString();
            dialogNFC("default intent: ", action + "   // Str:  " + intentText,this);
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // Foreground dispatch may only be active while the activity is resumed, so it is
            // enabled here and disabled in onPause. The null tech list leaves matching to the
            // intent filters.
            mNfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) mNfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Reports through a long toast, not a dialog, with the title and the message on separate
     * lines.
     */
    public static void dialogNFC(String title, String message, Context context) {
        Toast.makeText(context, title + " \n// message:  " + message, Toast.LENGTH_LONG).show();
    }

}
