package sigma2.android.carrega_imagem;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import sigma2.android.R;
import sigma2.android.utils.SigmaUtils;

/**
 * Picks the photos to attach: takes them with the camera or picks them from the gallery, shows
 * them in a grid (the last cell adds one, a tap on a photo removes it) and hands the whole list
 * back under IMAGES (ArrayList of Uri) with one label each under IMAGES_LABELS.
 */
public class CarregarImagemActivity extends AppCompatActivity {

    public static final String IMAGES = "IMAGES";
    public static final String IMAGES_LABELS = "IMAGES_LABELS";

    private static final int ESCOLHE_FOTO = 4;
    private static final String FOTO_URI = "FOTO_URI";

    private ArrayList<Uri> images;
    private ArrayList<String> labels;
    /** Where the camera writes the photo being taken. */
    private Uri fotoUri;
    private Adapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carregar_imagem);
        setTitle(R.string.btnTelaAberturaDeSSAdicionarFoto);

        if (savedInstanceState != null) {
            // The camera app may push this screen out of memory while the photo is taken.
            images = savedInstanceState.getParcelableArrayList(IMAGES);
            labels = savedInstanceState.getStringArrayList(IMAGES_LABELS);
            fotoUri = savedInstanceState.getParcelable(FOTO_URI);
        } else {
            images = (ArrayList<Uri>) getIntent().getSerializableExtra(IMAGES);
            labels = getIntent().getStringArrayListExtra(IMAGES_LABELS);
        }
        // Copies: the caller's lists stay as they were when nothing is handed back.
        images = images == null ? new ArrayList<>() : new ArrayList<>(images);
        labels = labels == null ? new ArrayList<>() : new ArrayList<>(labels);
        while (labels.size() < images.size()) {
            labels.add(images.get(labels.size()).getLastPathSegment());
        }

        GridView grid = findViewById(R.id.gridCarregarImagem);
        adapter = new Adapter(this, images);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // The cell after the last photo is the "+" one.
            if (position == images.size()) {
                escolheOrigem();
            } else {
                confirmaRemocao(position);
            }
        });

        findViewById(R.id.btnConcluirImagens).setOnClickListener(v -> devolveImagens());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(IMAGES, images);
        outState.putStringArrayList(IMAGES_LABELS, labels);
        outState.putParcelable(FOTO_URI, fotoUri);
    }

    private void escolheOrigem() {
        String[] opcoes = {getString(R.string.carregarImagemCamera), getString(R.string.carregarImagemGaleria)};
        new AlertDialog.Builder(this)
                .setItems(opcoes, (dialog, which) -> {
                    if (which == 0) {
                        // The camera writes the full picture into a new file under Pictures.
                        fotoUri = SigmaUtils.gerarURI(SigmaUtils.ARQUIVO_TIPO_IMAGEM);
                        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        camera.putExtra(MediaStore.EXTRA_OUTPUT, fotoUri);
                        abrir(camera, SigmaUtils.CARREGA_FOTO);
                    } else {
                        abrir(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ESCOLHE_FOTO);
                    }
                })
                .show();
    }

    private void abrir(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.carregarImagemSemApp, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == SigmaUtils.CARREGA_FOTO && fotoUri != null) {
            adiciona(fotoUri);
            fotoUri = null;
        } else if (requestCode == ESCOLHE_FOTO && data != null && data.getData() != null) {
            adiciona(data.getData());
        }
    }

    private void adiciona(Uri uri) {
        images.add(uri);
        labels.add(uri.getLastPathSegment());
        adapter.notifyDataSetChanged();
    }

    private void confirmaRemocao(final int position) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.carregarImagemRemover)
                .setPositiveButton(R.string.btnGeralSim, (dialog, which) -> {
                    images.remove(position);
                    labels.remove(position);
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(R.string.btnGeralNao, null)
                .show();
    }

    private void devolveImagens() {
        Intent data = new Intent();
        data.putExtra(IMAGES, images);
        data.putStringArrayListExtra(IMAGES_LABELS, labels);
        setResult(RESULT_OK, data);
        finish();
    }
}
