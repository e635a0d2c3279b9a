/*
 * Hosts the magazine reader: it opens a document from a VIEW intent, builds the page manager,
 * paginator and UI, and hands them to collaborators through the source interfaces it implements.
 * Setup waits for the first onResume after onCreate, so getPageManager and getPaginator throw
 * until then, while each executor getter rebuilds its pool on demand after a shutdown. Static
 * fields such as the open flag, screen saver lock and core count are shared with openMag, which
 * starts the activity. Handlers drive a screen saver loop and, in dev mode, a random page jumper,
 * and page views, links and searches are reported to the application's Analytics.
 */
package it.quariza.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import it.quariza.BaseQuariZaActivity;
import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.ThumbsManager;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.objects.ActionableObject;
import it.quariza.objects.BaseObject;
import it.quariza.objects.HighLightObject;
import it.quariza.objects.videoembedded.VideoObject;
import it.quariza.objects.videoembedded.VideoUrlCache;
import it.quariza.pages.ObjectElement;
import it.quariza.pages.PageManager;
import it.quariza.pdf.searcher.SearchUI;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.PageRenderer;
import it.quariza.reader.Paginator;
import it.quariza.reader.overlay.adapter.IndexAdapter;
import it.quariza.reader.view.PageView;
import it.quariza.searcher.TextStore;
import it.quariza.services.Analytics;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.UtilsApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReaderActivity extends BaseQuariZaActivity implements ExecutorsSource, PageSource, AppSettingsManager.PreferenceSourceDelegate, SearchUI.SearchController, HighLightObject.HighlightSource, ActionSource {

    public static final String READERACTIVITY_ISSUE_ID_KEY = "issueId";
    public static final String READERACTIVITY_ISSUE_TITLE_KEY = "issueTitle";
    private static final String TAG = "ReaderActivity";
    /**
     * Pool size for the object, thumbnail and image executors, fixed once in the static block
     * below.
     */
    public static int CORE_NUMBER = 1;
    /**
     * Static so it can be reset from openMag before the activity exists; openMag sets it to -1 on
     * every launch.
     */
    public static int readerShouldSkipObjectsOnAppearForPage = -1;
    public static boolean MULTIPAGE_ENABLED = false;
    /**
     * Set to true by openMag just before it starts the activity.
     */
    public static Boolean OPENED = false;
    /**
     * When true, the screen saver loop keeps rescheduling itself but does not unhide the screen
     * saver object.
     */
    private static boolean mLockScreeSaver;

    static {

        // A third of the device cores, never below one: 8 cores give 2, while 2 cores give 0,
        // which becomes 1.
        CORE_NUMBER = Utils.Device.getNumCores() / 3 >= 1 ? Utils.Device.getNumCores() / 3 : 1;
    }

    /**
     * True from onCreate until the first onResume, which uses it to create the executors and run
     * the full setup once.
     */
    private boolean fromCreate = false;
    /**
     * Bundle kept by onRestoreInstanceState and read by setup_ui, which runs later in onResume.
     */
    private Bundle mySavedInstanceState = null;

    private boolean fromRestart = false;
    private boolean firstStart = true;
    private Handler mHandler;

//   attributes

    /* THREAD */
    private ExecutorService objExecutor;
    /**
     * Single-thread pool, so page tasks run one at a time in the order they were submitted.
     */
    private ExecutorService pagExecutor;
    private ExecutorService thumbExecutor;
    private ExecutorService imgExecutor;
    private Paginator paginator;
    private PageManager pageManager;
    private String mIssueTitle;
    private String mIssueId;
    /**
     * Page the UI opens on: restored from the saved bundle, then replaced by the UI's saved page
     * when setup runs from onCreate.
     */
    private int mLastP;
    private String mFileName;
    Handler mPingPongHandler;
    /**
     * Screen saver delay in milliseconds, parsed from preferences; at 0 nothing is posted.
     */
    private static int screenSaverTimer = 0;
    private ReaderActivityUI myUI;
    private ReaderActivityDialog myDialog;
    /**
     * Last page name sent to analytics, so a repeated call for the same page is not tracked twice.
     */
    private String mLastAnalyticsPageTracked;


    @Override
    public ExecutorService getImgExec() {
        // A pool that is null, shut down or terminated is replaced, so callers keep getting a
        // usable executor after onStop or a configuration change.
        if (imgExecutor == null || imgExecutor.isShutdown() || imgExecutor.isTerminated()) {
            imgExecutor = Executors.newFixedThreadPool(CORE_NUMBER);
        }

        return imgExecutor;
    }


    /**
     * Fills the issue title, issue id and file name that setup_ui reads, so it must run before
     * setup_ui.
     */
    private synchronized void setup_pageManager() {

        pageManager = new PageManager();

        Intent receivedIntent = getIntent();

        myDialog = new ReaderActivityDialog(this);

        // Only a VIEW intent carries a document; with any other action the manager stays created
        // but no file is parsed.
        if (Intent.ACTION_VIEW.equals(receivedIntent.getAction())) {
            final Uri receivedUri = receivedIntent.getData();
            final Bundle extras = receivedIntent.getExtras();
            mIssueTitle = extras.containsKey(READERACTIVITY_ISSUE_TITLE_KEY) ? extras.getString(READERACTIVITY_ISSUE_TITLE_KEY) : "";
            if (extras.containsKey(READERACTIVITY_ISSUE_ID_KEY)) {
                mIssueId = extras.getString(READERACTIVITY_ISSUE_ID_KEY);
                if ((pageManager != null) || (pageManager.isDestroy())) {
                    pageManager.setIssueID(mIssueId);
                }
            } else {
                mIssueId = "";
            }
            /*Controllo la presenza del file. altrimenti do un avviso di errore */

            try {
                // The URI path is decoded before parsing, so escaped characters such as %20 reach
                // the file system as plain characters.
                pageManager.parseFile(Uri.decode(receivedUri.getEncodedPath()));
                mFileName = receivedUri.getLastPathSegment();

            } catch (IOException e) {
                // A null manager marks the failure; the finally block and the check below both
                // depend on it.
                pageManager = null; // errore
            } finally {

                if (null != pageManager) {
                    // Runs only when parsing succeeded, asking for the size of the first page.
                    pageManager.getPageSize(0);
                }
            }
        }

        if (pageManager == null) {
            // The error dialog is the only response here, and later calls to getPageManager will
            // throw.
            myDialog.openMagazineFailedDialog_Showing();
        }


    }

    private synchronized void setup_paginator() {

        paginator = new Paginator(this);
    }

    @Override
    public void onBackPressed() {
        try {
            Object value = AppSettingsManager.getInstance(this).getPreferenceForKey("kiosk_mode");
            if ((value != null) && (value instanceof Boolean)) {
                boolean kiosk = (Boolean) value;
                if (kiosk) {
                    super.onBackPressed();
                    return;
                }
            }
        } catch (Exception e) {
            //continue
        }

        super.onBackPressed();
    }

    /**
     * Title, id and file name are pushed into the UI before init, and a first start replaces
     * mLastP with the UI's last saved page.
     */
    private synchronized void setup_ui(boolean fromCreate) {
        myUI = new ReaderActivityUI(this);
        myUI.setIssueTitle(mIssueTitle);
        myUI.setIssueId(mIssueId);
        if (mySavedInstanceState != null) {
            myUI.restorePreference(mySavedInstanceState);
        }
        if (fromCreate) {
            mLastP = myUI.getLastSavedPage();
        }
        myUI.setFileName(mFileName);
        myUI.init(mLastP, fromCreate);
    }

    /**
     * Order matters: manager, then paginator, then orientation and screen flags, then UI, since
     * the UI reads fields the manager step sets.
     */
    private synchronized boolean setup(boolean fromCreate) {

        setup_pageManager();

        setup_paginator();

        DLog.d(TAG, "ho fatto il setup del paginator");

        forceOrientation();
        //force only if screen can't ildle.
        screen_idle();

        setup_ui(fromCreate);

        // The random page loop starts only on a first setup and only when the build's mode string
        // is "dev", compared without regard to case.
        if (fromCreate && getResources().getString(R.string.mode).equalsIgnoreCase("dev")) {
            pingPong();
        }

        // A handler left from an earlier run means the screen saver timer is already active, so it
        // is not loaded twice.
        if (mHandler == null) {
            loadScreenSaverTimer();
        }

        return true;

    }

    private void screen_idle() {
        Object screenCanIdle = getAppSettingsManager().getPreferenceForKey(AppSettingsManager.SCREEN_CAN_IDLE);
        // A missing value or one that is not a Boolean also leaves the screen free to idle.
        if (screenCanIdle != null && (screenCanIdle instanceof Boolean) && ((Boolean) screenCanIdle) == false) {
            //se la prefernece è != null, è true allora vuol dire che il dispositivo può andare in Idle.
            //altrimenti lo forzo a non andare in idle.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public String get_play_url(){
        // Returns an empty string when no "play_url" is stored in the default shared preferences.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("play_url", "");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        QuariZaApplication.readerActive(this);
        super.onCreate(savedInstanceState);

        System.gc();
        // Setup is deferred to onResume; this flag tells the first onResume to run it.
        fromCreate = true;
        mLastP = 0;
        AppSettingsManager as = AppSettingsManager.getInstance(this);
        as.registerPreferenceSourceDelegate(ReaderActivity.this);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("FileName")) {
                mFileName = savedInstanceState.getString("FileName");
            }
            // Each value falls back to an empty string or page 0 when its key is missing; for a
            // VIEW intent, setup_pageManager later overwrites the title and id.
            mIssueTitle = savedInstanceState.containsKey("issueTitle") ? savedInstanceState.getString("issueTitle") : "";
            mIssueId = savedInstanceState.containsKey("issueId") ? savedInstanceState.getString("issueId") : "";
            mLastP = savedInstanceState.containsKey("lastPage") ? savedInstanceState.getInt("lastPage") : 0;
            DLog.d(TAG, "RESTORE ************************************************");
        } else {
            DLog.d(TAG, "CREATE ************************************************");
        }

    }


    @Override
    public void onStart() {
        QuariZaApplication.readerActive(this);
        AppSettingsManager.getInstance(this).registerPreferenceSourceDelegate(this);
        super.onStart();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept rather than applied now because the UI that restores from it is built only in the
        // following onResume.
        mySavedInstanceState = savedInstanceState;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        myUI.savePreference(outState);
    }

    /**
     * Number of pages shown side by side: in portrait, or in landscape with a single supported
     * orientation, the result is 1, and otherwise a "landscape_page_count" string such as "2"
     * gives 2 when force_single_page is Boolean false.
     */
    @Override
    public int getGroupPageNumberFromPreference() {
        AppSettingsManager sMan = AppSettingsManager.getInstance(this);
        Object force_single = sMan.getPreferenceForKey("force_single_page");
        if (Utils.Device.isLandscape(getApplicationContext())) {
            Object[] supOrient = (Object[]) sMan.getPreferenceForKey("supported_orientations");
            if (supOrient.length == 1) {
                return 1;
            } else {
                if (force_single instanceof Boolean) {
                    if (((Boolean) force_single) == false) {
                        Object page_num = sMan.getPreferenceForKey("landscape_page_count");
                        if (page_num instanceof String) {
                            return Integer.valueOf((String) page_num);
                        }
                    }
                }

            }
        }

        return 1;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(TAG, "onActivityResult");

        // A positive result code is the page to go back to; RESULT_CANCELED (0) keeps the page
        if (resultCode > RESULT_CANCELED) {
            try {
                // Errors while jumping to the returned page are only logged, so the reader stays
                // on its current page.
                myUI.goToPage(resultCode, false, false);
            } catch (Exception e) {
                DLog.d(TAG, e.getMessage());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        DLog.d(TAG, "onRestart");
        fromRestart = true;
    }

    @Override
    public void onStop() {
        // An activity stopped without finishing drops cached video URLs and stores its intent so
        // the reader can be reopened later.
        if (!isFinishing()) {
            VideoUrlCache.getInstance(this).clear(); //if active and not finishing explictly
            QuariZaApplication.storeReaderIntent(getIntent()); // save the activity intent to restore after
        }
        if (mHandler != null) {
            try {
                // The handler is dropped so the next onResume sees it as null and reloads the
                // screen saver timer.
                mHandler.removeCallbacks(runnableScreenSaver);
                mHandler = null;
            } catch (Exception e) {
                //continue
            }
        }
        if (isFinishing()) {
            myUI.getPagerAdapter().stopTasks();
            myUI.getPagerAdapter().destroy(myUI.getReaderPager());
            myUI.destroyReaderView();
            QuariZaApplication.readerDestroyed();
            getAppSettingsManager().unregisterPreferenceSourceDelegate();


            // The background step does nothing; it exists so onPostExecute, which flushes the
            // paginator and destroys the manager, runs only after earlier page tasks have
            // finished.
            AsyncTask<Void, Void, Void> closeTask = new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... voids) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    paginator.flush();
                    pageManager.onDestroy();
                    pageManager = null;
                    super.onPostExecute(v);
                }
            };
            if (isFinishing()) {
                closeTask.executeOnExecutor(getPageExec(), null);
            }

            // shutdown rather than shutdownNow lets tasks already queued on the page executor,
            // including the close task, still run.
            getPageExec().shutdown();
            getObjExec().shutdownNow();
            if (thumbExecutor != null) {
                thumbExecutor.shutdownNow();
            }
            if (imgExecutor != null) {
                imgExecutor.shutdownNow();
            }
            // The fields are cleared so any later getter call builds fresh pools instead of
            // returning the closed ones.
            objExecutor = null;
            pagExecutor = null;
        }

        super.onStop();
        DLog.d(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DLog.d(TAG, "onDestroy()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuariZaApplication.readerActive(this);
        if (fromCreate) {
            // The object and page pools are created before setup so the UI built in setup can
            // submit work right away.
            objExecutor = Executors.newFixedThreadPool(CORE_NUMBER);
            pagExecutor = Executors.newFixedThreadPool(1);
            setup(fromCreate);
            fromCreate = false;
            myUI.resume(true);

        } else {
            // After a stop the handler was dropped, so the screen saver timer is loaded again on
            // return.
            if (mHandler == null) {
                loadScreenSaverTimer();

            }
            myUI.resume(false);
        }
        DLog.d(TAG, "onResume()");
        fromRestart = false;
    }

    @Override
    protected void onPause() {
        QuariZaApplication.readerNotActive();
        // The current page is saved on every pause so the next start can reopen it through
        // getLastSavedPage.
        myUI.saveLastPageInPreferences();
        myUI.pause();
        if (isFinishing()) {
            myUI.getPagerAdapter().destroy(myUI.getReaderPager());
            myUI.destroyReaderView();
            QuariZaApplication.readerDestroyed();
        }
        super.onPause();
        DLog.d(TAG, "onPause()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void cleanOridinalThumbs() {
        for (int i = 0; i < getPaginator().getRealPageNumber(); i++) {
            ThumbsManager.getInstance().deleteOriginalForPosition(i);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DLog.d("CHANGE", "*******************************************");
        // Pending page and thumbnail work is cancelled; the getters create new pools when the
        // rebuilt layout needs them.
        getPageExec().shutdownNow();
        getTHUMBExec().shutdownNow();
        if ((myUI != null) && (myUI.getPagerAdapter() != null) && myUI.getPagerAdapter().getCurrentPage() != null) {
            myUI.getPagerAdapter().getCurrentPage().stopWebObjs();
        }

        myUI.emptyReaderView();

        super.onConfigurationChanged(newConfig);
        // The paginator is rebuilt so page grouping follows the new configuration.
        setup_paginator();

        // Portrait and landscape both end by refreshing the UI and its thumbnails; any other
        // orientation value changes nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                myUI.refreshFromConfigurationChange();
            case Configuration.ORIENTATION_PORTRAIT:
                myUI.refreshFromConfigurationChange();
                myUI.refreshThumbs();
                break;
            default:
                break;
        }

        DLog.d("CHANGE", "*******************************************");

    }

    public static String lastPagePreferenceKey(String key) {
        // Prefixes the key with "page_", so "abc" gives "page_abc"; a null key stays null.
        return key != null ? "page_" + key : null;
    }

    /**
     * Returns false without starting anything when an argument is null, the reader is already
     * active, the app is not in the foreground, or the magazine is not both in the library
     * database and on the file system.
     */
    public static boolean openMag(final Magazine mag, Context ctx, boolean fromPreviewer) {
        if ((mag == null) || (ctx == null)) return false;
        if (!Utils.App.isInDebug()) {
            // The issue id is attached as crash metadata only outside debug builds.
            Map<String, String> params = new HashMap<String, String>() {{
                put("issue", mag.getIssueID());
            }};
            QuariZaApplication.setCrittercismMetadata(ctx, params);
        }
        boolean isActive = QuariZaApplication.isReaderActive();
        boolean isOnForegorund = Utils.App.isAppOnForeground(ctx);
        if (isActive || (!isOnForegorund)) return false;
        DLog.d(TAG, "controllo che il mag ci sia");
        if (Library.getInstance(ctx).isMagazineInDBAndOnFS(mag)) {
          DLog.d(TAG, "reperisco il path del mag");
          String pxb = PXBFilesystem.getInstance(ctx).getPXBPath(mag);
          Uri uri = Uri.parse(pxb);
          DLog.d(TAG, "creato uri");
          // The VIEW action, the document URI and the title and id extras are exactly what
          // setup_pageManager reads when the activity starts.
          Intent intent = new Intent(ctx, ReaderActivity.class);
          intent.setAction(Intent.ACTION_VIEW);
          intent.putExtra(ReaderActivity.READERACTIVITY_ISSUE_TITLE_KEY, mag.getTitle());
          intent.putExtra(ReaderActivity.READERACTIVITY_ISSUE_ID_KEY, mag.getIssueID());
          if (fromPreviewer) {
            intent.putExtra("method_load_timer", "loadTimer");
          }
          intent.setData(uri);
          readerShouldSkipObjectsOnAppearForPage = -1;
          OPENED = true;
          ctx.startActivity(intent);
          return true;
        } else {
          return false;
        }
    }

    public static void lockScreenSaver(boolean lock) {
        mLockScreeSaver = lock;
    }

    public void restartScreenSaverTimer() {
        // Restarts the countdown only when a positive delay is set, so user activity postpones the
        // screen saver.
        if ((runnableScreenSaver != null) && (screenSaverTimer > 0)) {
            try {
                mHandler.removeCallbacks(runnableScreenSaver);
                mHandler.postDelayed(runnableScreenSaver, screenSaverTimer);

            } //TODO -- This is not a proper way to solve Handler issue
            catch (NullPointerException re) {
                // A null handler, cleared in onStop, makes the call above throw, so a new handler
                // is built and the delay posted on it.
                mHandler = new Handler();
                mHandler.postDelayed(runnableScreenSaver, screenSaverTimer);

            }
        }
    }
    private Runnable runnablePingPong = new Runnable() {
        @Override
        public void run() {
            // jumps to a random page every second (dev mode)
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Random rand = new Random();
                    // Picks a page index from 0 up to, but not including, the real page count.
                    myUI.goToPage(rand.nextInt(getPaginator().getRealPageNumber()), false, false);
                }
            });
            // Reschedules itself every 1000 ms, so the jumps continue for as long as the activity
            // lives.
            mPingPongHandler.postDelayed(this, 1000);
        }
    };
    private Runnable runnableScreenSaver = new Runnable() {
        @Override
        public void run() {
            if (mLockScreeSaver == false) {
                // These early returns skip the reschedule at the end, so the loop stops until the
                // timer is restarted or loaded again.
                if (myUI.isReaderViewPagerNull() || (myUI.getPagerAdapter() == null) || myUI.getPagerAdapter().getCurrentPage() == null)
                    return;
                BaseObject scr = myUI.getPagerAdapter().getCurrentPage().getObjectScreenSaver();
                if (scr == null) return;
//            let's check if obj was already shown.
                if (scr.isShown() == false) {
                    // Only a hidden screen saver object is unhidden; one already on screen is left
                    // as it is.
                    scr.setHidden(false);
                }

            }

            // When the lock is set, this line still runs, so the loop keeps checking at the same
            // interval.
            mHandler.postDelayed(this, screenSaverTimer);
        }
    };

    private void loadScreenSaverTimer() {
        try {
            Object screensaver = AppSettingsManager.getInstance(this).getPreferenceForKey("screensaver");
            // Runs only when "screensaver" is true; a wrong type or an unparsable
            // "screensaver_time" lands in the catch and leaves the timer unset.
            if (screensaver != null && (Boolean) screensaver) {
                String myTime = (String) AppSettingsManager.getInstance(this).getPreferenceForKey("screensaver_time");
                screenSaverTimer = Integer.valueOf(myTime);
                mHandler = new Handler();
                // With a delay of 0 the handler exists but nothing is posted, and setup will not
                // load the timer again while the handler is set.
                if (screenSaverTimer > 0) {
                    mHandler.postDelayed(runnableScreenSaver, screenSaverTimer);
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, "Eccezione 1");
        }


    }

    /**
     * Starts the random page loop one second after setup.
     */
    private void pingPong() {
        try {

            mPingPongHandler = new Handler();
            mPingPongHandler.postDelayed(runnablePingPong, 1000);
        } catch (Exception e) {
            DLog.e(TAG, "Eccezione ping pong");
        }
    }

// getter

    @Override
    public ExecutorService getObjExec() {
        if (objExecutor == null || objExecutor.isShutdown() || objExecutor.isTerminated()) {
            objExecutor = Executors.newFixedThreadPool(CORE_NUMBER);
        }
        return objExecutor;
    }

    @Override
    public ExecutorService getPageExec() {
        if (pagExecutor == null || pagExecutor.isShutdown() || pagExecutor.isTerminated()) {
            pagExecutor = Executors.newFixedThreadPool(1);
        }
        return pagExecutor;
    }

    @Override
    public ExecutorService getTHUMBExec() {
        if (thumbExecutor == null || thumbExecutor.isShutdown() || thumbExecutor.isTerminated()) {
            thumbExecutor = Executors.newFixedThreadPool(CORE_NUMBER);
        }
        return thumbExecutor;
    }

    @Override
    public PageManager getPageManager() {
        // The manager is null until setup has run, and again after a failed parse or once the
        // close task has run.
        if (pageManager == null) {
            throw new IllegalStateException("eseguire prima l'onStart dell'activity");
        }
        return pageManager;

    }

    public void showDialogTrial() {
        if (myDialog != null) {
            myDialog.trialDialog_Showing();
        }
    }

    public boolean isDialogShowing() {

        // Depends on myDialog, which is created only in setup_pageManager, so this needs setup to
        // have run.
        return myDialog.isTrialDialogShowing();
    }

    @Override
    public Paginator getPaginator() {
        // Null until setup has run in the first onResume.
        if (paginator == null) {
            throw new IllegalStateException("eseguire prima l'onStart dell'activity");
        }
        return paginator;
    }

    @Override
    public Map<String, Object> issuePrefs() {
        return getPageManager().getIssuePrefs();
    }

    @Override
    public synchronized void killAllExecutor() {

    }

    /**
     * Removes the app's bundle id and a following dot from the issue id: with bundle id "a.b",
     * issue "a.b.x1" gives "x1"; a null issue id or bundle id gives an empty string.
     */
    private String getIdentifierFromIssueId(String issueId) {
        if (issueId != null) {
            String bundleID = UtilsApplication.getBundleId(this);
            if (bundleID != null) {
                bundleID = bundleID + ".";
                String s = issueId.replace(bundleID, "");
                if (s != null) {
                    return s;
                }
            }
        }
        return "";
    }

    @Override
    public boolean singleTapAction(MotionEvent e) {
        return myUI.uiSingleTap(e);
    }

    @Override
    public void sendAnalytics(int currentPageIndex) {
        QuariZaApplication application = QuariZaApplication.teldeViaApplication();
        Analytics analytics = application.getAnalytics();
        String pageName = "";
        if ((analytics != null) && (getPageManager() != null)) {
            String pageTitle = getPageManager().getTitleForPage(currentPageIndex);
            if (pageTitle != null) {
                Integer intg = null;
                int i = 0;
                // A title that is not numeric leaves i at 0 through the caught exception.
                try {
                    intg = Integer.valueOf(pageTitle);
                    if (intg != null) { //if int -> title is already a integer
                        i = intg.intValue();
                    } else {
                        i = 0;
                    }
                } catch (NumberFormatException nf) {
                }

                // A numeric non-zero title is replaced by the one-based position, so title "12" at
                // index 13 gives "14", while "Cover" or "0" is kept as given.
                String titleAnalytics = (i == 0) ? pageTitle : String.format("%d", currentPageIndex + 1);
                pageName = String.format("%s/%s", getIdentifierFromIssueId(mIssueId), titleAnalytics);
                // A page view is sent only when the name differs from the last one sent, so
                // staying on a page tracks it once.
                if ((mLastAnalyticsPageTracked == null) ||
                        (!mLastAnalyticsPageTracked.equals(pageName))) {
                    analytics.trackPageView(pageName);
                    DLog.d("AAAA", pageName);
                    mLastAnalyticsPageTracked = pageName;
                }
            }
        }
    }

    @Override
    public String getIssueId() {
        // Null until setup_ui has built the UI.
        return myUI != null ? myUI.getIssueId() : null;
    }

    @Override
    public List<PageManager.PageIndexEntry> getIndexedPages() {
        return getPageManager().getFullIndexOrdered();
    }

    @Override
    public BaseAdapter createAdapter(List<PageManager.PageIndexEntry> entries) {
        return new IndexAdapter(this, entries, PageRenderer.getInstance());
    }

    @Override
    public void showResultOnPage(PageManager.PageIndexEntry indexEntry, String query, List<TextStore.BookResult> result) {
        if (myUI != null) {
            myUI.showResultOnPage(indexEntry, query, result);
        }
    }

    @Override
    public void clearResults() {
        if (myUI != null) {
            myUI.clearResults();
        }
    }

    @Override
    public List<ObjectElement> getHighlight(int pageNumber, PointF targetPageSize) {
        if (myUI != null) {
            return myUI.getHighlight(pageNumber, targetPageSize);
        }
        return null;
    }

    @Override
    public void didFireEvent(ActionableObject.ActionCategory category, String targetId) {
        // Only web and mail links are tracked; every other action category is ignored.
        switch (category) {
            case HTTP_CONTENT:
            case MAILTO:
                sendUrlTrackAnalytics(targetId, getIssueId());
                break;
            default:
                break;
        }
    }

    @Override
    public void didFireEvent(String category, String param) {
        // Only the "search" category is tracked, compared without regard to case.
        if (category.equalsIgnoreCase("search")) {
            sendSearchTrackAnalytics(param, getIssueId());
        }
    }

    private void sendUrlTrackAnalytics(String targetId, String issueId) {
//        (category, event action, event label, event value).
        QuariZaApplication application = QuariZaApplication.teldeViaApplication();
        Analytics analytics = application.getAnalytics();
        if (analytics != null) {
            // The label is the target followed by the issue id in quotes, sent with the value -1.
            analytics.trackEvent("android", "link", targetId + " " + "\"" + issueId + "\"", -1L);
        }
    }

    private void sendSearchTrackAnalytics(String param, String issueId) {
        QuariZaApplication application = QuariZaApplication.teldeViaApplication();
        Analytics analytics = application.getAnalytics();
        if (analytics != null) {
            // Quotes inside the query are escaped so the label stays two quoted parts: say "hi"
            // becomes "say \"hi\"" followed by the quoted issue id.
            String paramEscaped = param.replace("\"", "\\\"");
            analytics.trackEvent("android", "search", "\"" + paramEscaped + "\"" + " " + "\"" + issueId + "\"", -1L);
        }
    }

    public void stopOtherVideos(VideoObject videoObject) {
        myUI.stopOtherVideos(videoObject);
    }

    public PageView getCurrentPage() {
        // Goes through the UI's pager adapter, so it needs the UI from setup.
        return myUI.getPagerAdapter().getCurrentPage();
    }

}
