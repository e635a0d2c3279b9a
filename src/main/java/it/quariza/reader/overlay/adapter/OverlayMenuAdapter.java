/*
 * Holds the overlay menu's index, bookmark and video list views, fixed at construction, and
 * returns each through a getter.
 */
package it.quariza.reader.overlay.adapter;

import android.widget.ListView;

public class OverlayMenuAdapter {
	private final ListView bookmarkListView;
	private final ListView indexListView;
	private final ListView videoListView;
	
	
	

	/**
	 * The arguments come in index, bookmark, video order, which differs from the field order.
	 */
	public OverlayMenuAdapter(ListView indexListView, ListView bookmarkListView, ListView videoListView) {
		super();
		this.indexListView = indexListView;
		this.bookmarkListView = bookmarkListView;
		this.videoListView = videoListView;
	}

	
	
	public ListView getVideoListView() {
		return videoListView;
	}


	public ListView getBookmarkListView() {
		return bookmarkListView;
	}
	
	public ListView getIndexListView() {
		return indexListView;
	}
}
