/*
 * Lets the user pick an image with any app that answers ACTION_GET_CONTENT, then copies its bytes
 * into a fixed file in the app's files directory. The file's absolute path is stored through the
 * nested LogotipoDAO, and the stored logo is read back into the ImageView. mostraLogotipo serves
 * both the first display and the redisplay after a save, so the screen always shows what the table
 * holds. Each DAO is opened for one operation and closed right after it.
 */
package sigma2.android.sobre;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sigma2.android.R;
import sigma2.android.database.dao.AbstractDAO;
import sigma2.android.database.objetos.logotipo.Logotipo;

/**
 * Lets the user choose the company logo from the gallery: the image is copied into the app's files
 * and its path kept in the logotipo table (Logotipo); the screen shows the stored logo.
 */
public class CarregarLogotipo extends AppCompatActivity {

    /**
     * Request code that ties the gallery answer to this request; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int ESCOLHER_LOGOTIPO = 1;

    private ImageView imgLogotipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carregar_logotipo);
        setTitle(R.string.logotipo_titulo);

        imgLogotipo = (ImageView) findViewById(R.id.imgLogotipo);
        mostraLogotipo();

        findViewById(R.id.btnEscolherLogotipo).setOnClickListener(v -> {
            try {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ESCOLHER_LOGOTIPO);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.nenhum_app_para_imagem, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void mostraLogotipo() {
        // Opens a DAO just for this read; carrega returns null on an empty table, in which case
        // the ImageView keeps its layout default.
        LogotipoDAO dao = new LogotipoDAO(this);
        Logotipo logotipo = dao.carrega();
        dao.close();
        if (logotipo != null) {
            logotipo.carregaLogotipo(imgLogotipo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early on another request code, a cancel, or an answer without a Uri; nothing is
        // copied and the stored path stays as it was.
        if (requestCode != ESCOLHER_LOGOTIPO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        // A fixed name, so each new choice overwrites the same file and the stored path never
        // changes; the bytes are copied as they are, whatever their image format.
        File arquivo = new File(getFilesDir(), "logotipo.jpg");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(arquivo)) {
            // Copies in 8 KB chunks until read returns -1; a 20 000-byte image takes three reads
            // (8192, 8192, 3616), and try-with-resources closes both streams.
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = in.read(buffer)) != -1) {
                out.write(buffer, 0, lidos);
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.erro_salvar_imagem, Toast.LENGTH_LONG).show();
            // Returns before the table is touched, so a failed copy never stores a path.
            return;
        }

        // The path is written only after the copy has finished.
        LogotipoDAO dao = new LogotipoDAO(this);
        dao.grava(arquivo.getAbsolutePath());
        dao.close();

        // Reloads from the table rather than from the file, so the screen shows what was actually
        // stored.
        mostraLogotipo();
        Toast.makeText(this, R.string.logotipo_salvo, Toast.LENGTH_LONG).show();
    }

    /**
     * The logotipo table: a single row holding the chosen image's path.
     */
    static class LogotipoDAO extends AbstractDAO {

        LogotipoDAO(Context context) {
            super(context, Logotipo.class);
        }

        void grava(String path) {
            // Calls the inherited clearDatabase before inserting a single row holding the path.
            clearDatabase();
            ContentValues values = new ContentValues();
            values.put("path", path);
            database.insert("logotipo", null, values);
        }

        Logotipo carrega() {
            // Reads at most one row; on an empty table moveToFirst is false and null is returned,
            // and finally closes the cursor even if the Logotipo constructor throws.
            Cursor cursor = database.rawQuery("select _id, path from logotipo limit 1", null);
            try {
                return cursor.moveToFirst() ? new Logotipo(cursor) : null;
            } finally {
                cursor.close();
            }
        }
    }
}
