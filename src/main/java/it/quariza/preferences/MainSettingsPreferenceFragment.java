/*
 * Settings fragment that adds nothing: onActivityCreated only calls the superclass.
 */
package it.quariza.preferences;

import android.os.Bundle;

public class MainSettingsPreferenceFragment extends SettingsPreferenceFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
}
