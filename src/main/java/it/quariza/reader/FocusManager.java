package it.quariza.reader;

import it.quariza.reader.view.PageView;

/**
 * interface for focusManager, with the methods to load and release page
 * qualities and to work on existing objects (delete, show, hide, update)
 */

public interface FocusManager {
	
	/**
	 * Page quality levels moved between by the load and delete methods; dragging sets a page to
	 * LOW.
	 */
	enum Status {
		NONE,
		LOW,
		HI
	};
	
	enum ObjStatus {
		
		NONE,
		LOADED,
		STARTED,
		PAUSED
		
	};
	
	void registerPage(PageView page);
	
	void unregisterPage();
	
	boolean loadLowQuality();
	
	void deleteLowQuality();

	void loadHD(float firstBound);
	
	void deleteHD();
	
	void loadObjects();
	
	void deleteObject();
	
	void showObjects();
	
	void startObject();
	
	void hideObjects();
	
	void refreshObjects();
	
	void rescaleObject();
}
