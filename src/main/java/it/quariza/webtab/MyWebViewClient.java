/*
 * Shows a progress bar while a WebView page loads, and sends links ending in .mp4 to an external
 * video app instead of the WebView. setProgressView must be called before any page starts, because
 * both page callbacks use the bar.
 */
package it.quariza.webtab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class MyWebViewClient extends WebViewClient {

    protected ProgressBar bar_view;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        bar_view.setVisibility(ProgressBar.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        bar_view.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean b;
        // Hand MP4 links to an external video player
        if (url.endsWith(".mp4")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");
            view.getContext().startActivity(intent);
            // Returning true stops the WebView from loading this URL itself.
            b = true;
        } else {
            b = super.shouldOverrideUrlLoading(view, url);
        }
        return b;
    }

    public void setProgressView(ProgressBar bar) {
        bar_view = bar;
    }
}
