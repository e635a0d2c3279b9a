/*
 * WebView subclass whose constructor only passes the context on to WebView.
 */
package it.quariza.objects;

import android.content.Context;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;

public class MyWebView extends WebView {

    private ScaleGestureDetector mScaleDetector;

    public MyWebView(Context context) {
        super(context);

    }


}
