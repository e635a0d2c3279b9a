/*
 * Cover-dialog delegate whose two overrides pass straight to CoverDialogActivityDelegate, while
 * its one-argument setImage does nothing.
 */
package it.quariza.treenewsstand.legacy;

import android.content.Intent;
import android.graphics.Bitmap;

import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.newsstand.CoverDialogActivityDelegate;

public class LegacyCoverDelegate extends CoverDialogActivityDelegate implements CoverDialogActivity.CoverDialogDelegate {

	@Override
	public void setImage(CoverDialogActivity newsstandActivity, Bitmap bitmap) {

		super.setImage(newsstandActivity, bitmap);

	}

	/**
	 * Empty body, so a call with only a bitmap leaves the cover unchanged.
	 */
	protected void setImage(Bitmap bitmap) {

	}

	@Override
	public void setupCoverLayout(CoverDialogActivity coverDialogActivity, Intent intent) {

		super.setupCoverLayout(coverDialogActivity, intent);

	}

}
