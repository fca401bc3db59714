/*
 * Opens a meeting page, taken from the "link_meeting" extra, in a WebView with JavaScript and DOM
 * storage enabled, and uses "name_meeting" as the title. It asks for microphone and camera
 * permissions at runtime. Camera and microphone requests from the page are granted only when the
 * page origin matches the link's scheme, host and effective port. If either permission is still
 * denied after the request, or when back is pressed, the user is sent to MainActivity.
 */
package sigma2.android.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import sigma2.android.R;

public class MachineCamera extends AppCompatActivity {

    private static ProgressDialog pg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_machine_camera);

        // Without extras none of the WebView setup runs and the layout stays empty.
        if(super.getIntent().getExtras() != null) {

            final String linkMeeting = getIntent().getStringExtra("link_meeting");
            final String nameMeeting = getIntent().getStringExtra("name_meeting");

            //Requisitando permissão para usar microfone e câmera, num só pedido (só um pode estar pendente)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are asked for in one request with code 801.
                // onRequestPermissionsResult then checks the current state of both rather than the
                // grantResults array.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 801);
            }

            final WebView machinecameraPage = super.findViewById(R.id.machine_code_page);
            machinecameraPage.getSettings().setJavaScriptEnabled(true);
            machinecameraPage.clearCache(true);
            machinecameraPage.getSettings().setJavaScriptEnabled(true);
            machinecameraPage.getSettings().setDomStorageEnabled(true);
            // requireNonNull throws if the theme provides no action bar.
            Objects.requireNonNull(super.getSupportActionBar()).setTitle(nameMeeting);
            machinecameraPage.setWebChromeClient(new WebChromeClient() {
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // The request is answered on the UI thread.
                    MachineCamera.this.runOnUiThread(() -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The origin is compared with the link through mesmaOrigem. An origin
                            // with scheme https and no port matches a link on the same host with
                            // explicit port 443, because both resolve to 443. A different scheme
                            // or host is denied.
                            if (linkMeeting != null && mesmaOrigem(request.getOrigin(), Uri.parse(linkMeeting))) {
                                // Audio and video are both granted together, whichever resources
                                // the page asked for.
                                request.grant(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                            } else {
                                request.deny();
                            }
                        }
                    });
                }
            });
            machinecameraPage.setWebViewClient(new WebViewClient() {
                // Returning false lets the WebView load every navigation itself.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("test", "hello");
                    return false;
                }
            });

            // If the extras exist but "link_meeting" is missing, linkMeeting is null here.
            machinecameraPage.loadUrl(linkMeeting);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Verificando se a permisão foi concedida, com a resposta do pedido
        if((ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)){
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Aviso").setCancelable(false)
                    .setMessage("É preciso conceder permissão de acesso para câmera e microfone para participar da reunião! ").setNeutralButton("Ok", (dialog, which) -> {
                        super.finish();
                        super.startActivity(new Intent(this, MainActivity.class));
                    }).show();
        }
    }

    /**
     * Returns false when either Uri is null or the origin has no scheme or host. A link with no
     * scheme or host fails equalsIgnoreCase, so it never matches.
     */
    static boolean mesmaOrigem(Uri origem, Uri link) {
        if (origem == null || link == null || origem.getScheme() == null || origem.getHost() == null) {
            return false;
        }
        return origem.getScheme().equalsIgnoreCase(link.getScheme())
                && origem.getHost().equalsIgnoreCase(link.getHost())
                && portaEfetiva(origem) == portaEfetiva(link);
    }

    /**
     * Returns the explicit port if one is set. Otherwise it returns 443 for https, 80 for http,
     * and -1 for any other scheme, so two portless non-http Uris compare as equal.
     */
    private static int portaEfetiva(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        super.finish();
        // MainActivity is opened after this screen finishes.
        super.startActivity(new Intent(this, MainActivity.class));
    }
}
