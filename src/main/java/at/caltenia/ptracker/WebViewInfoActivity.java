/*
 * Shows either inline HTML from the "html" extra or a page from the "url" extra in a WebView with
 * JavaScript enabled. html wins when both are set, and nothing loads when neither is. A progress
 * dialog appears when a page starts loading and closes when it finishes or fails, and a failure
 * also shows a toast.
 */
package at.caltenia.ptracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebViewInfoActivity extends AppCompatActivity {

    /**
     * onPageStarted creates the dialog only while this is null, and onPageFinished clears it, so
     * loading pages don't stack dialogs.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_info);

        Intent intent = getIntent();
        String html = intent.getStringExtra("html");
        String url = intent.getStringExtra("url");

        WebView wb = findViewById(R.id.activity_web_view_info_web_view);
        WebSettings webSettings = wb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (dialog == null) {
                    dialog =
                            ProgressDialog.show(
                                    WebViewInfoActivity.this,
                                    null,
                                    getResources().getString(R.string.info_loading_web_page));
                    // Lets the user dismiss the dialog without waiting for the page.
                    dialog.setCancelable(true);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(WebViewInfoActivity.this, R.string.error_loading_web_page, Toast.LENGTH_LONG).show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        if (html != null) {
            // Empty base and history URLs are passed, and the HTML is read as UTF-8 text/html.
            wb.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        } else if (url != null) {
            wb.loadUrl(url);
        }
    }
}
