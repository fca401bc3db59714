package sigma2.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import sigma2.android.R;
import sigma2.android.model.Assinatura;
import sigma2.android.model.Checklist;
import sigma2.android.model.Os;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;

/**
 * Signature screen (SS, OS and checklists): the finger draws the signature, which is saved on the
 * server with name, function and e-mail (createAssinatura); returns "assinatura" and its COD as
 * "id_assinatura". The optional "model" (an Os or a Checklist) only names what is being signed.
 */
public class AssinaturaActivity extends AppCompatActivity {

    /** Answer of the signature calls: {success, data (the saved signature), error, error_description}. */
    public static class AssinaturaResponse {
        public boolean success;
        public Assinatura data;
        public String error;
        public String error_description;

        public boolean isSuccess() {
            return success;
        }
    }

    private EditText edtNome, edtFuncao, edtEmail;
    private Button btnSalvar;
    private QuadroAssinatura quadro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assinatura);

        edtNome = findViewById(R.id.edtAssinaturaNome);
        edtFuncao = findViewById(R.id.edtAssinaturaFuncao);
        edtEmail = findViewById(R.id.edtAssinaturaEmail);
        btnSalvar = findViewById(R.id.btnSalvarAssinatura);

        quadro = new QuadroAssinatura(this);
        ((FrameLayout) findViewById(R.id.quadroAssinatura)).addView(quadro,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Serializable model = getIntent().getSerializableExtra("model");
        String titulo = null;
        if (model instanceof Os) {
            titulo = "OS " + ((Os) model).OS_CODIGO;
        } else if (model instanceof Checklist) {
            titulo = ((Checklist) model).CHECK_DESC;
        }
        if (titulo != null) {
            TextView tituloView = findViewById(R.id.txtAssinaturaTitulo);
            tituloView.setText(titulo);
            tituloView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.btnLimparAssinatura).setOnClickListener(v -> quadro.limpar());
        btnSalvar.setOnClickListener(v -> salvar());
    }

    private void salvar() {
        String nome = edtNome.getText().toString().trim();
        if (nome.isEmpty()) {
            Toast.makeText(this, R.string.assinaturaNomeObrigatorio, Toast.LENGTH_LONG).show();
            return;
        }
        if (quadro.estaVazio()) {
            Toast.makeText(this, R.string.assinaturaVazia, Toast.LENGTH_LONG).show();
            return;
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        quadro.getAssinatura().compress(Bitmap.CompressFormat.PNG, 100, png);

        List<MultipartBody.Part> parts = new ArrayList<>();
        parts.add(MultipartBody.Part.createFormData("NOME", nome));
        parts.add(MultipartBody.Part.createFormData("FUNCAO", edtFuncao.getText().toString().trim()));
        parts.add(MultipartBody.Part.createFormData("EMAIL", edtEmail.getText().toString().trim()));
        parts.add(MultipartBody.Part.createFormData("arquivo", "assinatura.png",
                RequestBody.create(MediaType.parse("image/png"), png.toByteArray())));

        btnSalvar.setEnabled(false);
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.assinaturaSalvando));

        RetrofitClient.connect().createAssinatura(parts).enqueue(new CustomCallbackHandler<AssinaturaResponse>(this) {
            @Override
            protected String onSuccess(AssinaturaResponse response) {
                if (response == null) {
                    RetrofitClient.showCommunicationErrorMessage(AssinaturaActivity.this);
                    return null;
                }
                if (!response.isSuccess() || response.data == null) {
                    RetrofitClient.showServerError(AssinaturaActivity.this,
                            response.error_description != null ? response.error_description : response.error);
                    return null;
                }
                Intent data = new Intent();
                data.putExtra("assinatura", response.data);
                data.putExtra("id_assinatura", String.valueOf(response.data.COD));
                setResult(RESULT_OK, data);
                finish();
                return null;
            }

            @Override
            protected void onRequestDone() {
                progressDialog.dismiss();
                btnSalvar.setEnabled(true);
            }
        });
    }

    /**
     * Drawing area: each stroke of the finger is drawn onto a white bitmap, which is the picture
     * that gets saved.
     */
    static class QuadroAssinatura extends View {

        private final Paint traco = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path caminho = new Path();
        private Bitmap bitmap;
        private Canvas tela;
        private boolean vazio = true;

        QuadroAssinatura(Context context) {
            super(context);
            traco.setColor(Color.BLACK);
            traco.setStyle(Paint.Style.STROKE);
            traco.setStrokeJoin(Paint.Join.ROUND);
            traco.setStrokeCap(Paint.Cap.ROUND);
            traco.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w <= 0 || h <= 0) {
                return;
            }
            Bitmap novo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            novo.eraseColor(Color.WHITE);
            tela = new Canvas(novo);
            // A resize keeps what was already signed.
            if (bitmap != null) {
                tela.drawBitmap(bitmap, 0, 0, null);
            }
            bitmap = novo;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            }
            canvas.drawPath(caminho, traco);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    caminho.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    caminho.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    caminho.lineTo(x, y);
                    if (tela != null) {
                        tela.drawPath(caminho, traco);
                    }
                    caminho.reset();
                    vazio = false;
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        void limpar() {
            caminho.reset();
            if (bitmap != null) {
                bitmap.eraseColor(Color.WHITE);
            }
            vazio = true;
            invalidate();
        }

        boolean estaVazio() {
            return vazio || bitmap == null;
        }

        Bitmap getAssinatura() {
            return bitmap;
        }
    }
}
