/*
 * Sets up the loading screen by calling the base class's forceOrientation before inflating the
 * loading layout.
 */
package it.quariza;

import android.os.Bundle;

public class LoadingActivity extends BaseQuariZaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		forceOrientation();
		setContentView(R.layout.loading_layout);
	}

}
