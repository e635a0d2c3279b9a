/*
 * Builds and runs the reading screen for one issue inside a host activity. It puts a
 * ReaderViewPager over the adapter held by an AdapterContainer, then stacks overlay views on a
 * RelativeLayout and makes that layout the activity's content. The overlays are the top bar, the
 * thumbnail strip, the index, bookmark and video menus, the searcher fragment and the page
 * navigators. init must run first: it reads the app settings into the preference fields, then
 * builds the pager, the overlays and the plugins. Pager positions are Paginator group numbers,
 * while saved and bookmarked pages are page numbers; pageToResume and pageToSave convert between
 * the two. Overlay state lives in boolean fields, and a list of delayed TopBarRunnable tasks hides
 * the top bar five seconds after the last interaction unless an open menu cancels them.
 */
package it.quariza.reader.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.ThumbsManager;
import it.quariza.objects.FullscreenVideoActivity;
import it.quariza.objects.HighLightObject;
import it.quariza.objects.ObjectTouchEventsManager;
import it.quariza.objects.ObjectTouchEventsManager.TapEventReceiverType;
import it.quariza.objects.videoembedded.VideoObject;
import it.quariza.pages.ObjectElement;
import it.quariza.pages.PageElement;
import it.quariza.pages.PageManager;
import it.quariza.pages.PageManager.PageIndexEntry;
import it.quariza.persistence.BookmarksManager;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.plugins.ReaderPluginDelegate;
import it.quariza.plugins.SfilataPluginDelegate;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.PageRenderer;
import it.quariza.reader.Paginator;
import it.quariza.reader.adapter.ReaderPagerAdapter;
import it.quariza.reader.overlay.adapter.BookmarkAdapter;
import it.quariza.reader.overlay.adapter.ContentListAdapter;
import it.quariza.reader.overlay.adapter.IndexAdapter;
import it.quariza.reader.overlay.adapter.VideoAdapter;
import it.quariza.reader.overlay.view.HorizontalListView;
import it.quariza.reader.view.PageView;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.reader.view.ReaderViewPager.ReaderPagerViewDelegate;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.searcher.TextStore;
import it.quariza.searcher.TextStore.BookResult;
import it.quariza.searcher.TextStore.TextResult;
import it.quariza.services.Analytics;
import it.quariza.subscriptions.MyAlertUtils;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.Utils.Device;
import it.quariza.utils.Utils.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReaderActivityUI extends ReaderActivityAttachment {
	
	/**
	 * Delayed task that hides the top bar. When it runs it removes itself from mTopBarRunnableList
	 * in both branches. If disableTopBarTimer has set its canceled flag, it leaves the bar as it
	 * is.
	 */
	class TopBarRunnable implements Runnable {
		
		/**
		 * Set to true by disableTopBarTimer. The task stays posted on the top bar's queue and only
		 * drops itself from the list when its delay runs out.
		 */
		public boolean canceled;
		
		@Override
		public void run() {
			if (canceled) {
				mTopBarRunnableList.remove(this);
			} else {
				if (isTopBarVisible()) {
					setTopBarVisible(false);
				}
				mTopBarRunnableList.remove(this);
			}
		}
		
	}
	
	/**
	 * Callback that setupViewPager calls right after the adapter is attached, passing the page the
	 * new pager should show. init and refresh each supply their own way of moving to that page.
	 */
	interface VPDelegate {
		public void trigger(int lastPage);
	}

	/**
	 * Keys used in the saved-instance Bundle, written by savePreference and read back by
	 * restorePreference.
	 */
	public static final String READERACTIVITY_ISSUE_TITLE_KEY = "issueTitle";

	public static final String READERACTIVITY_ISSUE_ID_KEY = "issueId";
	private static final String TAG = "ReaderActivity";
	public static final String APP_PATH_SD_CARD = "/Sharing/";
	
    private ThumbsManager mThumbsManager;
	
	/**
	 * Loaded from the "always_restart_from_first_page" setting. When true, init opens a freshly
	 * created reader at group 0 instead of the stored last page.
	 */
	private boolean alwaysRestartFromFirstPagePreference = false;
	
	/**
	 * When true, setTopBarVisible keeps the bar laid out and flagged visible whatever value it is
	 * asked for, and starts no hide timer.
	 */
	private boolean alwaysShowTopBarPreference = false;
	
	private final boolean DIM_STATUS_BAR = false;
	
	private ImageButton mIndexButton, mSearchButton, mPagineButton, mVideoButton,mSharingButton, mSetBookmarkButton, mBookmarkListButton;

	private LinearLayout mIndexMenuLayout, mBookmarkListLayout, mVideosListLayout;
	
	private ListView mIndexListView, mBookmarkListView, mVideosListView;
	
	
	private Button mLeftNavigator, mRightNavigator, mDeleteAllBookmarksButton;
	
	private String mFileName, mIssueTitle, mIssueId;
	
	private ViewGroup mSearcherContainer, mTopBar, mTitleContainer;
	
	private HorizontalListView mHorizontalListView;
	
	/**
	 * Visibility flags for the overlays. The top bar buttons close the other menus before toggling
	 * their own, which keeps at most one menu open through those paths.
	 */
	private boolean mThumbsViewerVisible, mTopBarVisible, mIndexVisible, mBookmarkListVisible, mVideosVisible;
	
	/**
	 * Page number, not group, recorded by saveCurrPTemp on every page change; it stays -1 until
	 * the first one. refresh uses it to reopen the new pager on the group that holds this page.
	 */
	private int mypagenumber = -1;
	
	/**
	 * Drawable ids for the index button in its off and on states. setReaderPreferences may swap
	 * both for a named pair.
	 */
	private int indiceDrawablePreference = R.drawable.indice;
	
	private int indiceOnDrawablePreference = R.drawable.indice_on;
	
	private boolean mHideNavigatorsPreference;
	
	private boolean hideMenuTitlesPreference;
	
	/**
	 * Only hideVideoPreference starts as true, so the video menu and button stay out unless the
	 * "hide_video" setting is a Boolean false.
	 */
	private boolean hideIndexPreference, hideBookmarksPreference, hideUpperBarPreference, hidePreviewsPreference, hideReaderLogoPreference, hideReaderTitlePreference, hideVideoPreference = true;
	
	/**
	 * A value of -1 means no custom background; makeTopBar then leaves the background from the
	 * layout.
	 */
	private int topBarBackgroundDrawablePreference = -1;
	
	private String logoStringPreference = "";
	
	
	
	private ColorDrawable menuBackgroundColorDrawablePreference;

	private ColorDrawable indexSeparatorColorDrawablePreference;
	
	
	private RelativeLayout parentLayout;
	
	private TextView mTitleTextView;
	
	/**
	 * Plugin instances created by reflection in loadPlugins. Sfilata plugins are told when the
	 * current page goes away on pause.
	 */
	private final List<ReaderPluginDelegate> mReaderPlugins = new ArrayList<ReaderPluginDelegate>();
	
	private final List<SfilataPluginDelegate> mSfilataPlugins = new ArrayList<SfilataPluginDelegate>();
	
	/**
	 * Pending hide tasks posted on mTopBar. disableTopBarTimer marks every one canceled;
	 * resetTopBarTimer does the same and then posts a fresh task.
	 */
	private final List<TopBarRunnable> mTopBarRunnableList = new ArrayList<TopBarRunnable>();
	
	/**
	 * Group number restored from the "lastPage" bundle entry by restorePreference and exposed by
	 * getLastSavedPage; init only logs it.
	 */
	private Integer mLastSavedPage = 0;
	
	public int getLastSavedPage() {
		return mLastSavedPage;
	}

	private ReaderViewPager readerViewPager;

	/**
	 * Page number captured by pause. When init is not called from creation, it resumes from this
	 * value instead of the stored preference.
	 */
	private int paginaCorrente = 0;
	
	public ReaderActivityUI(Context context) {
		super(context);
	}

	/**
	 * Current pager position as kept by the adapter; this is a group index, not a page number.
	 */
	private int getCurrentAdapterGroupedPage () {
        return getPagerAdapter().getCurrentIndex();
	}
	
   /**
    * Both getters require the host activity to implement PageSource and throw
    * IllegalStateException otherwise.
    */
   private PageManager getPageManager() {
        if (!(getActivity() instanceof PageSource)) {
            throw new IllegalStateException("Istanza dell'attivit\ufffd non valida");
        }
        return ((PageSource)getActivity()).getPageManager();
    }
    
    private Paginator getPaginator() {
        if (!(getActivity() instanceof PageSource)) {
            throw new IllegalStateException("Istanza dell'attivit\ufffd non valida");
        }
        return ((PageSource)getActivity()).getPaginator();
    }
    
    /**
     * After this, goToPage and the null-checked paths do nothing until setupViewPager builds a new
     * pager.
     */
    public void destroyReaderView() {
    	if(readerViewPager != null){
    		readerViewPager.destroy();
    	}
    	readerViewPager = null;
    }
	
	public String getFileName() {
		return mFileName;
	}

	public String getIssueId() {
		return mIssueId;
	}
	
	/**
	 * Checks the cached lastResult first. It scans for a book whose file name matches the page's
	 * PDF source, ignoring case, and tests whether that book's page list holds this PDF page. Only
	 * on a hit does it ask the TextStore for the rectangles of lastQuery on that page. Pages
	 * outside the last search get an empty list and so no highlights.
	 */
	private List<TextResult> findPageResults (PageIndexEntry pageElement) {
		boolean pageInLastResults = false;
		String indexName = getIssueId();
		String pdfFileName = pageElement.getPdfSource();
		int pdfPage = pageElement.getPdfPageNumber();
		for (BookResult br : lastResult) {
			if (br.getBook().getFileName().equalsIgnoreCase(pdfFileName)) {
				// If several cached books share the file name, the flag follows the latest one
				// checked until a hit breaks the loop.
				pageInLastResults = br.getPageNumbers().contains(pdfPage);
			} 
			if (pageInLastResults) break;
		}
		List<TextResult> results = new ArrayList<TextResult>();
		if (pageInLastResults) {
			List<TextResult> textStoreResults = Shared.getTextStore(getContext()).searchText(indexName, pdfFileName, pdfPage, lastQuery);
			results.addAll(textStoreResults);
		}
		return results;
	}
	
	/**
	 * Last search hits and query. showResultOnPage sets them, clearResults and
	 * cleanUpSearchResults empty them, and getHighlight reads them for every page it highlights.
	 */
	private List<TextStore.BookResult> lastResult = new ArrayList<BookResult>();
	
	private String lastQuery = new String();
	
	private void cleanUpSearchResults () {
		lastResult.clear();
		lastQuery = new String();
	}
	
	/**
	 * An empty searchedWord keeps the previous query, while the results always replace the cache.
	 * The page number is turned into its pager group before moving there, and the searcher is then
	 * closed.
	 */
	public void showResultOnPage (PageIndexEntry pageElement, String searchedWord, List<TextStore.BookResult> results) {
		if (!TextUtils.isEmpty(searchedWord)) lastQuery = searchedWord;
		lastResult = results;
		int page = pageElement.getPageNumber();
		int groupedPage = getPaginator().getGroupNumberFromPageNumber(page);
		getCurrentAdapterGroupedPage();
		// A page whose objects are already loaded reloads them on focus, highlights included.
		PageView target = getPagerAdapter().getPageView(groupedPage);
		if (target != null) target.removeObjects();
		goToPage(groupedPage, true, false);
		setSearcherViewVisible(false, true);
		// Fires the pager delegate for the now current page with the flag set, so its objects and
		// the new highlights load at once instead of waiting for a swipe.
		readerViewPager.triggerDelegate(getPagerAdapter().getCurrentPage(), true);
	}
	
	/**
	 * Strips the highlights already placed by the adapter, then empties the cache so pages built
	 * later get none.
	 */
	public void clearResults () {
		int index = getCurrentAdapterGroupedPage();
		ReaderPagerAdapter p = getPagerAdapter();
		p.clearHiLights();
		lastQuery = new String();
		lastResult = new ArrayList<BookResult>();
	}
	
	/**
	 * Looks up pageNumber in the full ordered index to get its PageIndexEntry, collects that
	 * page's text hits and turns them into highlight objects. The objects use the highlight_bg
	 * drawable and are sized for targetPageSize. A NullPointerException along the way makes the
	 * method return null instead of a list, so callers must handle both null and an empty list.
	 */
	public List<ObjectElement> getHighlight(int pageNumber, PointF targetPageSize) {

		List<ObjectElement> highLight = new ArrayList<ObjectElement>();

		TextStore.TextResult page1 = new TextStore.TextResult() {

			public void setPageFrame(RectF pageFrame) {

			}

			public RectF getPageFrame() {
				return null;
			}

			public List<RectF> getHighlightResult() {
				RectF hi1 = new RectF(0, 0, 50, 50);
				RectF hi2 = new RectF(50, 50, 200, 200);
				List<RectF> s = new ArrayList<RectF>();
				s.add(hi1);
				s.add(hi2);
				return s;
			}
		};

		TextStore.TextResult page2 = new TextStore.TextResult() {

			public void setPageFrame(RectF pageFrame) {

			}

			public RectF getPageFrame() {
				return null;
			}

			public List<RectF> getHighlightResult() {
				RectF hi1 = new RectF(200, 200, 400, 400);
				RectF hi2 = new RectF(500, 500, 600, 550);
				List<RectF> s = new ArrayList<RectF>();
				s.add(hi1);
				s.add(hi2);
				return s;
			}
		};

		List<TextResult> pagine = new ArrayList<TextResult>();

		try {
			PageIndexEntry myIndexedPage = getPageManager().getFullIndexOrdered().get(pageNumber);
			List<TextResult> realResult = findPageResults(myIndexedPage);
			highLight.addAll(HighLightObject.getHighlight(getContext(),
					pageNumber, realResult, R.drawable.highlight_bg,
					targetPageSize));
		} catch (NullPointerException e) {
			highLight = null;
		}

		return highLight;
	}
	
	public String getIssueTitle() {
		return mIssueTitle;
	}
	
	public ReaderPagerAdapter getPagerAdapter() {
		return adapterContainer.getPagerAdapter();
	}

	public ContentListAdapter getThumbsAdapter() {
		return adapterContainer.getThumbsAdapter();
	}

	/**
	 * pageNumber here is a pager position, meaning a group. The call does nothing while no pager
	 * exists.
	 */
	public void goToPage(int pageNumber, boolean havePrevious, boolean fromCreate) {
		if (readerViewPager != null) readerViewPager.goToPosition(pageNumber, false, havePrevious, fromCreate);
	}
	
	/**
	 * Order matters here. The ThumbsManager and PageRenderer come before the adapters. Settings
	 * are read before any view is made, because the overlay and top bar builders read the
	 * preference fields. The pager is added to parentLayout before the overlays so they draw above
	 * it. Example: stored page 7 with always-restart off and fromCreate true gives resumePage 7,
	 * and the delegate then moves to the group holding page 7. lastP is only logged.
	 */
	public synchronized void init(int lastP, boolean fromCreate) {
		mThumbsManager = new ThumbsManager(PXBFilesystem.getInstance(getContext()).createAndGetDataFolderPath(), mIssueId);
		// The new renderer is not stored here; makeOverlayViews later obtains one through
		// PageRenderer.getInstance().
		new PageRenderer(mThumbsManager, getContext());
		parentLayout = new RelativeLayout(getActivity());
		setReaderPreferences();
		adapterContainer = new AdapterContainer(getContext());
		
		int lastPageInPreferences = getLastPageInPreferences();
		
		int firstPage = alwaysRestartFromFirstPagePreference?0:lastPageInPreferences;
		
		int resumePage = fromCreate?firstPage:paginaCorrente;
		
		DLog.d("ReaderActivityUI","paginaCorrente: "+paginaCorrente);
		DLog.d("ReaderActivityUI","lastP: "+lastP);
		DLog.d("ReaderActivityUI","lastPageInPreferences: "+lastPageInPreferences);
		
		DLog.d("ReaderActivityUI","pagina_da_riesumare: "+mLastSavedPage);
		
		// The move is posted to a Handler, so it runs on a later turn of the main loop, after init
		// has finished adding the pager and overlays.
		setupViewPager(resumePage, new VPDelegate() {
			
			public void trigger(final int lastPage) {
				new Handler().post(new Runnable() {
					
					public void run() {
						goToPage(pageToResume(lastPage), false, true);
					}
				});
			}
		});
		
		makeOverlayViews();
		// makeOverlayViews has already called makeTopBar; this run sets the button listeners again
		// and re-reads the logo setting.
		makeTopBar();
		loadPlugins();
		
		// Thumbnail positions map one to one onto pager positions, so tapping the thumbnail of the
		// current position does nothing.
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				int currentPage = getPagerAdapter().getCurrentIndex();
				if (currentPage != position) { // avoid to move if i'm on the same page
					goToPage(position, true, false);
				}
			}
		};
		
		mHorizontalListView.setAdapter(getThumbsAdapter());
		mHorizontalListView.setOnItemClickListener(clickListener);
		
		// Navigator taps act only when the pager is at rest. The current rich view loses focus
		// first, and the move to the neighbouring position is posted so it runs afterwards.
		// refreshNavigators hides the left button at position 0 and the right one at the last
		// position, which keeps index-1 and index+1 in range.
		mLeftNavigator.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (readerViewPager != null && readerViewPager.isStopped()) {
					final int index = getPagerAdapter().getCurrentIndex();
					RichContentPageView rcpv = getPagerAdapter().getRichView(index);
					if(rcpv != null){
						rcpv.loseFocus(false, false);
					}
					new Handler().post(new Runnable() {
						
						public void run() {
							readerViewPager.goToPosition(index-1, true, true, false);
						}
					});
				}
			}
		});
		
		mRightNavigator.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (readerViewPager != null && readerViewPager.isStopped()) {
					final int index = getPagerAdapter().getCurrentIndex();
					RichContentPageView rcpv = getPagerAdapter().getRichView(index);
					if(rcpv != null){
						rcpv.loseFocus(false, false);
					}
					new Handler().post(new Runnable() {
						
						public void run() {
							readerViewPager.goToPosition(index+1, true, true, false);
						}
					});
				}
			}
		});

		// When the setting hides the navigators they are never attached, and refreshNavigators
		// leaves them alone as well.
		if (!mHideNavigatorsPreference) {
			parentLayout.addView(mLeftNavigator);
			parentLayout.addView(mRightNavigator);
		}
		parentLayout.addView(mIndexMenuLayout);
		parentLayout.addView(mBookmarkListLayout);
		if (mVideosListLayout != null) parentLayout.addView(mVideosListLayout);
		// The searcher fragment starts hidden. commitAllowingStateLoss lets the hide go through
		// even if the activity state has already been saved. Its container is added last, so it
		// sits above the other overlays.
		Fragment f = getSearcherFragment();
		FragmentManager fm = getMyFragmentManager();
		FragmentTransaction t = fm.beginTransaction();
		t.hide(f).commitAllowingStateLoss();
		parentLayout.addView(mSearcherContainer);
		
		refreshNavigators(getPagerAdapter().getCurrentIndex());
		
		parentLayout.setBackgroundColor(Color.BLACK);
		// Replaces the activity's whole content view with the reader layout.
		getActivity().setContentView(parentLayout);
		
		dimStatusBar();
		
		cleanUpSearchResults();
	}

	/**
	 * Keeps the page number of the current position in paginaCorrente so a later init with
	 * fromCreate false resumes there; a -1 from pageToSave keeps the earlier value. Sfilata
	 * plugins are then told that the current page is going away.
	 */
	public void pause() {
		if (readerViewPager != null) {
			int pageToSave = pageToSave(readerViewPager.getCurrentItem());
			if(pageToSave >= 0){
				paginaCorrente = pageToSave;
			}
			PageView v = getPagerAdapter().getCurrentPage();
			if (v!=null) pluginsDisappear(v, getPagerAdapter().getCurrentIndex());
		}
	}
	
	
	public synchronized  void refreshFromConfigurationChange() {
		
		refresh();

		
	}
	
	/**
	 * Rebuilds the pager after a size change. getBestAspect is called on the old pager, which is
	 * then destroyed. The thumbnails are resized and a new pager opens on the same position, or on
	 * the group of mypagenumber once a page change has been recorded. Its delegate moves at once
	 * instead of posting, so the position is set before the overlays are raised.
	 */
	public synchronized void refresh() {
		
		readerViewPager.getBestAspect();
		
		int ccc = readerViewPager.getCurrentItem();
		
		readerViewPager.destroy();
		
		adapterContainer.getThumbsAdapter().loadBestDimension();
		
		getPagerAdapter().notifyDataSetChanged();
		if (mypagenumber > -1) ccc = pageToResume(mypagenumber);
		setupViewPager(ccc, new VPDelegate() {
			
			public void trigger(int lastPage) {
				readerViewPager.goToPosition(lastPage, false, false, false);
			}
		});
		
		// The new pager was added to parentLayout after the overlays, so they must be raised again
		// or the pager would cover them.
		bring_to_front_overlay();
		
		readerViewPager.requestLayout();
		adapterContainer.getThumbsAdapter().notifyDataSetChanged();
		
		refreshThumbsPosition(ccc);
		
		applyTitleContainerVisibility();
		
	}

	public void refreshThumbs() {
	
	}
	
	/**
	 * Reads back what savePreference wrote. The menu keys are tested with else-if in the order
	 * index, bookmarks, videos, so a present index key stops the other two from being checked.
	 * "lastPage" holds a page number and is converted to its group here.
	 */
	public void restorePreference(Bundle state) {
		if (state != null) {
			if (state.containsKey("shouldShowTopBar") && state.getBoolean("shouldShowTopBar") ) setTopBarVisible(true);
			if (state.containsKey("shouldShowNavigator") && state.getBoolean("shouldShowNavigator") ) setThumbsViewerVisible(true);
			if (state.containsKey(READERACTIVITY_ISSUE_TITLE_KEY)) mIssueTitle = state.getString(READERACTIVITY_ISSUE_TITLE_KEY);
			if (state.containsKey(READERACTIVITY_ISSUE_ID_KEY)) mIssueId = state.getString(READERACTIVITY_ISSUE_ID_KEY);
			if (state.containsKey("indexVisible")) {
				if (state.getBoolean("indexVisible")) setIndexVisible(true, false);
			} else if (state.containsKey("bookmarkListVisible")) {
				if (state.getBoolean("bookmarkListVisible")) setBookmarkListVisible(true, false);
			} else if (state.containsKey("videosVisible")) {
				if (state.getBoolean("videosVisible")) setVideosVisible(true, false);
			}

			if (state.containsKey("lastPage")) {
				
				Integer lastPage = pageToResume(state.getInt("lastPage"));
				if(lastPage != null)
					mLastSavedPage = lastPage;
			}
		
		}
	}

	/**
	 * Needs init to have run, because the title container is touched first. At position 0 it calls
	 * the delegate's onPageChanged directly, which refreshes the navigators, the thumbnail scroll
	 * and the bookmark icon for the first page.
	 */
	public void resume(boolean fromCreate) {
		applyTitleContainerVisibility();
		if (readerViewPager != null) {
			int page = getPagerAdapter().getCurrentIndex();
			refreshNavigators(page);
			if (page == 0) {
				ReaderViewPager.ReaderPagerViewDelegate delegate = readerViewPager.getDelegate();
				if (delegate != null) delegate.onPageChanged(page);
			}
			if (isThumbsViewerVisible()) {
				mHorizontalListView.setSelection(page);
			}
			if(parentLayout != null){
				// Posted on parentLayout so it runs after the pending layout pass. The page view's
				// parent is cast to RichContentPageView, so it must be one or the cast throws.
				parentLayout.post(new Runnable() {
					
					public void run() {
						DLog.d("ReaderActivityUI", "provo a fare il post");
						if(readerViewPager != null && getPagerAdapter() != null){
							PageView v = getPagerAdapter().getPageView(getPagerAdapter().getCurrentIndex());
							if(v != null){
								View prevView = getPagerAdapter().getView(readerViewPager.getPreviousStoppedIndex());
								readerViewPager.onStopped(v, prevView);
								((RichContentPageView)v.getParent()).focusOn("");
							}
						}
						
					}
				});
			}
		}
	}

	/**
	 * Called by the pager delegate on every page change, so mypagenumber always follows the last
	 * page seen; the pager must exist.
	 */
	public void saveCurrPTemp(){
		int pageToSave = pageToSave(readerViewPager.getCurrentItem());

		if(pageToSave >= 0)
			mypagenumber = pageToSave;
		
	}
	
	/**
	 * Stores the page under a key built from the issue id. It needs both the issue id and the
	 * pager, writes nothing when pageToSave gives -1, and uses commit, which writes synchronously.
	 */
	public void saveLastPageInPreferences(){
		DLog.d("ReaderActivityUI","salvo la pagina corrente");
		if(mIssueId != null && readerViewPager != null){
		 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		 	Editor edit = prefs.edit();
			int pageToSave = pageToSave(readerViewPager.getCurrentItem());
			if(pageToSave >= 0){
				edit.putInt(ReaderActivity.lastPagePreferenceKey(mIssueId), pageToSave);
				edit.commit();
			}
		}
	}
	
	/**
	 * When the adapter exists the pager must exist too, since its current item is read. Only true
	 * flags are written, so restorePreference treats a missing key as false.
	 */
	public void savePreference(Bundle saveInstanceState) {
		if (getPagerAdapter() != null) {
			int pageToSave = pageToSave(readerViewPager.getCurrentItem());
			if(pageToSave >= 0)
				saveInstanceState.putInt("lastPage", pageToSave);
			
		}
		
		if (mFileName != null) saveInstanceState.putString("FileName", mFileName);
		if (isTopBarVisible()) saveInstanceState.putBoolean("shouldShowTopBar", true);
		if (isThumbsViewerVisible()) saveInstanceState.putBoolean("shouldShowNavigator", true);
		if (mIssueTitle != null) saveInstanceState.putString(READERACTIVITY_ISSUE_TITLE_KEY, mIssueTitle);
		if (mIssueId != null) saveInstanceState.putString(READERACTIVITY_ISSUE_ID_KEY, mIssueId);
		if (isIndexVisible()) saveInstanceState.putBoolean("indexVisible", true);
		if (isBookmarkListVisible()) saveInstanceState.putBoolean("bookmarkListVisible", true);
		if (isVideosVisible()) saveInstanceState.putBoolean("videosVisible", true);
	}

	public void setFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public void setIssueId(String issueId) {
		mIssueId = issueId;
	}

	public void setIssueTitle(String issueTitle) {
		mIssueTitle = issueTitle;
	}

	/**
	 * A tap first closes what is open: the thumbnail strip, or else the first open menu or
	 * searcher. Closing something leaves the top bar unchanged. Otherwise the tap toggles the bar,
	 * unless it landed within the bar's height while the bar was shown. Example: bar shown and
	 * index open, tap at y=300 with a 100 px bar, so the index closes and the bar stays. The
	 * method returns false.
	 */
	public boolean uiSingleTap(MotionEvent e) {
		boolean disableTopBarTimer = false;
		boolean resetTopBarTimer = false;
		if (isThumbsViewerVisible()) {
			setThumbsViewerVisible(false);
			resetTopBarTimer = true;
			disableTopBarTimer = true;
		} 
		if (!resetTopBarTimer) {
			if (isIndexVisible()) {
				setIndexVisible(false, true);
				disableTopBarTimer = true;
				resetTopBarTimer();
			} else if (isBookmarkListVisible()) {
				setBookmarkListVisible(false, true);
				disableTopBarTimer = true;
				resetTopBarTimer();
			} else if (isVideosVisible()) {
				setVideosVisible(false, true);
				disableTopBarTimer = true;
				resetTopBarTimer();
			} else if (isSearcherViewVisible()) {
				setSearcherViewVisible(false, true);
				disableTopBarTimer = true;
				resetTopBarTimer();
			}
		}
		// Taps inside the visible bar belong to its buttons and must not hide it.
		if (isTopBarVisible() == true && e.getY() < mTopBar.getHeight()) { // controllo se ha cliccato sulla topBar
			disableTopBarTimer = true;
		}
		if (!disableTopBarTimer) {
			if (isTopBarVisible()) setTopBarVisible(false); else setTopBarVisible(true);
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void dimStatusBar () {
		if (readerViewPager != null && Device.isIceCreamSandwich()) {
		}
	}
	
	/**
	 * Marks every pending task canceled instead of removing its callback. Each still fires after
	 * its delay and only removes itself. It returns early when the top bar does not exist yet.
	 */
	private void disableTopBarTimer () {
		if (mTopBarRunnableList == null || mTopBar == null) return;
		Iterator<TopBarRunnable> enumeration = mTopBarRunnableList.iterator();
		while (enumeration.hasNext()) {
			TopBarRunnable nextR = enumeration.next();
			nextR.canceled = true;
		}
	}
	
	/**
	 * The view is made VISIBLE when the fade starts, so a fade-in can be seen. It ends VISIBLE or
	 * GONE according to visible. A null view is ignored.
	 */
	private void doOverlayAnimation (int duration, final View view, final boolean visible) {
		Animation anim = createFadeAnimation(visible, duration);
		anim.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				if (view != null) view.setVisibility(View.VISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				if (view != null) {
					if (visible) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
				}
			}
		});
		
		if (view != null) {
			view.setAnimation(anim);
			anim.start();
		}
	}
	
	/**
	 * Returns the page number stored for this issue, or 0 when there is no issue id or no stored
	 * value. The delegate later converts it to a group.
	 */
	private Integer getLastPageInPreferences() {
		if (mIssueId != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			
			if (prefs.contains(ReaderActivity.lastPagePreferenceKey(mIssueId))) {

				return prefs.getInt(ReaderActivity.lastPagePreferenceKey(mIssueId), 0);
			}
		}
		return 0;
	}
	
		
	private boolean isBookmarkListVisible() {
		return mBookmarkListVisible;
	}

	/**
	 * The searcher fragment is looked up by id in the activity's fragment manager;
	 * isSearcherViewVisible assumes it exists.
	 */
	private Fragment getSearcherFragment() {
		return getMyFragmentManager().findFragmentById(R.id.searchMenu);
	}

	/**
	 * getContext must be an Activity for this cast.
	 */
	private FragmentManager getMyFragmentManager() {
		return ((Activity) getContext()).getFragmentManager();
	}

	private boolean isIndexVisible() {
		return mIndexVisible;
	}

	private boolean isSearcherViewVisible() {
		return getSearcherFragment().isVisible();
	}

	private boolean isThumbsViewerVisible() {
		return mThumbsViewerVisible;
	}

	/**
	 * Reports the bar as hidden whenever the last tap went to an object events button, whatever
	 * mTopBarVisible holds. The menu buttons then ignore the tap, and uiSingleTap shows the bar.
	 */
	private boolean isTopBarVisible() {
		if (ObjectTouchEventsManager.getInstance().getLastTapReceiverType() == TapEventReceiverType.OBJECTEVENTSBUTTON) {
			return false;
		}
		return mTopBarVisible;
	}

	private boolean isVideosVisible() {
		return mVideosVisible;
	}

	/**
	 * Alpha runs from 0 to 1 when becoming visible and from 1 to 0 when hiding.
	 */
	private Animation createFadeAnimation(boolean finalVisibility, int duration) {
		AlphaAnimation anim = new AlphaAnimation(finalVisibility ? 0 : 1, !finalVisibility ? 0 : 1);
		anim.setDuration(duration);
		return anim;
	}

	/**
	 * Each name in the two setting arrays is a simple class name inside the app package plus
	 * ".plugins", so "Foo" in package a.b becomes a.b.plugins.Foo. The first constructor returned
	 * by getConstructors is called with no arguments. Non-string entries are skipped. Objects of
	 * the wrong interface are dropped, and any exception is logged and skips only that entry.
	 */
	private void loadPlugins() {
		AppSettingsManager sMan = AppSettingsManager.getInstance(getContext());
		Object readerArray = sMan.getPreferenceForKey("reader_plugin_array");
		String packageOfPlugins = getActivity().getPackageName();
		packageOfPlugins += ".plugins";
		if (readerArray != null && readerArray instanceof Object[]) {
			readerArray = (Object[])readerArray;
			Object[] arr = (Object[]) readerArray;
			for (Object element : arr) {
				if (element instanceof String) {
					String classStr = packageOfPlugins + "." + element;
					try {
						Class klass = Class.forName(classStr);
						Constructor konstructor = klass.getConstructors()[0];
						Object obj = konstructor.newInstance();
						if (obj != null && obj instanceof ReaderPluginDelegate) {
							ReaderPluginDelegate del = (ReaderPluginDelegate)obj;							
							mReaderPlugins.add(del);
							del.setContext(getContext());
						}
					} catch (Exception e) {
						DLog.d("ReaderPlugins", "Plugin error");
					}
				}
			}
		}
		Object sfilataArray = sMan.getPreferenceForKey("sfilata_plugin_array");
		if (sfilataArray != null && sfilataArray instanceof Object[]) {
			sfilataArray = (Object[])sfilataArray;
			Object[] arr = (Object[]) sfilataArray;
			for (Object element : arr) {
				if (element instanceof String) {
					String classStr = packageOfPlugins + "." + element;
					try {
						Class klass = Class.forName(classStr);
						Constructor konstructor = klass.getConstructors()[0];
						Object obj = konstructor.newInstance();
						if (obj != null && obj instanceof SfilataPluginDelegate) {
							SfilataPluginDelegate del = (SfilataPluginDelegate)obj;							
							mSfilataPlugins.add(del);
							del.setContext(getContext());
						}
					} catch (Exception e) {
						DLog.d("SfilataPlugins", "Plugin error");
					}
				}
			}
		}
	}

	

	/**
	 * Raises the overlays above a newly added pager. The searcher container is raised last so it
	 * ends on top. The video menu may be null when videos are hidden.
	 */
	private void bring_to_front_overlay() {
		mTopBar.bringToFront();
		mHorizontalListView.bringToFront();
        mLeftNavigator.bringToFront();
        mRightNavigator.bringToFront();
        mIndexMenuLayout.bringToFront();
        mIndexListView.bringToFront();
        mBookmarkListLayout.bringToFront();
        if (mVideosListLayout != null) mVideosListLayout.bringToFront();
		mSearcherContainer.bringToFront();
		
	}
	
	
	/**
	 * Inflates overlay_reader once and picks out its children. It wires the index, bookmark and
	 * video menus, then detaches every child from the inflated root so init can add them to
	 * parentLayout. Preference fields must already be loaded, since the menu color is read here
	 * without a null check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void makeOverlayViews() {
		
		RelativeLayout overlayView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.overlay_reader, null);
		mHorizontalListView = (HorizontalListView) overlayView.findViewById(R.id.horizontalThumbs);
        mLeftNavigator = (Button)overlayView.findViewById(R.id.leftNavigator);
        mRightNavigator = (Button)overlayView.findViewById(R.id.rightNavigator);
		mIndexMenuLayout = (LinearLayout)overlayView.findViewById(R.id.indexMenu);
		// Queues 1 ms fades on the menu; the later fade-out's listener sets it GONE when it ends.
		prepareForOverlayAnimation(mIndexMenuLayout);
		if (mIndexMenuLayout != null) {
			mIndexListView = (ListView)mIndexMenuLayout.findViewById(R.id.indexListView);
			if (mIndexListView != null) {
				final IndexAdapter indexAdapter = (new IndexAdapter(getContext(), getPageManager().getIndexOrdered(), PageRenderer.getInstance()));
				mIndexListView.setAdapter(indexAdapter);
				mIndexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
						// Index entries hold page numbers, while the pager needs the group that
						// contains the page.
						Integer myPageInteger = indexAdapter.getPageNumberForPosition(position);
						Integer pageInteger = getPaginator().getGroupNumberFromPageNumber(myPageInteger);
						if (pageInteger != null) {
							goToPage(pageInteger, true, false);
							setIndexVisible(false, true);
						}
					}
				});
				// Any exception while setting the divider is ignored, and the list keeps its
				// default divider.
				try {
					mIndexListView.setDivider(indexSeparatorColorDrawablePreference);
					mIndexListView.setDividerHeight(Device.getPixelFromDpi(getContext(), 1));
				} catch (Exception e) {
					
				}
			}
			View v = mIndexMenuLayout.findViewById(R.id.indexMenuTitleTextView);
			if (v != null) {
				TextView myT = (TextView) v;
				if (hideMenuTitlesPreference) myT.setVisibility(View.GONE);
			}
			mIndexMenuLayout.setBackgroundColor(menuBackgroundColorDrawablePreference.getColor());
		}
		mBookmarkListLayout = (LinearLayout)overlayView.findViewById(R.id.bookmarkListMenu);
		prepareForOverlayAnimation(mBookmarkListLayout);
		if (mBookmarkListLayout != null) {
			mBookmarkListView = (ListView)mBookmarkListLayout.findViewById(R.id.bookmarkListView);
			if (mBookmarkListView != null) {
				// The adapter is registered as the bookmarks listener for this issue, so the list
				// follows bookmarks toggled from the top bar.
				final BookmarkAdapter bookmarkAdapter = (new BookmarkAdapter(getContext(), mIssueId));
				BookmarksManager.getInstance(getContext()).setBookmarksChangedListener(bookmarkAdapter, mIssueId);
				mBookmarkListView.setAdapter(bookmarkAdapter);
				mBookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
						Integer myPageInteger = bookmarkAdapter.getPageNumberForPosition(position);
						Integer pageInteger = getPaginator().getGroupNumberFromPageNumber(myPageInteger);
						if (pageInteger != null) {
							goToPage(pageInteger, true, false);
							setBookmarkListVisible(false, true);
						}
					}
				});
			}
			mDeleteAllBookmarksButton = (Button)mBookmarkListLayout.findViewById(R.id.deleteAllBookmarksButton);
			if (mDeleteAllBookmarksButton != null) {
				mDeleteAllBookmarksButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BookmarksManager bkrm = BookmarksManager.getInstance(getContext());
						// After every bookmark of the issue is removed, the top bar icon is reset
						// to the unbookmarked state.
						bkrm.emptySavedBookmarksForIssueID(mIssueId);
						setSetBookmarkButton(false);
					}
				});
			}	
			View v = mBookmarkListLayout.findViewById(R.id.bookmarksMenuTitleTextView);
			if (v != null) {
				TextView myT = (TextView) v;
				if (hideMenuTitlesPreference) myT.setVisibility(View.GONE);
			}
			mBookmarkListLayout.setBackgroundColor(menuBackgroundColorDrawablePreference.getColor());
		}
		// The video menu exists only when hide_video is false; every later use checks it for null.
		mVideosListLayout = !hideVideoPreference?(LinearLayout)overlayView.findViewById(R.id.videosMenu):null;
		if (mVideosListLayout != null) {
			mVideosListView = (ListView)mVideosListLayout.findViewById(R.id.videoListView);
			final List<Map<String, Object>> videosOrdered = getPageManager().getVideosOrdered();
			if (mVideosListView != null && videosOrdered != null) {
				final List<String> titlesString = new ArrayList<String>();
				// Titles keep the same order as videosOrdered, with a missing name stored as "".
				// The adapter is installed only when there is at least one video.
				for (Map<String, Object> map : videosOrdered) {
					String name = (String) map.get("name");
					if (name == null) name = "";
					titlesString.add(name);
				}
				if (titlesString.size()>0) {
					final VideoAdapter videoAdapter = (new VideoAdapter(getContext(), videosOrdered));
					mVideosListView.setAdapter(videoAdapter);
					mVideosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

@Override
public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	// An entry may carry a page_number, a target or both. A page number moves the pager to its
	// group and reports a page view to analytics. A target opens in FullscreenVideoActivity. The
	// menu closes in either case.
	if(position < videosOrdered.size()){
		Map<String, Object> video = videosOrdered.get(position);
		String targetString = (String) video.get("target");
		Integer pageNumInteger = (Integer) video.get("page_number");
		if (pageNumInteger != null) {
			int pNumInt = (int) pageNumInteger;
			goToPage(pageToResume(pNumInt), true, false);
			
			// The tracked path is the issue id, "Video" and the title, so issue "X" and title
			// "Intro" give "X/Video/Intro".
			Analytics analytics = QuariZaApplication.teldeViaApplication().getAnalytics();
			if (analytics != null) {
			    String videoTitle = titlesString.get(position);
			    if (videoTitle == null) {
			        videoTitle = "";
			    }
			    String analyticsPage = String.format("%s/Video/%s", mIssueId, videoTitle);
			    analytics.trackPageView(analyticsPage);
			}
		}
		if (targetString != null) {
			Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
			intent.putExtra("clickToSkip", false);
			intent.putExtra("resourceUri", targetString);
			Activity attachedActivity = getActivity();
			attachedActivity.startActivity(intent);
		}
		setVideosVisible(false, true);
	}
}
});
				}
				// The menu color is applied only when both the list view and the video data exist.
				mVideosListLayout.setBackgroundColor(menuBackgroundColorDrawablePreference.getColor());
			}
			View v = mVideosListLayout.findViewById(R.id.videoMenuTitleTextView);
			if (v != null) {
				TextView myT = (TextView) v;
				if (hideMenuTitlesPreference) myT.setVisibility(View.GONE);
			}
		}
		
		if (mVideosListLayout != null) prepareForOverlayAnimation(mVideosListLayout);
				
		mSearcherContainer = (ViewGroup)overlayView.findViewById(R.id.searchMenuContainer);
		mTopBar = (ViewGroup)overlayView.findViewById(R.id.topBar);
		
		// setX and setAlpha need API level 11, hence this check. Each navigator moves outward by a
		// seventh of navigators_width and is drawn at 80% opacity.
		if (Device.isHoneycomb()) { 
			mLeftNavigator.setX(mLeftNavigator.getX()-getContext().getResources().getDimension(R.dimen.navigators_width)/7); 
			mRightNavigator.setX(mRightNavigator.getX()+getContext().getResources().getDimension(R.dimen.navigators_width)/7); 
			mLeftNavigator.setAlpha(((float) 0.8)); 
			mRightNavigator.setAlpha(((float) 0.8)); 
		}
		
		mTopBar = (ViewGroup)overlayView.findViewById(R.id.topBar);
		mTitleContainer = (ViewGroup)overlayView.findViewById(R.id.title_container);
		
		// Detaches the overlays from the inflated root; a view that still has a parent cannot be
		// added to parentLayout.
		overlayView.removeAllViews();
		makeTopBar();
	}

	/**
	 * Applies the settings to the top bar and wires its buttons. Each menu button acts only while
	 * the bar counts as visible. It restarts the hide timer, closes the other menus without
	 * animation, and toggles its own menu with a fade.
	 */
	private void makeTopBar() {
		if (mTopBar != null) {
			if (topBarBackgroundDrawablePreference != -1) mTopBar.setBackgroundResource(topBarBackgroundDrawablePreference);
			ImageView logoImageView = (ImageView)mTopBar.findViewById(R.id.logoTopBar);
			// The logo setting is fetched again here, and when it is a String it replaces the
			// value setReaderPreferences stored. The logo is shown only if the asset bitmap loads.
			Object logoP = AppSettingsManager.getInstance(getContext()).getPreferenceForKey("reader_logo_bar", true);
			if (logoP instanceof String) logoStringPreference = (String) logoP;
			Bitmap logoBitmap = Media.getBitmapFromAsset(getContext(), logoStringPreference);
			if (logoBitmap != null && logoImageView != null) {
				logoImageView.setImageBitmap(logoBitmap);
				logoImageView.setVisibility(hideReaderLogoPreference?View.GONE:View.VISIBLE);
			}

			mPagineButton = (ImageButton)mTopBar.findViewById(R.id.pagesButton);
			if (mPagineButton != null) {
				mPagineButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						resetTopBarTimer();
						setThumbsViewerVisible(!isThumbsViewerVisible());
					}
				});
				mPagineButton.setVisibility(hidePreviewsPreference?View.GONE:View.VISIBLE);
			}
			mTitleTextView = (TextView)mTopBar.findViewById(R.id.titleTopBarTextView);
			if (mTitleTextView != null) {
				mTitleTextView.setText(mIssueTitle);
				mTitleTextView.setVisibility(hideReaderTitlePreference?View.GONE:View.VISIBLE);
			}
			mSetBookmarkButton = (ImageButton)mTopBar.findViewById(R.id.bookmarkButton);
			if (mSetBookmarkButton != null) {
				mSetBookmarkButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// If any page of the current group is bookmarked, each bookmarked page is
						// cleared along with the icon. Otherwise the first page of the group is
						// bookmarked. Example: a group of pages 4 and 5 with only 5 bookmarked
						// clears 5, while with neither bookmarked it bookmarks 4. The timer
						// restarts only when no menu is open, because open menus keep it stopped.
						if (readerViewPager != null && isTopBarVisible()) {
							if (!(isIndexVisible() || isBookmarkListVisible() || isVideosVisible())) resetTopBarTimer();
							boolean haveToReturn = false;
							BookmarksManager bkrm = BookmarksManager.getInstance(getContext());
							Integer myPage = getPagerAdapter().getCurrentIndex();
							for (PageElement p : getPaginator().getGroupPageOrdered(myPage)) {
								boolean newVal = (bkrm.isPageBookmarked(mIssueId, p.getPage()) == false);
								if (!newVal) {
									setSetBookmarkButton(newVal);
									bkrm.setPageBookmarked(mIssueId, p.getPage(), newVal);
									haveToReturn = true;
								}
							}
							if (!haveToReturn) {
								try {
									Integer pageToSet = getPaginator().getGroupPageOrdered(myPage).get(0).getPage();
									boolean newVal = bkrm.isPageBookmarked(mIssueId, pageToSet) == false;
									setSetBookmarkButton(newVal);
									bkrm.setPageBookmarked(mIssueId, pageToSet, newVal);
								} catch (NullPointerException e) {
									DLog.w(TAG, "paginator non initializated");
								}
							}
						}
					}
				});
				mSetBookmarkButton.setVisibility(hideBookmarksPreference?View.GONE:View.VISIBLE);
			}
			mVideoButton = (ImageButton)mTopBar.findViewById(R.id.videosButton);
			if (!hideVideoPreference && mVideoButton != null) {
				mVideoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isTopBarVisible()) {
							resetTopBarTimer();
							setIndexVisible(false, false);
							setBookmarkListVisible(false, false);
							setSearcherViewVisible(false, false);
							setVideosVisible((isVideosVisible())?false:true, true);
						}
					}
				});
				mVideoButton.setVisibility(hideVideoPreference?View.GONE:View.VISIBLE);
			}
			mIndexButton = (ImageButton)mTopBar.findViewById(R.id.indexButton);
			if (mIndexButton != null) {
				mIndexButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						if (isTopBarVisible()) {
							resetTopBarTimer();
							setBookmarkListVisible(false, false);
							setVideosVisible(false, false);
							setSearcherViewVisible(false, false);
							setIndexVisible((isIndexVisible())?false:true, true);
						}
					}
				});
				mIndexButton.setImageResource(indiceDrawablePreference);
			}
			// This line sits outside the null check, so the layout must contain an indexButton
			// view.
			mIndexButton.setVisibility(hideIndexPreference?View.GONE:View.VISIBLE);
			mBookmarkListButton = (ImageButton)mTopBar.findViewById(R.id.bookmarkListButton);
			if (mBookmarkListButton != null) {
				mBookmarkListButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (isTopBarVisible()) {
							resetTopBarTimer();
							setIndexVisible(false, false);
							setVideosVisible(false, false);
							setSearcherViewVisible(false, false);
							setBookmarkListVisible((isBookmarkListVisible())?false:true, true);
						}
					}
				});
				mBookmarkListButton.setVisibility(hideBookmarksPreference?View.GONE:View.VISIBLE);
			}
			
			mSearchButton = (ImageButton)mTopBar.findViewById(R.id.searchButton);
			if (mSearchButton != null) {
				
				// "hide_search" must be a Boolean or absent, because of this cast. When true, the
				// button is made INVISIBLE and keeps its space in the bar.
				Boolean hide_search = (Boolean) AppSettingsManager.getInstance(getContext()).getPreferenceForKey("hide_search");
				if(Boolean.TRUE.equals(hide_search))
					mSearchButton.setVisibility(View.INVISIBLE);
				else{
					mSearchButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View v) {
							if (isTopBarVisible()) {
								resetTopBarTimer();
								setIndexVisible(false, false);
								setVideosVisible(false, false);
								setBookmarkListVisible(false, false);
								DLog.d("INDICIZZAZIONE","OCCUPATO: "+Shared.getTextStore(getActivity()).isBusy());
								// While the TextStore is busy the searcher stays closed and a busy
								// dialog is shown instead.
								if(!Shared.getTextStore(getActivity()).isBusy()){
									setSearcherViewVisible((isSearcherViewVisible())?false:true, true);
									v.setSelected(isSearcherViewVisible());
									if(isSearcherViewVisible())
										DLog.d("ReaderActivityUI", "Searcher visible");
									else
										DLog.d("ReaderActivityUI", "Searcher hidden");
								}else{
									MyAlertUtils.busyDialog(getActivity() ,getActivity().getString(R.string.busy_search_title),getActivity().getString(R.string.busy_search_message), null).show();

								}
									
							}
						}
					});
				}
			
			}
			mSharingButton = (ImageButton)mTopBar.findViewById(R.id.shareButton);
			if (mSharingButton != null) {
				
				
					mSharingButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View v) {
							if (isTopBarVisible()) {
								resetTopBarTimer();
								setIndexVisible(false, false);
								setVideosVisible(false, false);
								setBookmarkListVisible(false, false);
								setSearcherViewVisible(false, false);
								
								
								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								
								// The current page view is drawn into an RGB_565 bitmap of its own
								// size. The page must be laid out, since createBitmap rejects a
								// zero width or height.
								Bitmap image = Bitmap.createBitmap(getPagerAdapter().getCurrentPage().getWidth(), getPagerAdapter().getCurrentPage().getHeight(), Bitmap.Config.RGB_565);
								Canvas canvas = new Canvas(image);
								getPagerAdapter().getCurrentPage().draw(canvas);
								

								String savedPath = saveImageToExternalStorage(image);
								// Without a saved image only the text is shared.
								if (savedPath != null) {
									Uri bmpUri = Uri.parse("file://"+savedPath);  
								
									DLog.d("PERCORSO", bmpUri.getPath());
							
									shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
								}
								// The text is the pattern filled with the app name, plus the play
								// URL when present. The type is image only when the JPEG was
								// saved.
								shareIntent.putExtra(Intent.EXTRA_TEXT,composeText(getActivity().getString(R.string.shareTextPattern)));
								shareIntent.setType(savedPath != null ? "image/*" : "text/plain");
								
								getActivity().startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.sharing)));
								 
							}
							
						}
							
					});
				
			
			}
			
		}
	}
	
	/**
	 * The host must be a ReaderActivity. With pattern "Read %s", app name "App" and URL "u" the
	 * result is "Read App u". A null or empty URL leaves a trailing space.
	 */
	private String composeText (String pattern) {
		String url = ((ReaderActivity)getActivity()).get_play_url();
		return String.format(pattern, getActivity().getString(R.string.app_name))+" "+(url!=null&&!url.isEmpty()?url:"");
	}
	
	
	/**
	 * Saves the bitmap and returns the file's absolute path, or null if any exception occurs.
	 */
	public String saveImageToExternalStorage(Bitmap image) {  
	    String fullPath = null;

	    try {

	        File file1 = new File(
	                Environment
	                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
	                "PXB_SHARING");
	        if (!file1.exists()) {
	            file1.mkdirs();
	        }

	        // A fixed file name in a fixed folder, deleted first, so each share overwrites the
	        // previous image.
	        File file = new File((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/PXB_SHARING") , "sharing.jpg");
	        if (file.exists()) {
	            file.delete();
	        }
	        file = new File((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/PXB_SHARING") , "sharing.jpg");
	        fullPath = file.getAbsolutePath();
	        file.createNewFile();

	        FileOutputStream outputStream = new FileOutputStream(file);
	        // JPEG at quality 99 out of 100.
	        image.compress(CompressFormat.JPEG, 99, outputStream);
	        outputStream.flush();
	        outputStream.close();

	    }

	    catch (Exception e) {
	        fullPath = null;
	        DLog.e("saveToExternalStorage()", e.getMessage());

	    }

	    return fullPath;
	}
	
	/**
	 * Opening stops the top bar timer and closing restarts it. This uses commit, which throws
	 * IllegalStateException if the activity state has already been saved. Nothing changes on
	 * screen when the fragment is missing.
	 */
	private void setSearcherViewVisible (boolean visible, boolean animated) {
		if (visible) {
			if (mSearchButton != null)
				mSearchButton.setImageResource(R.drawable.search);
			disableTopBarTimer();
		} else {
			if (mSearchButton != null)
				mSearchButton.setImageResource(R.drawable.search);
			resetTopBarTimer();
		}
		Fragment f = getSearcherFragment();
		if (f != null) {
			FragmentManager fm = getMyFragmentManager();
			FragmentTransaction t = fm.beginTransaction();
			if (animated) t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
			if (visible) {
				t.show(f);
			} else {
				t.hide(f);
			}
			t.commit();
		}
	}
	
	/**
	 * Turns a page number into its pager group. Any exception, including a missing Paginator,
	 * gives 0, the first group.
	 */
	private int pageToResume (int page) {
		int groupNumber = 0;
		try {
			groupNumber = getPaginator().getGroupNumberFromPageNumber(page);
		} catch (Exception e) {
			
		}
		return groupNumber;
	}
	
	/**
	 * The reverse of pageToResume: returns the first page number of the group at this position, so
	 * a group of pages 8 and 9 gives 8. It returns -1 on a NullPointerException, and callers skip
	 * saving on negative values.
	 */
	private int pageToSave (int currentPosition) {
		int pageNumber = -1;
		try {
			pageNumber = getPaginator().getGroupPageOrdered(currentPosition).get(0).getPage();
		} catch (NullPointerException e) {
			
		}
		return pageNumber;
	}
	
	/**
	 * Tells each sfilata plugin that this page view is going away.
	 */
	private void pluginsDisappear (ViewGroup v, int page) {
		if (v != null) {
			for (SfilataPluginDelegate plug : mSfilataPlugins) {
				if (v instanceof ViewGroup) {
					ViewGroup group = v;
					plug.pageNumberDidDisappear(group);
				}
			}
		}
	}
	
	/**
	 * Two 1 ms fades, in and then out, so the view ends GONE when the second one finishes.
	 */
	private void prepareForOverlayAnimation(View view) {
		doOverlayAnimation(1, view, true);
		doOverlayAnimation(1, view, false);
	}
	
	/**
	 * Example with 10 positions: position 0 shows only the right button, 9 only the left, and 5
	 * both. With a single position neither is shown.
	 */
	private void refreshNavigators(int position) {
		if (!mHideNavigatorsPreference) {
			if (getPagerAdapter().getCount() > 1) {
				if (position == 0) {
					setNavigatorsVisible(false, true);
				} else if (position == getPagerAdapter().getCount()-1) {
					setNavigatorsVisible(true, false);
				} else {
					setNavigatorsVisible(true, true);
				}
			} else {
				setNavigatorsVisible(false, false);
			}
		}
	}
	
	/**
	 * Scrolls the strip so the thumbnail of position is centered; nothing happens while the strip
	 * is hidden.
	 */
	private void refreshThumbsPosition (int position) {
		if (mHorizontalListView != null && mHorizontalListView.getVisibility() == View.VISIBLE) {
			
			
			mHorizontalListView.scrollTo(getThumbsAdapter().getHorizontalOffsetToCenterPosition(position, mHorizontalListView));

		}
	}
	
	/**
	 * Cancels every pending task and posts a new one 5000 ms ahead on the bar's queue. Taps at 0 s
	 * and 3 s leave one live task, which hides the bar at 8 s.
	 */
	private void resetTopBarTimer() {
		if (mTopBarRunnableList == null || mTopBar == null) return;
		disableTopBarTimer();
		TopBarRunnable newRun = new TopBarRunnable();
		mTopBarRunnableList.add(newRun);
		mTopBar.postDelayed(newRun, 5000);
	}

	/**
	 * An open menu stops the hide timer and a closed one restarts it. Without animation the
	 * visibility is set directly. The flag is set even when the layout is null.
	 */
	private void setBookmarkListVisible(boolean visible,
			boolean animated) {
		// Drops any fade still running before the new state is applied.
		if (mBookmarkListLayout != null) mBookmarkListLayout.clearAnimation();
		if (visible) {
			if (mBookmarkListButton != null)
				mBookmarkListButton.setImageResource(R.drawable.bkmrk_on);
			disableTopBarTimer();
		} else {
			if (mBookmarkListButton != null)
				mBookmarkListButton.setImageResource(R.drawable.bkmrk);
			resetTopBarTimer();
		}
		if (animated) {
			doOverlayAnimation(200, mBookmarkListLayout, visible);
		} else {
			if (mBookmarkListLayout != null) mBookmarkListLayout.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		
			mBookmarkListVisible = visible;

		
	}


	
	/**
	 * Same pattern as the bookmark menu, with the index button using the drawables chosen in
	 * setReaderPreferences.
	 */
	private void setIndexVisible(boolean visible, boolean animated) {
		if (mIndexMenuLayout != null) mIndexMenuLayout.clearAnimation();
		
		if (visible) {
			if (mIndexButton != null)
				mIndexButton.setImageResource(indiceOnDrawablePreference);
			disableTopBarTimer();
		} else {
			if (mIndexButton != null)
				
				mIndexButton.setImageResource(indiceDrawablePreference);
			resetTopBarTimer();
		}
		
		if (animated) {
			
			doOverlayAnimation(200, mIndexMenuLayout, visible);
		} else {
			if (mIndexMenuLayout != null) mIndexMenuLayout.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		mIndexVisible = visible;
	}
	
	/**
	 * Hidden navigators use GONE, so they take no space in the layout.
	 */
	private void setNavigatorsVisible(boolean leftVisible, boolean rightVisible) {
		if (mLeftNavigator != null) mLeftNavigator.setVisibility(leftVisible?View.VISIBLE:View.GONE);
		if (mRightNavigator != null) mRightNavigator.setVisibility(rightVisible?View.VISIBLE:View.GONE);
	}

	/**
	 * Each setting is applied only when present with the expected type; otherwise the field keeps
	 * its current value. Must run before the overlays are built.
	 */
	private void setReaderPreferences() {
		AppSettingsManager sMan = AppSettingsManager.getInstance(getContext());
		Object navigatorsPref = sMan.getPreferenceForKey("hide_reader_navigators");
		
		Object disable_scrolling = sMan.getPreferenceForKey("disable_reader_scrolling");
		// Navigators are hidden when either setting is true, but only if both are Booleans.
		// Example: false and true hides them, while a missing disable_reader_scrolling leaves the
		// field unchanged.
		if (navigatorsPref != null && navigatorsPref instanceof Boolean && disable_scrolling!= null && disable_scrolling instanceof Boolean) {
			
			if ((boolean) navigatorsPref||(boolean)disable_scrolling ) {
				mHideNavigatorsPreference = true;
			} else {
				mHideNavigatorsPreference = false;
			}
		}
		
		Object restartFirstPref = sMan.getPreferenceForKey("always_restart_from_first_page");
		if (restartFirstPref != null && restartFirstPref instanceof Boolean) {
			alwaysRestartFromFirstPagePreference = (Boolean) restartFirstPref;
		}
		
		Object logoStringPref = sMan.getPreferenceForKey("reader_logo_bar");
		if (logoStringPref != null && logoStringPref instanceof String) {
			logoStringPreference = (String) logoStringPref;
		}
		
		Object paginePref = sMan.getPreferenceForKey("hide_previews");
		if (paginePref != null && paginePref instanceof Boolean) {
			hidePreviewsPreference = (boolean) paginePref;
		}
		Object indxPref = sMan.getPreferenceForKey("hide_index");
		if (indxPref != null && indxPref instanceof Boolean) {
			hideIndexPreference = (boolean) indxPref;
		}
		Object bkmrkPref = sMan.getPreferenceForKey("hide_bookmarks");
		if (bkmrkPref != null && bkmrkPref instanceof Boolean) {
			hideBookmarksPreference = (boolean) bkmrkPref;
		}
		Object logoPref = sMan.getPreferenceForKey("hide_reader_logo");
		if (logoPref != null && logoPref instanceof Boolean) {
			hideReaderLogoPreference = (boolean) logoPref;
		}
		Object titlePref = sMan.getPreferenceForKey("hide_reader_title");
		if (titlePref != null && titlePref instanceof Boolean) {
			hideReaderTitlePreference = (boolean) titlePref;
		}
		// A non-empty name needs both drawables, so "idx" needs "idx" and "idx_on"; otherwise the
		// current pair stays. An empty name restores the defaults.
		Object indiceImageNamePref = sMan.getPreferenceForKey("button_index_image_name");
		if (indiceImageNamePref != null && indiceImageNamePref instanceof String) {
			String fileName = (String)indiceImageNamePref;
			if (fileName.length()>0) {
				Integer off = Utils.Reflection.getResource(getContext(), fileName, Utils.Reflection.ReflectionResourceType.DRAWABLE);
				Integer on = Utils.Reflection.getResource(getContext(), fileName+"_on", Utils.Reflection.ReflectionResourceType.DRAWABLE);
				if (off != null && on != null) {
					indiceDrawablePreference = off;
					indiceOnDrawablePreference = on;
				}
			} else {
				indiceDrawablePreference = R.drawable.indice;
				indiceOnDrawablePreference = R.drawable.indice_on;
			}
		}
		
		Object alwaysShowTopBarPref = sMan.getPreferenceForKey("always_show_topbar");
		if (alwaysShowTopBarPref != null && alwaysShowTopBarPref instanceof Boolean) {
			alwaysShowTopBarPreference = (Boolean) alwaysShowTopBarPref;
		}
		
		Object hideUpperBarPref = sMan.getPreferenceForKey("hide_upperbar");
		if (hideUpperBarPref != null && hideUpperBarPref instanceof Boolean) {
			hideUpperBarPreference = (Boolean) hideUpperBarPref;
		}
		
		Object hideMenuTitlesPref = sMan.getPreferenceForKey("hide_menu_titles");
		if (hideMenuTitlesPref != null && hideMenuTitlesPref instanceof Boolean) {
			hideMenuTitlesPreference = (Boolean) hideMenuTitlesPref;
		}
		
		// Both color fields are always set, falling back to the menus_background_color resource
		// and to white. makeOverlayViews reads the menu color without a null check, which relies
		// on this.
		Object menuBackgroundColorPref = sMan.getColorDrawableForKey("menu_color");
		if (menuBackgroundColorPref != null && menuBackgroundColorPref instanceof ColorDrawable) {
			menuBackgroundColorPref = (ColorDrawable) menuBackgroundColorPref;
			menuBackgroundColorDrawablePreference = (ColorDrawable) menuBackgroundColorPref;
		} else {
			menuBackgroundColorDrawablePreference = new ColorDrawable(getActivity().getResources().getColor(R.color.menus_background_color));
		}
		
		Object indexSeparatorColorPref = sMan.getColorDrawableForKey("index_separator_color");
		if (indexSeparatorColorPref != null && indexSeparatorColorPref instanceof ColorDrawable) {
			indexSeparatorColorDrawablePreference = (ColorDrawable)indexSeparatorColorPref;
		} else {
			indexSeparatorColorDrawablePreference = new ColorDrawable(Color.WHITE);
		}
		
		// The value is a drawable name resolved to an id; an unknown name leaves -1.
		Object topBarBackgroundPref = sMan.getPreferenceForKey("topbar_background");
		if (topBarBackgroundPref != null && topBarBackgroundPref instanceof String) {
			Integer backgrnd = Utils.Reflection.getResource(getContext(), (String)topBarBackgroundPref, Utils.Reflection.ReflectionResourceType.DRAWABLE);
			if (backgrnd != null) {
				topBarBackgroundDrawablePreference = backgrnd;
			}
		}
		
		Object hideVideoPref = sMan.getPreferenceForKey("hide_video");
		if (hideVideoPref != null && hideVideoPref instanceof Boolean) {
			hideVideoPreference = (boolean) hideVideoPref;
		}
	}
	
	/**
	 * Changes only the icon, never the stored bookmarks.
	 */
	private void setSetBookmarkButton(boolean bookmarked) {
		if (mSetBookmarkButton != null)
			if (bookmarked) {
				mSetBookmarkButton.setImageResource(R.drawable.bookmark_on); 
			} else {
				mSetBookmarkButton.setImageResource(R.drawable.bookmark);
			}
	}
	
	/**
	 * Restarts the hide timer when no menu is open and stops it otherwise. Showing re-adds the
	 * strip last so it draws above the pager. It slides by the strip height with fillAfter, and at
	 * the end is laid out against the bottom of the screen. Example: 1280x800 with a 120 px strip
	 * gives layout(0, 680, 1280, 800) when shown, or (0, 800, 1280, 920) when hidden, after which
	 * it is removed.
	 */
	private void setThumbsViewerVisible(final boolean visible) {
		
		if (!isIndexVisible() && !isBookmarkListVisible() && !isVideosVisible()) resetTopBarTimer(); else disableTopBarTimer();
		
		final int duration = 200;
		final  Pair<Integer, Integer> scrSize = Media.getDisplaySizes(getContext());
		
		if (mPagineButton != null) {
			if (visible) {
				mPagineButton.setImageResource(R.drawable.pagine_on);
			} else {
				mPagineButton.setImageResource(R.drawable.pagine);
			}
		}

		if (Device.isLandscape(getContext())) {		
			if (visible) {
				parentLayout.removeView(mHorizontalListView);
				parentLayout.addView(mHorizontalListView);
			}
			
			mHorizontalListView.setVisibility(View.VISIBLE);
			final int deltaHor = getActivity().getResources().getDimensionPixelSize(R.dimen.horizontal_thumbs_viewer_height);
		
			Animation thumbsViewerAnimation = new TranslateAnimation( 0, 0, visible?deltaHor:0, visible?0:deltaHor);
			
			thumbsViewerAnimation.setDuration(duration);
			thumbsViewerAnimation.setFillAfter(true);
			
			mHorizontalListView.startAnimation(thumbsViewerAnimation);
			thumbsViewerAnimation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				// When shown, scrolls the strip to the current page once it is in place.
				public void onAnimationEnd(Animation animation) {

					mHorizontalListView.layout(	0, scrSize.second+(visible?-deltaHor:0), scrSize.first, scrSize.second+(visible?0:deltaHor));
					if (!visible) parentLayout.removeView(mHorizontalListView);
					if (visible) refreshThumbsPosition(getPagerAdapter().getCurrentIndex());
				}
			});			
		}	else {
			if (visible) {
				parentLayout.removeView(mHorizontalListView);
				parentLayout.addView(mHorizontalListView);
			}
			
			mHorizontalListView.setVisibility(View.VISIBLE);
			final int deltaHor = getActivity().getResources().getDimensionPixelSize(R.dimen.horizontal_thumbs_viewer_height);
			
			Animation thumbsViewerAnimation = new TranslateAnimation( 0, 0, visible?deltaHor:0, visible?0:deltaHor);
			
			thumbsViewerAnimation.setDuration(duration);
			thumbsViewerAnimation.setFillAfter(true);
			
			mHorizontalListView.startAnimation(thumbsViewerAnimation);
			thumbsViewerAnimation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {

					mHorizontalListView.layout(	0, scrSize.second+(visible?-deltaHor:0), scrSize.first, scrSize.second+(visible?0:deltaHor));
					if (!visible) parentLayout.removeView(mHorizontalListView);
					if (visible) refreshThumbsPosition(getPagerAdapter().getCurrentIndex());
				}
			});			
		}
		
		mThumbsViewerVisible = visible;
		
	}
	
	/**
	 * Three modes. Always-show lays the bar at the top and ignores visible. hide_upperbar keeps it
	 * GONE. Otherwise it slides from minus its height and ends laid out in place, or GONE when
	 * hiding. Example with a 96 px bar: showing ends at (0, 0, w, 96), hiding at (0, -96, w, 0). A
	 * NullPointerException, such as one raised before the overlays exist, leaves everything
	 * unchanged.
	 */
	private void setTopBarVisible(final boolean visible) {
		
		try {
			
			final float a = 0;
			final int duration = 400;
			final Pair<Integer, Integer> scrSize = Media.getDisplaySizes(getActivity());
			
			// makeOverlayViews detached the bar from its inflated parent, so the first call
			// attaches it to parentLayout.
			if (mTopBar.getParent() == null) parentLayout.addView(mTopBar);
			
			mTopBar.setVisibility(View.VISIBLE);
			final int deltaHor = getActivity().getResources().getDimensionPixelSize(R.dimen.topbar_height);
			
			if (alwaysShowTopBarPreference) {
				mTopBarVisible = true;
				mTopBar.layout(0, 0, scrSize.first, deltaHor);
			} else {
				if (hideUpperBarPreference) {
					mTopBarVisible = false;
					mTopBar.setVisibility(View.GONE);
				} else {
					Animation topBarAnimation = new TranslateAnimation( 0, 0, visible?-deltaHor:0, visible?a:-deltaHor);
					topBarAnimation.setDuration(duration);
					topBarAnimation.setFillAfter(true);
					
					mTopBar.startAnimation(topBarAnimation);
					topBarAnimation.setAnimationListener(new AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							
							mTopBar.layout(	0, visible?0:-deltaHor, scrSize.first, visible?deltaHor:0 );
							if (!visible) mTopBar.setVisibility(View.GONE);
						}
					});
					mTopBarVisible = visible;
					// Showing starts the five-second hide timer.
					if (visible) resetTopBarTimer();
				}
			}
		} catch (NullPointerException e) {
			
		}
		
	}
	
