/*
 * Lets the user set the cause, defect and solution codes of the work order passed as the "model"
 * extra, then hands them back to the caller. Each field starts from the order's own code. Cause
 * and defect come back from picker activities through onActivityResult. Solution comes from a
 * dialog filled by a server request. Confirming puts all three codes, changed or not, into the
 * result and closes the screen.
 */
package sigma2.android.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import sigma2.android.R;
import sigma2.android.model.Os;
import sigma2.android.model.Solucao;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Intervention of a work order ("model" Os): picks cause, defect and solution and returns their
 * codes as "CAU_CODIGO", "DEF_CODIGO" and "SOL_CODIGO".
 */
public class LancarIntervencaoActivity extends AppCompatActivity {

    /**
     * Request codes that let onActivityResult tell which picker answered; a solution needs none
     * because it is chosen in a dialog.
     */
    private static final int CAUSA_RETURN = 1, DEFEITO_RETURN = 2;

    /**
     * The codes that confirmar returns; a text field may show more than its code, so these, not
     * the field texts, are what is sent back.
     */
    private String cauCodigo, defCodigo, solCodigo;
    private EditText txtCausa, txtDefeito, txtSolucao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lancar_intervencao);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Os os = (Os) getIntent().getSerializableExtra("model");
        ((TextView) findViewById(R.id.lancarIntervencaoOs)).setText("OS: " + os.OS_CODIGO);

        txtCausa = findViewById(R.id.lancarIntervencaoCausa);
        txtDefeito = findViewById(R.id.lancarIntervencaoDefeito);
        txtSolucao = findViewById(R.id.lancarIntervencaoSolucao);

        // Codes already launched on the order are kept unless picked again.
        cauCodigo = os.CAU_CODIGO;
        defCodigo = os.DEF_CODIGO;
        solCodigo = os.SOL_CODIGO;
        // At first a field shows only the bare code, while a later pick shows "code -
        // description".
        txtCausa.setText(cauCodigo);
        txtDefeito.setText(defCodigo);
        txtSolucao.setText(solCodigo);

        ((Button) findViewById(R.id.lancarIntervencaoBuscarCausa)).setOnClickListener(view ->
                startActivityForResult(new Intent(this, CausaActivity.class), CAUSA_RETURN));
        ((Button) findViewById(R.id.lancarIntervencaoBuscarDefeito)).setOnClickListener(view ->
                startActivityForResult(new Intent(this, DefeitoActivity.class), DEFEITO_RETURN));
        ((Button) findViewById(R.id.lancarIntervencaoBuscarSolucao)).setOnClickListener(view -> escolheSolucao());
        ((Button) findViewById(R.id.lancarIntervencaoConfirmar)).setOnClickListener(view -> confirmar());
    }

    /**
     * Loads the solutions and offers them in a list dialog.
     */
    private void escolheSolucao() {
        // A single request for page 1 of at most 100 rows in ascending order, so solutions beyond
        // that page never reach the dialog.
        RetrofitClient.connect().getSolucoes(null, "", "", "ASC", 100, 1).enqueue(new CustomCallbackHandler<SigmaResponse<List<Solucao>>>(this) {
            @Override
            protected String onSuccess(SigmaResponse<List<Solucao>> response) {
                final List<Solucao> solucoes = response.data;
                if (solucoes == null || solucoes.isEmpty()) {
                    Toast.makeText(LancarIntervencaoActivity.this, getString(R.string.msgTelaAberturaDeSSNaoHaInformacoesCadastradas, getString(R.string.lancarIntervencaoSolucao)), Toast.LENGTH_LONG).show();
                    return null;
                }
                new AlertDialog.Builder(LancarIntervencaoActivity.this)
                        .setTitle(R.string.lancarIntervencaoSolucao)
                        .setAdapter(new ArrayAdapter<>(LancarIntervencaoActivity.this, android.R.layout.simple_list_item_1, solucoes), (dialog, which) -> {
                            // which is the tapped row's index in the same list given to the
                            // adapter, so it picks the matching Solucao.
                            Solucao solucao = solucoes.get(which);
                            solCodigo = solucao.SOL_CODIGO;
                            // The field shows the solution's toString, while solCodigo keeps only
                            // its code for the result.
                            txtSolucao.setText(solucao.toString());
                        })
                        .show();
                return null;
            }

            @Override
            protected void onRequestDone() {
            }
        });
    }

    /**
     * Returns whatever the three fields hold, so codes loaded from the order and never picked
     * again go back unchanged.
     */
    private void confirmar() {
        Intent data = new Intent();
        data.putExtra("CAU_CODIGO", cauCodigo);
        data.putExtra("DEF_CODIGO", defCodigo);
        data.putExtra("SOL_CODIGO", solCodigo);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no OK result, so the earlier code and text stay as they were.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        String cod = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE);
        // Built before the request code is checked. For example, code "12" with description "Leak"
        // shows "12 - Leak"; a missing description extra shows as "12 - null".
        String desc = cod + " - " + data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION);
        // Any other request code is ignored, leaving both fields untouched.
        if (requestCode == CAUSA_RETURN) {
            cauCodigo = cod;
            txtCausa.setText(desc);
        } else if (requestCode == DEFEITO_RETURN) {
            defCodigo = cod;
            txtDefeito.setText(desc);
        }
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
