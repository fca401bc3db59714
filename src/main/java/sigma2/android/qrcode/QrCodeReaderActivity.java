/*
 * Decodes a QR code when the screen opens and on each "try again". lerCodigo gets a picture from
 * CameraStandIn.capturarQuadro and then decodifica reads it with zxing. On success the text goes
 * back to the caller under SCANNED_QR_CODE with RESULT_OK and the screen closes. With no picture
 * or no code, mostraFalha shows the reason and the retry button.
 */
package sigma2.android.qrcode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import sigma2.android.R;

/**
 * Scans a QR code: decodes the camera's picture with zxing and returns the text under
 * SCANNED_QR_CODE; without a picture or a code it says so and offers to try again.
 */
public class QrCodeReaderActivity extends AppCompatActivity {

    /**
     * This is the extra key the caller reads the scanned text from in the result intent.
     */
    public static String SCANNED_QR_CODE = "SCANNED_QR_CODE";

    private TextView txtMensagem;
    private Button btnTentarNovamente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reader);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        txtMensagem = findViewById(R.id.qrCodeReaderMensagem);
        btnTentarNovamente = findViewById(R.id.qrCodeReaderTentarNovamente);
        // Retry runs the whole read again, fetching the picture afresh.
        btnTentarNovamente.setOnClickListener(view -> lerCodigo());

        // The first read starts right away, with no user action.
        lerCodigo();
    }

    private void lerCodigo() {
        // The button stays hidden while reading, and only mostraFalha shows it again.
        btnTentarNovamente.setVisibility(View.GONE);
        txtMensagem.setText(R.string.qrLeitorLendo);

        Bitmap quadro = CameraStandIn.capturarQuadro(this);
        // A missing or unreadable picture gets its own message, separate from a picture that has
        // no code.
        if (quadro == null) {
            mostraFalha(R.string.qrLeitorSemImagem);
            return;
        }

        String texto = decodifica(quadro);
        if (texto == null) {
            mostraFalha(R.string.qrLeitorSemCodigo);
            return;
        }

        // The result is set before finish, so the caller gets RESULT_OK with the text.
        Intent data = new Intent();
        data.putExtra(SCANNED_QR_CODE, texto);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The QR code's text, or null when the picture holds none.
     */
    private String decodifica(Bitmap quadro) {
        int largura = quadro.getWidth();
        int altura = quadro.getHeight();
        // One int per pixel, for example 640 by 480 gives 307200 ARGB values.
        int[] pixels = new int[largura * altura];
        // The stride equals the width, so the rows are packed one after another in the array.
        quadro.getPixels(pixels, 0, largura, 0, 0, largura, altura);

        // The pixels are turned into luminance and then into black and white by HybridBinarizer
        // before decoding.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(largura, altura, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Only QR codes are tried, so other barcode formats in the picture are not read.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        // TRY_HARDER trades speed for a more thorough search of the picture.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(binaryBitmap, hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void mostraFalha(int mensagem) {
        txtMensagem.setText(mensagem);
        btnTentarNovamente.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
