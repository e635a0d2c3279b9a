/*
 * Shows a web page in a WebView, with a quarter-size ProgressBar centered on top while pages load.
 * onAppear calls goToUrl whenever haveToPlay is set; goToUrl creates the WebView once or resumes
 * it, loads url, adds both views unless hidden, and clears haveToPlay. onDisappear sets haveToPlay
 * again, pauses the WebView, loads a local page, and removes both views. The WebView object
 * survives between appearances, so the next appearance resumes and reloads it.
 */
package it.quariza.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.quariza.QuariZaApplication;
import it.quariza.treenewsstand.utils.CompatUtils;
import it.quariza.utils.DLog;

import java.util.List;

public class WebObject extends BaseObject {
	private WebView myWebView;
	private String url;
	private boolean haveToPlay = true;

	protected ImageView defaultPlaceHolderBackground;
	protected boolean defaultPlaceHolder = false;
	
	public void destroyWebViewThread(){
		try {
		// WebView.onPause is reached by reflection; any exception is logged, including when
		// myWebView is still null.
		Class.forName("android.webkit.WebView")
				.getMethod("onPause", (Class[]) null)
				.invoke(myWebView, (Object[]) null);
		// Loading a local asset page replaces the page that was showing.
		myWebView.loadUrl("file:///android_asset/nonexistent.html");
		} catch(Exception e) {
			DLog.e("WebObject",e.getMessage());
		}
		
	}

	public WebObject(List<String> imgs, Context ctx, boolean playing, boolean hidden,String url,String appRunDirectory) {
		super(imgs, ctx, playing, hidden);

		defaultPlaceHolder = false;
		// This bar is replaced when goToUrl first creates the WebView.
		bar_view = new ProgressBar(getContext());
		// Any url starting with http in any case, https included, is used as is; otherwise it is
		// joined to appRunDirectory, so "page.html" under "dir" becomes "dir/page.html". A null
		// url throws.
		if (url.toLowerCase().startsWith("http")) {
			this.url = url;
		}else{
			this.url = appRunDirectory+ "/" + url;
		}
		DLog.d("URL",this.url);
		// playing() below always returns true, whatever is set here.
		setPlaying(true);

	}

	/**
	 * Shows the bar when a page starts loading and hides it when loading finishes; setProgressView
	 * must be called before any load.
	 */
	public class ObjWebViewClient extends WebViewClient {
		protected ProgressBar bar_view;
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			bar_view.setVisibility(View.VISIBLE);

		}		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			bar_view.setVisibility(View.INVISIBLE);
		}
		
		public void setProgressView(ProgressBar bar) {
			bar_view = bar;
		}
	}
	
	ProgressBar bar_view;
	
	private void setup_webview(WebView webView, ProgressBar bar_view) {
		ObjWebViewClient webViewClient = new ObjWebViewClient();
		webViewClient.setProgressView(bar_view);
		webView.setWebViewClient(webViewClient);	
		
		CompatUtils.applyEnablePlugins(webView);
		
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		// The app cache path is built from the bundle id under the app's data directory.
		webView.getSettings().setAppCachePath("/data/data/" + QuariZaApplication.getBundleId(getContext()) + "/cache");	
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setDomStorageEnabled(true);
		// Wide viewport and overview mode make the page fit the view's width, with zoom turned
		// off.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setLoadWithOverviewMode(true);
		
	}
	
	public void goToUrl() {
		if (myWebView == null) {
			myWebView = new WebView(getContext());
			bar_view = new ProgressBar(getContext());
			setup_webview(myWebView, bar_view);
		} else {
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onResume", (Class[]) null)
						.invoke(myWebView, (Object[]) null);
			} catch(Exception e) {
				DLog.e("WebObject",e.getMessage());
			}
		}
		myWebView.loadUrl(url);
		// The WebView is sized to this view before it is added, and again after.
		myWebView.layout(0, 0, getWidth(), getHeight());
		
		try
		{
			// Example: an 800x600 view gives a 200x150 bar at left 300, top 225.
			int w_bar = getWidth() / 4;
			int h_bar = getHeight() / 4;
			
			int left = (getWidth() - w_bar) / 2;
			int top = (getHeight() - h_bar) / 2;
					
			// When hidden, the page still loads but neither view is added.
			if(! hidden())
			{
				this.addView(myWebView);
				
				myWebView.layout(0, 0, getWidth(), getHeight());
				myWebView.setVisibility(View.VISIBLE);
				myWebView.requestLayout();
				
				bar_view.setVisibility(View.INVISIBLE);
				bar_view.layout(left, top, left + w_bar, top + h_bar);
				this.addView(bar_view);
			}
		} catch (Exception e) {
			DLog.e("WEBOBJ", "exception "+e.getMessage());
		}
		// Cleared even if adding the views failed, so onAppear does not retry until onDisappear
		// has run.
		haveToPlay = false;
	}
	
	private void dispose_webview() {
		
		this.removeView(myWebView);
		this.removeView(bar_view);
		
	}

	@Override
	public void onClick(View v){
		super.onClick(v);
	}

	@Override
	public boolean playing() {
		return true;
	}

	@Override
	public void onAppear(final ObjectEvents.VisibilityChangeType visibilityChange) {
		super.onAppear(visibilityChange);
		if(haveToPlay)
			goToUrl();
	}
	@Override
	public void onDisappear(final ObjectEvents.VisibilityChangeType visibilityChange) {
		super.onDisappear(visibilityChange);
		haveToPlay = true;		
		destroyWebViewThread();
		// The views are removed but myWebView is kept, so goToUrl resumes it rather than building
		// a new one.
		dispose_webview();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// On every layout pass the placeholder and the WebView are both stretched to the full
		// bounds.
		if(defaultPlaceHolderBackground !=null)
			defaultPlaceHolderBackground.layout(0, 0, getWidth(), getHeight());
		if( myWebView != null )
		{
			myWebView.layout(0, 0, getWidth(), getHeight());
		}
	}
	
	@Override
	public boolean interceptReaderTouchEvent() {
		return false;
	}

}
