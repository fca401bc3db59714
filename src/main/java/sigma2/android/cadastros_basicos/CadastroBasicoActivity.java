/*
 * Shared base of the ActivityCadastro* forms. A subclass calls super.onCreate, then monta to add
 * one read-only parent field per column, then preenche when a row is being edited. Tapping a
 * parent field starts that column's picker with the field's index as request code, and
 * onActivityResult keeps the returned code in the field's tag. Saving checks code and description,
 * asks salvar for the call and sends it. An update then closes the screen, and a create clears the
 * form.
 */
package sigma2.android.cadastros_basicos;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.activity.AberturaDeSSActivity;
import sigma2.android.activity.CelulaActivity;
import sigma2.android.activity.DepartamentosActivity;
import sigma2.android.activity.MaquinaActivity;
import sigma2.android.activity.ProcessoActivity;
import sigma2.android.activity.SetorActivity;
import sigma2.android.activity.TagActivity;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Shared form of the ActivityCadastro* registry screens: code, description and the parent codes
 * picked with the pickers. With a "model" extra it updates that row, otherwise it creates one.
 */
abstract class CadastroBasicoActivity extends AppCompatActivity {

    /** The row being edited ("model" extra), or null when creating. */
    protected Serializable model;
    /**
     * True when a model extra arrived. It sets the button text, locks the code field, makes salvar
     * update instead of create, and makes a save close the screen instead of clearing it.
     */
    protected boolean editando;

    private EditText txtCodigo, txtDescricao;
    private LinearLayout paisCadastro;
    private Button btnSalvar;
    private ProgressBar loading;
    /** Parent columns, in form order; a field's index is its picker's request code. */
    private final List<String> colunasPais = new ArrayList<>();
    /**
     * Parallel to colunasPais: the field at index i belongs to the column at index i. Its tag
     * holds the picked code.
     */
    private final List<EditText> camposPais = new ArrayList<>();

