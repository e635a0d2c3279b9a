/*
 * Dialog-style screen showing one issue's cover image and cover text, with all layout work handed
 * to a CoverDialogDelegate. The delegate comes from the Application only when it implements
 * CoverDialogDelegateFactory; otherwise setupCoverLayout and setImage do nothing. The view and
 * model fields are public so the delegate can fill them. The layout is rebuilt from the intent on
 * every onStart and on each new intent.
 */
package it.quariza.newsstand;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.quariza.BaseQuariZaActivity;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;

public class CoverDialogActivity extends BaseQuariZaActivity  {
	
	public static final String ISSUEID_KEY = "issueID";
	
	/**
	 * Stays null when the Application is not a CoverDialogDelegateFactory, which turns every
	 * forwarding method into a no-op.
	 */
	protected CoverDialogDelegate delegate = null;
	
	public ImageView coverImageView;
	public ProgressBar activityIndicator;
	public WebView coverTextWebView;
	
	public Newsstand mNewsstand;
	public Library mLibrary;	
	public Magazine mag;
	
	public void setImage(Bitmap bitmap) {
		if (delegate != null) {
			delegate.setImage(this, bitmap);
		}
	}
	
	public interface CoverDialogDelegate {
		public void setupCoverLayout(CoverDialogActivity cda, Intent intent);
		public void setImage(CoverDialogActivity cda, Bitmap bitmap);
	}
	
	public interface CoverDialogDelegateFactory {
		public CoverDialogDelegate createCoverDialogDelegate();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coverdialog_layout);
		coverImageView = (ImageView)findViewById(R.id.cover_imageview);
		activityIndicator = (ProgressBar)findViewById(R.id.cover_activityindicator);

		coverTextWebView = (WebView)findViewById(R.id.coverTextWebView);

		// The delegate is fetched after the views are bound, because setupCoverLayout on the
		// delegate writes to those views as soon as onStart runs.
		mLibrary = Library.getInstance(this);
		if (getApplication() instanceof CoverDialogDelegateFactory) {
			final CoverDialogDelegateFactory factory = (CoverDialogDelegateFactory)getApplication();
			delegate = factory.createCoverDialogDelegate();
		}
	}

	public void setupCoverLayout(final Intent intent) {
		if (delegate != null) {
			delegate.setupCoverLayout(this, intent);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Kept, so that onStart reloads this issue and not the one the dialog was opened for.
		setIntent(intent);
		setupCoverLayout(intent);		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs each time the activity becomes visible, so returning to it reloads the issue named
		// by the current intent.
		Intent i = getIntent();
		setupCoverLayout(i);
	}

	public void onClose(View v) {
		finish();
	}

	public class CoverListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (mag!=null) {
				finish();
			}
			finish();
		}
	}

	/**
	 * Gives callers a click listener that closes the dialog when a view is tapped.
	 */
	public CoverListener createCoverListener() {
		return new CoverListener();
	}
}
