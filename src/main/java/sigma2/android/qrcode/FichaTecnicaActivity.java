/*
 * Shows the technical sheet of a scanned asset as a list, filtered to the asset type chosen in the
 * QR menu. onCreate reads the rows, the scanned code and the chosen column name from the intent.
 * tipoDaColuna turns that column name into the row type TIPO used for filtering. If no row is
 * left, an empty-list message is shown instead.
 */
package sigma2.android.qrcode;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import sigma2.android.R;
import sigma2.android.model.QrCodeResponse;

/**
 * Technical sheet of a scanned asset: the rows of "DATA" ("CODIGO" the scanned code) of the type
 * chosen in the QR menu ("ESCOLHIDO", the type's column name, e.g. MAQ_CODIGO for MAQUINA).
 */
public class FichaTecnicaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ficha_tecnica);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.menuTelaMenuQrCodeFichaTecninca, ""));

        // This is an unchecked cast, so the caller must put an ArrayList of Ficha under "DATA". If
        // the extra is missing, data is null and the list stays empty.
        ArrayList<QrCodeResponse.Ficha> data = (ArrayList<QrCodeResponse.Ficha>) getIntent().getSerializableExtra("DATA");
        String codigo = getIntent().getStringExtra("CODIGO");
        // For example, ESCOLHIDO "MAQ_CODIGO" gives "MAQUINA", so only rows whose TIPO is
        // "MAQUINA" are kept.
        String tipo = tipoDaColuna(getIntent().getStringExtra("ESCOLHIDO"));

        ((TextView) findViewById(R.id.fichaTecnicaCodigo)).setText(getString(R.string.lblTextViewInfoMaqOrEquip) + " " + codigo);

        ArrayList<QrCodeResponse.Ficha> linhas = new ArrayList<>();
        if (data != null) {
            for (QrCodeResponse.Ficha ficha : data) {
                // A null tipo means no filter was chosen, so every row is kept.
                if (tipo == null || tipo.equals(ficha.TIPO)) {
                    linhas.add(ficha);
                }
            }
        }

        ListView lista = findViewById(R.id.fichaTecnicaLista);
        lista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, linhas));
        // The empty message appears when DATA is missing or no row has the chosen type.
        findViewById(R.id.fichaTecnicaVazio).setVisibility(linhas.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The asset type of a column name, as MenuQRCodeActivity.setQrCodeType maps them; null (no
     * type chosen) keeps every row.
     */
    private static String tipoDaColuna(String escolhido) {
        if (escolhido == null) {
            return null;
        }
        // Any other column name returns null, which keeps every row instead of hiding them all.
        switch (escolhido) {
            case "TAG_CODIGO":
                return "TAG";
            case "MAQ_CODIGO":
                return "MAQUINA";
            case "EQUI_CODIG":
                return "EQUIPAMENTO";
            default:
                return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow does the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
