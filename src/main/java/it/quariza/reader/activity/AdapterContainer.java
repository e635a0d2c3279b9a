/*
 * Builds and holds a reading session's two adapters: a pager adapter for reader pages and a
 * horizontal thumbnail list adapter sized to the device screen. The constructor creates both at
 * once, so the getters never return an adapter that was not built.
 */
package it.quariza.reader.activity;

import android.app.Activity;
import android.content.Context;

import it.quariza.reader.adapter.ReaderPagerAdapter;
import it.quariza.reader.overlay.adapter.ContentListAdapter;
import it.quariza.utils.Utils;

public class AdapterContainer {

	private ReaderPagerAdapter readerPagerAdapter;
	private ContentListAdapter horizontalThumbsAdapter;
	private Context context;
	/**
	 * classe che incapsula e racchiude gli adapter della sessione
	 * @param context
	 */
	public AdapterContainer(Context context){
		this.context = context;
		adaptersCreation();
	}

	private synchronized void adaptersCreation(){
		readerPagerAdapter = new ReaderPagerAdapter(context);
		// The thumbnail adapter needs an Activity, and the pager adapter is already built before
		// this check runs.
		if(context instanceof Activity){
			horizontalThumbsAdapter = new ContentListAdapter((Activity)context,ContentListAdapter.AdapterType.HORIZONTAL, Utils.Device.getScreenSize(context));
		}else{
			// Thrown from the constructor, so no container is ever created for a non-Activity
			// context.
			throw new IllegalStateException("Il contesto dell'AdapterContainer non e' un'istanza di un'attivita'");
		}
	}

	public ReaderPagerAdapter getPagerAdapter(){
		return readerPagerAdapter;	
	}

	public ContentListAdapter getThumbsAdapter(){
		return horizontalThumbsAdapter;
	}

	
	
}
