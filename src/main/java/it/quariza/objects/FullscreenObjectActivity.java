/*
 * Base activity for fullscreen object viewers. On creation it reads a boolean preference whose key
 * the subclass supplies, and when that preference is false it locks the screen to the
 * application's fixed orientation, if one is set.
 */
package it.quariza.objects;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import it.quariza.QuariZaApplication;
import it.quariza.preferences.AppSettingsManager;

public abstract class FullscreenObjectActivity extends AppCompatActivity {

	protected boolean freeRotationPreference = true;
	
	public abstract String getPreferenceKeyForFreeRotation();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// blocco la rotazione se la rotazione libera e' disabilitata
		Boolean freeRotBoolean = (Boolean) AppSettingsManager.getInstance(this).getPreferenceForKey(getPreferenceKeyForFreeRotation());
		// Unboxing throws NullPointerException if the preference is missing.
		freeRotationPreference = freeRotBoolean;
		if(!freeRotationPreference) {
			QuariZaApplication application = QuariZaApplication.teldeViaApplication();
			Integer val = application.fixedOrientation();
			if (val != null)
				setRequestedOrientation(val);
		} 
	}
}
