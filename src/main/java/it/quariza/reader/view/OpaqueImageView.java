package it.quariza.reader.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that covers its whole area, so nothing behind it needs drawing.
 */
class OpaqueImageView extends ImageView {

	public OpaqueImageView(Context context) {
		super(context);
	}

	@Override
	public boolean isOpaque() {
		return true;
	}
}
