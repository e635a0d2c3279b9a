package it.quariza.webtab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Shows the page of a web tab. The url may be set and asked for before the fragment has a view;
 * it is then loaded when the view is created.
 */
public class WebFragment extends Fragment {

	private String url;
	private WebView webView;

	public void setUrl(String url) {
		this.url = url;
	}

	public void goToUrl() {
		if (webView != null && url != null) {
			webView.loadUrl(url);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		webView = new WebView(getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		ProgressBar bar = new ProgressBar(getActivity());
		MyWebViewClient client = new MyWebViewClient();
		client.setProgressView(bar);
		webView.setWebViewClient(client);
		layout.addView(webView);
		layout.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		goToUrl();
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		webView = null;
	}
}
