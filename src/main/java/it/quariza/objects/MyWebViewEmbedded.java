/*
 * Plain WebView subclass that only passes its context on to WebView.
 */
package it.quariza.objects;

import android.content.Context;
import android.webkit.WebView;

public class MyWebViewEmbedded extends WebView {
    public MyWebViewEmbedded(Context context) {
        super(context);
    }
}
