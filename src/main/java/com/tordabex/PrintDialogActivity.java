package com.tordabex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.PelvaVel.MobileAssistant.R;
import com.tordabex.utils.SettingsHelper;
import com.google.android.gms.analytics.HitBuilders;

import com.tordabex.utils.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PrintDialogActivity extends AppCompatActivity {
    private WebView webView;
    private volatile String currentPageUrl;
    Intent intent;

    private boolean isOnPrintDialogPage() {
        String url = currentPageUrl;
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "https".equals(uri.getScheme())
                && "www.google.com".equals(uri.getHost())
                && path != null && path.startsWith("/cloudprint/");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String sharedResult = data.getStringExtra("SCAN_RESULT");
                webView.loadUrl(sharedResult);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_dialog);
        SettingsHelper.getInstance().applyLanguage();
        try {
            MainApp.getInstance().getTracker().setScreenName("Order Details Screen - AndroidPrintDialog");
            MainApp.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception ignored) {
        	ErrorLogger.log(ignored);
        }

        webView = (WebView) findViewById(R.id.webview);
        intent = getIntent();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintWebViewClient());
        webView.addJavascriptInterface(
                new JavascriptBridge(), "AndroidPrintDialog");
        webView.loadUrl(
                "https://www.google.com/cloudprint/dialog.html");
    }

    /**
     * In order to show the CloudPrint system dialog, you need to:
     * <ul>
     * <li>Add the necessary javascript to the loaded dialog.html</li>
     * <li>Listen for messages sent back using <code>window.postMessage()</code>
     * </ul>
     * The messages you want to listen for is <code>cp-dialog-on-close</code> ,
     * which is sent when the dialog is closing.
     */
    private final class PrintWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            currentPageUrl = url;
            if ("https://www.google.com/cloudprint/dialog.html".equals(url)) {
                // Hand the document to the dialog, then forward its "message"
                // events (evt.data) to onPostMessage.
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(window.AndroidPrintDialog.getType(),window.AndroidPrintDialog.getTitle(),window.AndroidPrintDialog.getContent(),window.AndroidPrintDialog.getEncoding()))");
                view.loadUrl("javascript:window.addEventListener('message',function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // QR code link clicked
            if (url.startsWith("http://zxing.appspot.com")) {
                Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
                intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    startActivityForResult(intentScan, 1);
                } catch (ActivityNotFoundException e) {
                    // zxing app not installed, directly load the URL in the WebView
                    view.loadUrl(url);
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Injected JavaScript called from the CloudPrint dialog. You need to
     * provide the CloudPrint dialog with the title, content and type of the
     * document to be printed. You could also supply a callback method so that
     * you have some kind of feedback from the CloudPrint dialog.
     */
    final class JavascriptBridge {

        @JavascriptInterface
        public String getType() {
            // The type is needed, this is the mime/type of the document.
            if (!isOnPrintDialogPage()) return "";
            return intent.getType();
        }

        @JavascriptInterface
        public String getContent() {
            // The content is needed, this is the document's data encoded as base64.
            if (!isOnPrintDialogPage()) return "";
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(intent.getData());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n = in.read(buffer);
                while (n >= 0) {
                    baos.write(buffer, 0, n);
                    n = in.read(buffer);
                }
                in.close();
                baos.flush();
                return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
            	ErrorLogger.log(e);
                return "";
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @JavascriptInterface
        public String getTitle() {
            if (!isOnPrintDialogPage()) return "";
            String title = intent.getExtras().getString("title");
            try {
                title = URLDecoder.decode(title, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            	ErrorLogger.log(e);
            }
            return title;
        }

        /**
         * @return A string indicating the type of encoding to use.
         */
        @JavascriptInterface
        public String getEncoding() {
            return "base64";
        }

        /**
         * To receive feedback from the CloudPrint dialog, you could have a
         * callback or intercept a message from the dialog indicating that the
         * dialog is about to close.
         */
        @JavascriptInterface
        public void onPostMessage(String message) {
            if (message.startsWith("cp-dialog-on-close")) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
