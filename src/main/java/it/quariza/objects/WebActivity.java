/*
 * Builds its screen in code rather than from a layout: a FrameLayout holds a WebView filling it
 * and a centred ProgressBar, which is handed to the WebView's client. The URL is read only after
 * the content view is set.
 */
package it.quariza.objects;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import it.quariza.webtab.MyWebViewClient;

/**
 * Shows the page at the "resourceUrl" extra in a full-screen WebView; links open in the same
 * view, with a spinner while a page loads.
 */
public class WebActivity extends FullscreenObjectActivity {

	public static final String RESOURCE_URL_KEY = "resourceUrl";

	@Override
	public String getPreferenceKeyForFreeRotation() {
		return "free_rotation_fullscreen_webview";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout layout = new FrameLayout(this);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		ProgressBar bar = new ProgressBar(this);
		MyWebViewClient client = new MyWebViewClient();
		client.setProgressView(bar);
		webView.setWebViewClient(client);
		layout.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Added after the WebView, so the spinner is drawn above the page in the frame.
		layout.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);

		String url = getIntent().getStringExtra(RESOURCE_URL_KEY);
		// Without the extra there is nothing to load, so the activity closes itself at once
		// instead of staying on an empty WebView.
		if (url != null) {
			webView.loadUrl(url);
		} else {
			finish();
		}
	}
}
