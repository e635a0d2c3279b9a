/*
 * Settings screen. On extra-large screens the preference headers come from a resource; otherwise
 * onCreate shows one SettingsPreferenceFragment with the "main_prefs" resource argument. Leaving
 * with back starts ClearingContentsActivity when the application reports that contents should be
 * cleared.
 */
package it.quariza.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.treenewsstand.utils.AppCompatPreferenceActivity;
import it.quariza.utils.Utils;

import java.util.List;

public class QuariZaPreferenceActivity extends AppCompatPreferenceActivity {


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		if (Utils.Device.isScreenSizeXLargeOrBigger(this))
			loadHeadersFromResource(R.xml.preferences_headers, target);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// The normal back handling runs first, and only then is the clearing screen started if the
		// flag is set.
		super.onBackPressed();
		if(QuariZaApplication.teldeViaApplication().shouldClearContents())
		{
			Intent i = new Intent(this, ClearingContentsActivity.class);
			startActivity(i);
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// hasHeaders is false when onBuildHeaders added none, which happens below extra-large
		// screens; the fragment then fills the content view.
		if (!hasHeaders()) {

			SettingsPreferenceFragment fragment = new SettingsPreferenceFragment();
			Bundle args = new Bundle();
			args.putString("resource", "main_prefs" );
			fragment.setArguments(args);
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();


		}
		

	}
	
}
