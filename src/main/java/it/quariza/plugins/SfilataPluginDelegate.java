/*
 * Callback set for plugins working with a container view per page number: layout, bring-to-front,
 * appear and disappear notifications, plus a Context setter.
 */
package it.quariza.plugins;

import android.content.Context;
import android.view.ViewGroup;

public interface SfilataPluginDelegate {

	public abstract void layoutPageNumber(ViewGroup container, int pageNumber);
	
	public abstract void bringViewToFrontForPageNumber(ViewGroup container, int pageNumber);
	
	public abstract void pageNumberDidAppear(ViewGroup container, int pageNumber);
	
	public abstract void pageNumberDidDisappear(ViewGroup container);
	
	public abstract void setContext(Context context);
	
	
}
