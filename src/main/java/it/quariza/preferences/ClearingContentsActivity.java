/*
 * Progress screen that erases all contents: onCreate relabels the loading text and starts an
 * AsyncTask that runs wipeAllContents off the UI thread, then on the UI thread resets the
 * clear-contents flag, refreshes the Library, notifies the delegate if one is set and finishes.
 */
package it.quariza.preferences;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import it.quariza.LoadingActivity;
import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.library.Library;

public class ClearingContentsActivity extends LoadingActivity{

	public interface ClearingContentsDelegate
	{
		void onContentCleared();
	}
	
	/**
	 * Null unless setDelegate is called; onContentCleared runs after the library refresh and
	 * before finish.
	 */
	private ClearingContentsDelegate delegate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        TextView tView = (TextView) findViewById(R.id.textViewLoading);
        tView.setText(R.string.clearing_text);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				QuariZaApplication.teldeViaApplication().wipeAllContents();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						QuariZaApplication.teldeViaApplication().setClearContents(false);
				        Library.getInstance(ClearingContentsActivity.this).refresh();
				        if(delegate!=null)
				        {
				        	delegate.onContentCleared();
				        }
				        ClearingContentsActivity.this.finish();
					}
				});
			}
        	
        };
        task.execute();
	}
	
	/**
	 * Back presses are swallowed, so the screen cannot be left while the wipe runs.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	public void setDelegate(final ClearingContentsDelegate delegate)
	{
		this.delegate = delegate;
	}

}
