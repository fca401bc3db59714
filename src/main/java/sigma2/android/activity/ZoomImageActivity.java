/*
 * Displays one attached image full screen and lets the user rotate it on the server. onCreate
 * reads the Image extra, wires two buttons to girar and loads the picture. girar asks the server
 * to rotate the stored file, shows a progress bar while waiting, and on success calls
 * carregaImagem again, which bypasses Picasso's memory and HTTP caches so the rotated file is
 * fetched instead of the old copy. The image field is set once in onCreate and read by both
 * methods.
 */
package sigma2.android.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.model.Image;
import sigma2.android.service.CustomCallbackHandler;
import sigma2.android.service.RetrofitClient;
import sigma2.android.service.SigmaResponse;

/**
 * Shows one attached image ("image" extra) full screen from the server, with buttons that rotate
 * it on the server (dir -1 left, 1 right) and show it again.
 */
public class ZoomImageActivity extends AppCompatActivity {

    /**
     * Direction codes sent as the second argument of rotateImage.
     */
    private static final int GIRAR_ESQUERDA = -1, GIRAR_DIREITA = 1;

    private Image image;
    private ImageView imageView;
    private ProgressBar carregando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        image = (Image) getIntent().getSerializableExtra("image");
        // OsDetails' grid opens this screen with a position only: nothing to show.
        if (image == null) {
            // Returning right after finish keeps the view lookups and the first load from running
            // without an image.
            finish();
            return;
        }

        imageView = findViewById(R.id.zoomImagem);
        carregando = findViewById(R.id.zoomCarregando);
        ((Button) findViewById(R.id.zoomGirarEsquerda)).setOnClickListener(view -> girar(GIRAR_ESQUERDA));
        ((Button) findViewById(R.id.zoomGirarDireita)).setOnClickListener(view -> girar(GIRAR_DIREITA));

        carregaImagem();
    }

    /**
     * Loads the picture past the caches, so a rotated one is fetched again.
     */
    private void carregaImagem() {
        // Backslashes in the stored path become slashes, so "a\\b.jpg" loads from domain +
        // "a/b.jpg".
        String url = SigmaApplication.domain + image.CAMINHO.replace("\\", "/");
        Picasso.with(this).load(url)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .error(R.drawable.fail)
                .into(imageView);
    }

    private void girar(int dir) {
        carregando.setVisibility(View.VISIBLE);
        RetrofitClient.connect().rotateImage(image.CODIGO, dir).enqueue(new CustomCallbackHandler<SigmaResponse>(this) {
            @Override
            protected String onSuccess(SigmaResponse response) {
                // A rejected rotation leaves the current picture on screen and shows the server's
                // error text.
                if (response.isSuccess()) {
                    carregaImagem();
                } else {
                    RetrofitClient.showServerError(ZoomImageActivity.this, response.getErrorDescription());
                }
                return null;
            }

            @Override
            protected void onRequestDone() {
                // The bar is hidden here rather than in onSuccess, so hiding it does not depend on
                // the server reporting success.
                carregando.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled in onCreate behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
