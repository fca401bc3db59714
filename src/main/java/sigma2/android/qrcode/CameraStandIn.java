// Stands in for the camera device: hands the QR-code reader a picture from a file instead of camera frames.
package sigma2.android.qrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The picture's path comes from the intent extra "qr_image_path", else from the system property of
 * the same name, else it is the file qrcode.png in the app's files folder.
 */
class CameraStandIn {

    static final String IMAGE_PATH = "qr_image_path";
    static final String DEFAULT_FILE = "qrcode.png";

    /**
     * Returns the picture as a Bitmap, or null when there is no readable picture at the path.
     */
    static Bitmap capturarQuadro(Activity activity) {
        String path = activity.getIntent().getStringExtra(IMAGE_PATH);
        if (path == null) {
            path = System.getProperty(IMAGE_PATH);
        }
        if (path == null) {
            path = new File(activity.getFilesDir(), DEFAULT_FILE).getPath();
        }
        // A plain stream: decodeFile closes its file through a path Robolectric cannot take on Java 17.
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