/**
 * Created in init and holds the pager and thumbnail adapters, so getPagerAdapter works only after
 * init.
 */
private AdapterContainer adapterContainer;

	/**
	 * Builds a pager that keeps one page on each side offscreen and attaches the shared adapter.
	 * The delegate is called before the page listener is set and before the pager is added to
	 * parentLayout. init's delegate posts its move, so the move lands after this method returns;
	 * refresh's delegate moves at once.
	 */
	private void setupViewPager(int lastPage, final VPDelegate delegate) {
		
		if (getContext() == null) {
			throw new IllegalStateException("contesto non valido");
		}
		
		readerViewPager = new ReaderViewPager(getContext());
		readerViewPager.setOffscreenPageLimit(1);
		
		
		readerViewPager.setAdapter(getPagerAdapter());

		// lastPage is whatever the caller passes: init passes a page number, which its delegate
		// converts, and refresh passes a group.
		delegate.trigger(lastPage);
		
		readerViewPager.getAdapter().notifyDataSetChanged();
		
		readerViewPager.setDelegate(new ReaderPagerViewDelegate () {
			public void onPageChanged(int page) {
				
				dimStatusBar();
				refreshNavigators(page);
				refreshThumbsPosition(page);

				boolean toSetBookmark = false;
				
				// The bookmark icon lights up if any page of the group is bookmarked, matching the
				// toggle rule of the top bar button.
				for (PageElement p : getPaginator().getGroupPageOrdered(page)) {
					if (BookmarksManager.getInstance(getContext()).isPageBookmarked(mIssueId, p.getPage())) {
						toSetBookmark = true;
					}
				}
				setSetBookmarkButton(toSetBookmark);
				
				saveCurrPTemp();
			}
			public void onPageDidFinishDrawingPatch(PageView pageView) {
				// Callbacks from offscreen neighbours are ignored. A partial draw marks the rich
				// view ready and refreshes its objects; getRichView must return a view for the
				// current position.
				if (pageView != null && readerViewPager != null && pageView.getPage() == getPagerAdapter().getCurrentIndex()) {
					
					getPagerAdapter().getRichView(pageView.getPage()).ready = true;
					getPagerAdapter().getRichView(pageView.getPage()).refreshObjects();
			

				}
			}
			
			// A full draw marks the current rich view ready and gives it focus.
			public void onPageDidFinishDrawingEntire(PageView pageView) {
				if (pageView != null && readerViewPager != null && pageView.getPage() == getPagerAdapter().getCurrentIndex()) {
					
					getPagerAdapter().getRichView(pageView.getPage()).ready = true;
					getPagerAdapter().getRichView(pageView.getPage()).focusOn("setupViewPager.onPageDidFinishDrawingEntire");
					
				}
			}
		});
		
		
		
		// Added after any existing children, so overlays present earlier must be raised again, as
		// refresh does.
		parentLayout.addView(readerViewPager);
		
	}

	/**
	 * Same pattern as the other menus. The button and layout are null when videos are hidden, but
	 * the flag is still updated.
	 */
	private void setVideosVisible(boolean visible, boolean animated) {
		
		if (mVideosListLayout != null) mVideosListLayout.clearAnimation();
		
		if (visible) {
			if (mVideoButton != null)
				mVideoButton.setImageResource(R.drawable.video_on);
			disableTopBarTimer();
		} else {
			if (mVideoButton != null)
				mVideoButton.setImageResource(R.drawable.video);
			resetTopBarTimer();
		}
		
		if (mVideosListLayout != null && animated) {
			doOverlayAnimation(200, mVideosListLayout, visible);
		} else if (mVideosListLayout != null) {
			if (mVideosListLayout != null) mVideosListLayout.setVisibility(visible?View.VISIBLE:View.GONE);
		}
		mVideosVisible = visible;
	}

	/**
	 * Requires a pager; it resets the dragging page number and removes every page view.
	 */
	public void emptyReaderView() {
		
		readerViewPager.resetDraggingPageNumber();
		readerViewPager.removeAllViews();
		
	}
	public boolean isReaderViewPagerNull() {
		return readerViewPager == null;
	}

	public ViewGroup getReaderPager() {
		return readerViewPager;
	}
	
	/**
	 * Forwards to the current page, so the pager must exist.
	 */
	public void stopOtherVideos (VideoObject videoObject) {
        readerViewPager.getCurrentPage().stopOtherVideos(videoObject);
    }

    /**
     * Shows or hides the title container according to a boolean resource. mTitleContainer is found
     * in makeOverlayViews, so this needs init first.
     */
    public void applyTitleContainerVisibility() {
       boolean shouldShowTitle = getContext().getResources().getBoolean(R.bool.reader_overlay_shows_title);
       if (shouldShowTitle) {
    	   mTitleContainer.setVisibility(View.VISIBLE);
       } else {
    	   mTitleContainer.setVisibility(View.GONE);
       }
    }
	
}
