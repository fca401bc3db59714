/*
 * Replaces the current user's profile picture, either with a camera capture or with an image
 * picked from another app. onCreate shows the present picture, read through UsuarioDAO, and each
 * button launches an intent with its own request code. onActivityResult writes the returned image
 * to one fixed file in internal storage, records that file's absolute path for
 * SigmaApplication.usuarioCorrente, and closes the screen. A write failure or a missing user row
 * shows a toast and leaves the screen open.
 */
package sigma2.android.customizacao_pessoal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sigma2.android.R;
import sigma2.android.SigmaApplication;
import sigma2.android.database.objetos.usuario.Usuario;
import sigma2.android.database.objetos.usuario.UsuarioDAO;

/**
 * Takes or picks the user's personal photo for the side drawer: the picture is copied into the
 * app's files and its path stored in the usuario table (CAMINHO), which the drawer reads back.
 */
public class TiraFotoImagenPessoal extends AppCompatActivity {

    /**
     * onActivityResult uses these codes to choose a branch: TIRAR_FOTO decodes a returned bitmap,
     * and any other code is treated as a content URI to copy.
     */
    private static final int TIRAR_FOTO = 1;
    private static final int ESCOLHER_FOTO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tira_foto_pessoal);
        setTitle(R.string.foto_pessoal_titulo);

        UsuarioDAO dao = new UsuarioDAO(this);
        Usuario usuario = dao.getCurrentUser();
        // The DAO is closed right after the read; the save path below opens its own DAO.
        dao.close();
        // With no current user, the image view keeps whatever the layout sets.
        if (usuario != null) {
            usuario.imagemUsuario((ImageView) findViewById(R.id.imgFotoPessoal));
        }

        findViewById(R.id.btnTirarFoto).setOnClickListener(v -> abrir(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TIRAR_FOTO));
        findViewById(R.id.btnEscolherFoto).setOnClickListener(v ->
                abrir(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ESCOLHER_FOTO));
    }

    /**
     * If no installed app can handle the intent, startActivityForResult throws
     * ActivityNotFoundException; it is caught so that a toast appears instead of a crash.
     */
    private void abrir(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.nenhum_app_para_imagem, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result writes nothing and leaves the screen open.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        // The name is fixed, so each new photo overwrites the previous file and the stored path
        // stays the same.
        File arquivo = new File(getFilesDir(), "foto_usuario.jpg");
        try (OutputStream out = new FileOutputStream(arquivo)) {
            if (requestCode == TIRAR_FOTO) {
                // Without EXTRA_OUTPUT the camera returns a small bitmap in "data".
                Bitmap foto = (Bitmap) data.getExtras().get("data");
                // The camera thumbnail is re-encoded as JPEG at quality 90.
                foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                // A picked image is copied byte for byte from its content URI, in whatever format
                // the provider returns.
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    byte[] buffer = new byte[8192];
                    int lidos;
                    // read returns -1 at the end of the stream; each chunk is written with its
                    // real length lidos, so the last partial chunk adds no stray bytes.
                    while ((lidos = in.read(buffer)) != -1) {
                        out.write(buffer, 0, lidos);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a result without the expected extra or URI ends
            // here and not in a crash.
            Toast.makeText(this, R.string.erro_salvar_imagem, Toast.LENGTH_LONG).show();
            return;
        }

        UsuarioDAO dao = new UsuarioDAO(this);
        // verificaRegistroUsuario answers "NULL" when the user has no row to update.
        if ("NULL".equals(dao.verificaRegistroUsuario(SigmaApplication.usuarioCorrente))) {
            dao.close();
            Toast.makeText(this, R.string.erro_salvar_imagem, Toast.LENGTH_LONG).show();
            return;
        }
        // The path is stored for the same SigmaApplication.usuarioCorrente whose row was confirmed
        // just above.
        dao.gravaCampoCaminhoOuModifica(arquivo.getAbsolutePath(), SigmaApplication.usuarioCorrente);
        dao.close();

        Toast.makeText(this, R.string.foto_pessoal_salva, Toast.LENGTH_LONG).show();
        // The screen closes only after the path has been saved.
        finish();
    }
}