    /** Sends create* or update* (per {@link #editando}) with the typed code and description. */
    abstract Call<? extends SigmaResponse<?>> salvar(String codigo, String descricao);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro_basico);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        model = getIntent().getSerializableExtra("model");
        editando = model != null;

        txtCodigo = (EditText) findViewById(R.id.txtCodigoCadastro);
        txtDescricao = (EditText) findViewById(R.id.txtDescricaoCadastro);
        paisCadastro = (LinearLayout) findViewById(R.id.paisCadastro);
        loading = (ProgressBar) findViewById(R.id.loadingCadastro);
        btnSalvar = (Button) findViewById(R.id.btnSalvarCadastro);
        btnSalvar.setText(editando ? R.string.btnEditar : R.string.btn_salvar_cadastro);
        btnSalvar.setOnClickListener(v -> confirmaSalvar());
        // The code identifies the row on update, so it cannot change.
        txtCodigo.setEnabled(!editando);
    }

    /**
     * Names the form after its code column and adds one picker field per parent column.
     */
    protected void monta(String colunaCodigo, String... pais) {
        setTitle(label(colunaCodigo));
        txtCodigo.setHint(getString(R.string.alertaCodigo) + " (" + label(colunaCodigo) + ")");
        for (String coluna : pais) {
            EditText campo = new EditText(this);
            campo.setHint(label(coluna));
            // The field is not focusable, so no keyboard opens and its text changes only through a
            // picker, preenche or limpa.
            campo.setFocusable(false);
            // The size is read before add, so the first parent column gets request code 0 and the
            // second gets 1. Each code matches the field's position in both lists.
            int requestCode = colunasPais.size();
            campo.setOnClickListener(v -> startActivityForResult(new Intent(this, picker(coluna)), requestCode));
            colunasPais.add(coluna);
            camposPais.add(campo);
            paisCadastro.addView(campo);
        }
    }

    /** Fills the form with the edited row: code, description, then the parent codes in order. */
    protected void preenche(String codigo, String descricao, String... pais) {
        txtCodigo.setText(codigo);
        txtDescricao.setText(descricao);
        for (int i = 0; i < pais.length; i++) {
            // The code is also the shown text, so an edited row shows just its code until a new
            // pick adds the description.
            defineCodigoPai(i, pais[i], pais[i]);
        }
    }

    /** The parent code picked for a column, or null (left out of the request) when none. */
    protected String pai(String coluna) {
        // The column must have been passed to monta; otherwise indexOf gives -1 and get throws.
        return (String) camposPais.get(colunasPais.indexOf(coluna)).getTag();
    }

    private String label(String coluna) {
        String label = SigmaApplication.getEntityLabel(coluna);
        // A blank label falls back to the raw column name.
        return label.trim().isEmpty() ? coluna : label;
    }

    private static Class<?> picker(String coluna) {
        switch (coluna) {
            case "DEP_CODIGO":
                return DepartamentosActivity.class;
            case "SET_CODIGO":
                return SetorActivity.class;
            case "PROC_CODIG":
                return ProcessoActivity.class;
            case "CEL_CODIGO":
                return CelulaActivity.class;
            case "MAQ_CODIGO":
                return MaquinaActivity.class;
            default:
                // Any column not listed above, including TAG_CODIGO, opens the tag picker.
                return TagActivity.class;
        }
    }

    private void defineCodigoPai(int indice, String codigo, String texto) {
        // A null or blank code clears the field: the tag becomes null, so pai leaves it out, and
        // the text becomes empty.
        boolean vazio = codigo == null || codigo.trim().isEmpty();
        camposPais.get(indice).setTag(vazio ? null : codigo);
        camposPais.get(indice).setText(vazio ? "" : texto);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, missing data or a request code that is not a field index leaves the
        // fields unchanged.
        if (resultCode == RESULT_OK && data != null && requestCode < camposPais.size()) {
            String codigo = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_CODE);
            String descricao = data.getStringExtra(AberturaDeSSActivity.SELECT_ENTITY_DESCRIPTION);
            // For code 10 and description Press, the field shows 10 - Press and its tag holds 10.
            defineCodigoPai(requestCode, codigo, codigo + " - " + descricao);
        }
    }

    private void confirmaSalvar() {
        String codigo = txtCodigo.getText().toString().trim();
        String descricao = txtDescricao.getText().toString().trim();
        // Both values are trimmed, so whitespace alone counts as empty and no request is sent.
        // Parent fields are not checked.
        if (codigo.isEmpty() || descricao.isEmpty()) {
            Toast.makeText(this, R.string.msgTelaAberturaDeSSValidacaoCampos, Toast.LENGTH_LONG).show();
            return;
        }
        envia(salvar(codigo, descricao));
    }

    private <T extends SigmaResponse<?>> void envia(Call<T> chamada) {
        // The button is enabled again in onRequestDone, so no second tap can queue the same
        // request while one is pending.
        btnSalvar.setEnabled(false);
        loading.setVisibility(View.VISIBLE);
        chamada.enqueue(new CustomCallbackHandler<T>(this) {
            @Override
            protected String onSuccess(T response) {
                if (response == null) {
                    RetrofitClient.showCommunicationErrorMessage(context);
                    return null;
                }
                if (!response.isSuccess()) {
                    RetrofitClient.showServerError(context, response.getErrorDescription());
                    // The server's error text goes back to the handler. The form keeps its values
                    // so the user can correct them and resend.
                    return response.error;
                }
                Toast.makeText(context, editando ? R.string.cadastro_alterado : R.string.cadastro_salvo, Toast.LENGTH_LONG).show();
                // After a create, the form stays open and empty for the next row.
                if (editando) {
                    finish();
                } else {
                    limpa();
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                btnSalvar.setEnabled(true);
                loading.setVisibility(View.GONE);
            }
        });
    }

    private void limpa() {
        txtCodigo.setText("");
        txtDescricao.setText("");
        // Passing null clears each parent field's tag and text, so the next create starts with no
        // parents.
        for (int i = 0; i < camposPais.size(); i++) {
            defineCodigoPai(i, null, null);
        }
        txtCodigo.requestFocus();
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
