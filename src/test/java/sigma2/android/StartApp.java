package sigma2.android;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sigma2.android.activity.ChooseDatabaseActivity;

/**
 * The app's start under its host here, Robolectric: launches the manifest's launcher activity
 * and saves a picture of the first screen to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ChooseDatabaseActivity activity = Robolectric.setupActivity(ChooseDatabaseActivity.class);
        File png = saveScreenshot(activity.getWindow().getDecorView(), "start");
        assertTrue(activity.findViewById(R.id.etSubDominio).isShown());
        System.out.println("First screen saved to " + png.getAbsolutePath());
    }

    /** Draws a view into a PNG under target/screenshots. */
    public static File saveScreenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
