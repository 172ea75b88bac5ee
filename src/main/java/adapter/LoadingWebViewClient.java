/*
 * Keeps link navigation inside one WebView and hides an optional progress bar when a page finishes
 * loading.
 */
package adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Custom web view client.
 */
public class LoadingWebViewClient extends WebViewClient {

    private ProgressBar progressBar;
    private WebView webView;

    public LoadingWebViewClient(WebView webv, ProgressBar pbar) {
        progressBar = pbar;
        webView = webv;
    }

    // Keeps link navigation inside this web view
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps the load in this WebView instead of
        // handing the URL elsewhere.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onLoadResource (WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The bar may be null, and nothing in this class makes it visible again.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

}
