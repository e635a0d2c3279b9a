/*
 * Callback set for reader plugins: one call supplies a Context, the other lays out the top bar for
 * a page number.
 */
package it.quariza.plugins;

import android.content.Context;
import android.widget.RelativeLayout;

public interface ReaderPluginDelegate {

	public abstract void layoutTopBarForPageNumber(RelativeLayout topBar, int pageNumber);
	
	public abstract void setContext(Context context);
	
}
