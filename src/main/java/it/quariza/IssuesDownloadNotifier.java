package it.quariza;

import android.content.Context;

import it.quariza.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that tracks at most one download at a time. It tells observers when
 * downloading starts or stops and passes item requests to downloaders. Downloaders are held
 * weakly, so registering one does not keep it alive; observers are held strongly until they are
 * removed.
 */
public class IssuesDownloadNotifier {
	private static IssuesDownloadNotifier instance;
	private Context mContext;
	private List<IssuesDownloadListener> mObservers;
	private List<WeakReference<Downloader>> mDownloaders;
	private boolean isDownloading = false;
	private String issueDownloading;

	/**
	 * Prevents instantiation
	 * 
	 * @param ctx
	 *          the context to use to access resources
	 */
	private IssuesDownloadNotifier(Context ctx) {
		mObservers = new ArrayList<IssuesDownloadListener>();
		mDownloaders = new ArrayList<WeakReference<Downloader>>();
		// Keeps only the application context, so the singleton never holds on to an activity.
		mContext = ctx.getApplicationContext();
	}

	/**
	 * Returns the current instance
	 * 
	 * @param ctx
	 *          the context to use to access the resources
	 * @return the current instance
	 */
	public static IssuesDownloadNotifier getInstance(Context ctx) {
		// The context is used only on the first call; later calls ignore it.
		if (instance == null) {
			instance = new IssuesDownloadNotifier(ctx);
		}
		return instance;
	}

	public interface Downloader {
		public void itemRequested(String item);
	}

	/**
	 * Observers should implement this interface
	 */
	public interface IssuesDownloadListener {
		/**
		 * The manager is currently downloading some content
		 * 
		 * @param incoming
		 *          incoming connection manager
		 */
		public void onBecameBusy(IssuesDownloadNotifier incoming);

		/**
		 * The manager is not currently downloading content
		 * 
		 * @param incoming
		 *          incoming connection manager
		 */
		public void onBecameReady(IssuesDownloadNotifier incoming);
	}

	public synchronized void addDownloader(Downloader downloader) {
		mDownloaders.add(new WeakReference<Downloader>(downloader));
		// Purging on each add keeps the list from filling up with cleared references.
		cleanUpUnreferenced();
	}

	public synchronized void removeDownloader(Downloader downloader) {
		// downloaders are stored as weak references, so look up the referenced object
		int indexOfDownloader = -1;
		for (int i = 0; i < mDownloaders.size(); i++) {
			// Matches by identity and removes only the first match, so a downloader added twice
			// stays registered once.
			if (mDownloaders.get(i).get() == downloader) {
				indexOfDownloader = i;
				break;
			}
		}
		if (indexOfDownloader >= 0) {
			mDownloaders.remove(indexOfDownloader);
		}
	}

	public synchronized void requestToDownloadItem(String itemID) {
		notifyDownloaders(itemID);
	}

	/**
	 * Adds an observer to the list that must be notified whenever the download status
	 * changes
	 * 
	 * @param listener
	 *          the observer to add
	 */
	public void addObserver(IssuesDownloadListener listener) {
		mObservers.add(listener);
	}

	/**
	 * Remove an observer from the list of observers that must be notified whenever the
	 * download status changes
	 * 
	 * @param observer
	 *          the observer to remove
	 */
	public void removeObserver(IssuesDownloadListener observer) {
		int index = mObservers.indexOf(observer);
		if (index >= 0) {
			mObservers.remove(index);
		}
	}

	/**
	 * Sets the status of the downloading process. In debug builds with assertions
	 * enabled, setting the same status twice (for example starting another download
	 * while one is already running) throws an AssertionError
	 * 
	 * @param isDownloading
	 *          {@code true} if currently downloading something. All the observers are
	 *          notified accordingly.
	 */
	public void setStatus(boolean isDownloading, String issueID) {
		if (Utils.App.isInDebug()) {
			assert isDownloading != this.isDownloading;
		}
		// The ID is overwritten on every call, including when going idle, so issueDownloading()
		// returns whatever was passed last.
		this.isDownloading = isDownloading;
		issueDownloading = issueID;
		notifyObservers(this.isDownloading);
	}

	/**
	 * Returns if the current download is authorized by other parts of the application
	 * 
	 * @return {@code true} if the download can start, {@code false} otherwise
	 */
	public boolean canDownload() {
		// Any running download blocks new ones, whatever issue it is for.
		return !isDownloading;
	}

	/**
	 * Returns the issue ID that is currently downloading
	 * 
	 * @return the issue ID that is currently downloading, {@code null} if no download
	 *         is ongoing
	 */
	public String issueDownloading() {
		return issueDownloading;
	}

	/**
	 * Cleanup unreferenced objects. It should be used in a singleton pattern.
	 */
	private void cleanUpUnreferenced() {
		List<WeakReference<Downloader>> toDelete = new ArrayList<WeakReference<Downloader>>();
		for (WeakReference<Downloader> wo : mDownloaders) {
			if (wo.get() == null) {
				toDelete.add(wo);
			}
		}
		// WeakReference does not override equals, so removeAll drops exactly the cleared entries.
		mDownloaders.removeAll(toDelete);
	}

	private void notifyDownloaders(String itemID) {
		for (WeakReference<Downloader> dref : mDownloaders) {
			if (dref.get() != null) {
				dref.get().itemRequested(itemID);
			}
		}
		// Cleanup runs after the loop, because removing entries during the for-each would throw
		// ConcurrentModificationException.
		cleanUpUnreferenced();
	}

	/**
	 * Notifies the observers that we are downloading
	 * 
	 * @param isDownloading
	 *          {@code true} if we are downloading, {@code false} otherwise
	 */
	private void notifyObservers(boolean isDownloading) {
		// Observers are called synchronously on the caller's thread, in registration order. Adding
		// or removing an observer from inside a callback would break this iteration.
		for (IssuesDownloadListener observer : mObservers) {
			if (isDownloading) {
				observer.onBecameBusy(this);
			}
			else {
				observer.onBecameReady(this);
			}
		}
	}

}
