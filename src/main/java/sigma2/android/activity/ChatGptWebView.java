/*
 * Opens a web page from a fixed server address in a WebView with JavaScript and DOM storage
 * enabled. It answers the page's camera and microphone requests through a custom WebChromeClient.
 * The cache is cleared on each creation, so the page is loaded fresh every time the screen opens.
 */
package sigma2.android.activity;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import sigma2.android.R;

public class ChatGptWebView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_chat_gpt_web_view);
        super.getSupportActionBar().setTitle("Pesquisa Chat GPT");

        final String endereco = "http://203.0.113.10:8080/";
        final WebView browser = super.findViewById(R.id.webview_chatgpt);
        // Passing true also clears disk-cached files, not only the in-memory cache.
        browser.clearCache(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Grant microphone and camera to the page of the address loaded here only
                ChatGptWebView.super.runOnUiThread(() -> {
                    // PermissionRequest exists from API 21, so on older devices the request is
                    // left unanswered, neither granted nor denied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (MachineCamera.mesmaOrigem(request.getOrigin(), Uri.parse(endereco))) {
                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        };

        browser.setWebChromeClient(webChromeClient);
        browser.loadUrl(endereco);
    }
}
