/*
 * Forwards focus and quality requests for one page to its PageView, which is held through a weak
 * reference so this manager does not keep the view alive. Nearly every delegating method
 * dereferences that reference inside a try block. Once the view is collected or unregistered, the
 * resulting NullPointerException is caught and the call does nothing. Loading, showing, hiding and
 * deleting low, HD and object layers each map onto a fixed sequence of PageView calls. loadHD and
 * setVisibiltyOfOutOfSyncObjects defer part of their work by posting a Runnable to a Handler on
 * the calling thread's Looper.
 */
package it.quariza.reader;

import android.os.Handler;

import it.quariza.R;
import it.quariza.objects.BaseObject;
import it.quariza.objects.ObjectEvents;
import it.quariza.reader.view.PageView;
import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FocusManagerImpl implements FocusManager {
	private static String TAG = "FocusManagerImpl";
	
	/**
	 * Set by registerPage and emptied by unregisterPage, after which get() returns null.
	 */
	WeakReference<PageView> page;

	public FocusManagerImpl(PageView page) {
		registerPage(page);
	}

	@Override
	public boolean loadLowQuality() {
		try {
			page.get().loadLowLevel();
		} catch(NullPointerException e) {
		}
		// Returns true even when the view is gone and nothing was loaded.
		return true;
	}

	/**
	 * Metodo che effettua il controllo dello stato degli oggetti della pagina e fa in modo che vengano eseguite le azioni che gli spettano, ordinate nella pila da top a bottom
	 */
	@Override
	public void showObjects() {
		try {
			PageView.PageViewObjectsStatus objStatus = page.get().getObjectsStatus().first;
			// Objects already ADDED are only restacked and rescaled. Otherwise loading starts,
			// unless isTaskObjectsOn reports that a loading task is running, so it is not started
			// twice.
			if (objStatus == PageView.PageViewObjectsStatus.ADDED) {	
				page.get().bringAllOrderedObjectsToFront();
				page.get().rescaleObjects();
			} else {
				if(!page.get().isTaskObjectsOn())
					loadObjects();
			}
		} catch (NullPointerException e) {
		}

	}

	@Override
	public void startObject() {
		try {
			
			// Objects are announced with PAGE_CHANGED unless the mode string resource equals dev,
			// ignoring case. If reading the resource throws, the catch below still announces them
			// when the view exists.
			if (!page.get().getContext().getResources().getString(R.string.mode).equalsIgnoreCase("dev")) {
				page.get().objectsAppears(ObjectEvents.VisibilityChangeType.PAGE_CHANGED);
			}
		} catch(Exception e) {
			PageView p = page.get();
			if (p != null) {
				p.objectsAppears(ObjectEvents.VisibilityChangeType.PAGE_CHANGED);
			}
		}
}

	@Override
	public void loadObjects() {
		try {
			page.get().processMyObject();
		} catch (NullPointerException e) {

		}

	}

	@Override
	public void refreshObjects() {
		try {
			PageView.PageViewObjectsStatus objStatus = page.get().getObjectsStatus().first;
			if (objStatus == PageView.PageViewObjectsStatus.ADDED) {
				page.get().bringAllOrderedObjectsToFront();
			}
		} catch (NullPointerException e) {
			DLog.e("EEEE", "eccezione refresh oggetti");
		}

	}

	@Override
	public void hideObjects() {
		try {
			DLog.d("SSSS", "Hide Object!!!!!!!!");
			page.get().objectsDisappear(ObjectEvents.VisibilityChangeType.PAGE_CHANGED);
		} catch (NullPointerException e) {

		}
	}

	/**
	 * Metodo che viene eseguito quando si passa ad un livello si qualità maggiore (HD)
	 * 
	 * @param scale
	 */
	@Override
	public void loadHD(float scale)	 {
		try {
			page.get().addHq(scale);
			// The refresh is posted rather than called, so it runs after this method returns
			// instead of inside addHq.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					refreshObjects();
				}
			});

		} catch (NullPointerException e) {
		}
	}

	@Override
	public void rescaleObject() {

	}

	@Override
	public void deleteObject() {
		// Loading is stopped first, then the objects are stopped, hidden with PAGE_CHANGED and
		// removed. A null view at any step skips the remaining steps.
		try {
			page.get().stopLoadingObject();
			page.get().stopObjects();
				DLog.d("SSSS", "Delete Object!!!!!!!!");
				page.get().objectsDisappear(ObjectEvents.VisibilityChangeType.PAGE_CHANGED);
			page.get().removeObjects();
		} catch (NullPointerException e) {
		}

	}

	@Override
	public void deleteHD() {
		// This catches any Exception, so a failure in one step skips the rest, including
		// setHaveToTail(true).
		try {
			page.get().stopFullHq();
			page.get().stopPatch();
			page.get().removeBmHq();
			page.get().setHaveToTail(true);
		} catch (Exception e) {
		}
	}

	@Override
	public void deleteLowQuality() {
		try {
			page.get().removeLow();
		} catch (NullPointerException e) {
		}

	}

	@Override
	public void registerPage(PageView page) {
		this.page = new WeakReference<PageView>(page);
	}

	@Override
	public void unregisterPage() {
		// Clears the reference in place, so every later delegating call on this instance falls
		// into the caught null case.
		page.clear();
	}
	
	public void setVisibiltyOfOutOfSyncObjects(final int visibility) {
		assert page.get() != null;
		final PageView p = page.get();
		if (p == null) {
			return;
		}
		// Acts only when the page number stored in the second element of the objects status
		// differs from the view's own page.
		if(p.getPage() != p.getObjectsStatus().second.intValue()) {
			// The map is fetched now and iterated later inside the posted Runnable. A null map and
			// null entries are skipped.
			final Map < String, BaseObject > dict = p.getObjectsDictionary();
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					if(dict != null) {
						for(BaseObject b : dict.values()) {
							if(b != null) {
								b.setVisibility(visibility);
							}
						}
					}
				}
			});
		}
	}

	

}
