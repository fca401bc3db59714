/*
 * Lists the maintenance schedules of a scanned asset, which onCreate reads from the intent under
 * "DATA", with the scanned code shown above the list. ProgAdapter draws each schedule as two
 * lines: Prog.toString ("code - description") on the first line and the date on the second.
 */
package sigma2.android.qrcode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import sigma2.android.R;
import sigma2.android.model.QrCodeResponse;

/**
 * Maintenance schedules of a scanned asset: the rows of "DATA" ("CODIGO" the scanned code), each
 * with its plan, description and date.
 */
public class ProgramacoesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programacoes);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.menuTelaMenuQrCodeProgramacoes);

        // This unchecked cast needs an ArrayList of Prog under "DATA". A missing extra becomes an
        // empty list below, so the adapter never gets null.
        ArrayList<QrCodeResponse.Prog> data = (ArrayList<QrCodeResponse.Prog>) getIntent().getSerializableExtra("DATA");
        String codigo = getIntent().getStringExtra("CODIGO");

        ((TextView) findViewById(R.id.programacoesCodigo)).setText(getString(R.string.lblTextViewInfoMaqOrEquip) + " " + codigo);

        ListView lista = findViewById(R.id.programacoesLista);
        lista.setAdapter(new ProgAdapter(this, data != null ? data : new ArrayList<>()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Two lines per schedule: code and description, then its date. */
    private static class ProgAdapter extends ArrayAdapter<QrCodeResponse.Prog> {

        ProgAdapter(Context context, List<QrCodeResponse.Prog> progs) {
            // The layout passed to super is not used for drawing, because getView inflates rows
            // itself.
            super(context, android.R.layout.simple_list_item_2, progs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only new rows are inflated from simple_list_item_2.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            // getItem reads from the list given to the constructor, so a null element here would
            // fail on toString.
            QrCodeResponse.Prog prog = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(prog.toString());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(prog.DATA != null ? prog.DATA : "");
            // A null DATA shows as an empty second line instead of the word "null".
            return convertView;
        }
    }
}
