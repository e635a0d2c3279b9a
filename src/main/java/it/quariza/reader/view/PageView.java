/*
 * Shows one group of pages laid side by side as an Android view, with three layers: a
 * low-resolution bitmap of the whole group, high-quality patches drawn when zoomed or for tall
 * views, and interactive objects built from each page's object descriptions. Subclasses do the
 * pixel work in drawEntirePage and drawPage, and AsyncTasks run both on executors taken from the
 * host Context. setPage sizes the view and prepares the whole-page task, and loadLowLevel starts
 * it. addHq draws patches. addObjects builds objects in the background through loopObjects, then
 * attaches them on the UI thread, and processMyObject uses objectsStatus to decide when to rebuild
 * them. The host Context must implement PageSource and ExecutorsSource, or those lookups throw
 * UnsupportedOperationException.
 */
package it.quariza.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.quariza.R;
import it.quariza.ThumbsManager;
import it.quariza.objects.ActionableObject;
import it.quariza.objects.AudioObject;
import it.quariza.objects.BaseObject;
import it.quariza.objects.ButtonObject;
import it.quariza.objects.FullscreenVideoObject;
import it.quariza.objects.HighLightObject;
import it.quariza.objects.MediaObject;
import it.quariza.objects.ObjectEvents;
import it.quariza.objects.SlideShowObject;
import it.quariza.objects.WebObject;
import it.quariza.objects.fadeimageview.FadeImageView;
import it.quariza.objects.fullscreenslideshow.FullscreenSlideShowObject;
import it.quariza.objects.videoembedded.VideoObject;
import it.quariza.pages.ObjectElement;
import it.quariza.pages.PageElement;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.FocusManager;
import it.quariza.reader.PageRenderer;
import it.quariza.reader.activity.ExecutorsSource;
import it.quariza.reader.activity.PageSource;
import it.quariza.utils.DLog;
import it.quariza.utils.PixelRect;
import it.quariza.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PageView extends ViewGroup implements HighLightObject.HighlightSource {

    /**
     * Object lifecycle stored in objectsStatus together with a page number: NONE before any load,
     * ADDED once a load has attached its objects, REMOVED after removeObjects.
     */
    public enum PageViewObjectsStatus {
        NONE, ADDED, REMOVED
    }
    private static final int PROGRESS_DIALOG_DELAY = 200;
    /**
     * Opaque white shown until the whole-page task finishes; that task's onPostExecute sets the
     * background to 0 (transparent) whether or not a bitmap came back.
     */
    private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
    private static String TAG = "PageView";
    private AppSettingsManager mAppSettings;

    protected Context mContext;
    protected int mPageNumber;
    protected Point mSize;   // Size of page at minimum zoom

    public Point getSize() {
        return mSize;
    }

    /**
     * Ratio from page-manager page units to screen pixels. resetSize and getSizeFromSinglePage
     * overwrite it for each page they size, so it keeps the value for the last page processed.
     */
    protected float mSourceScale;

    private ImageView mEntire; // Image rendered at minimum zoom
    /**
     * Passed as the target bitmap to drawEntirePage; setPage resets it to null before every new
     * whole-page task, so the subclass always receives null here.
     */
    private Bitmap mEntireBm;

    ProgressBar bar_view;

    /**
     * Built by setPage but started only by loadLowLevel; cancelled and replaced on each setPage.
     */
    protected AsyncTask<Void, Void, Bitmap> mDrawEntire;

    /**
     * High-quality patch views: index 0 holds the single patch, and in strip mode index i holds
     * strip i. mPatchBm holds the matching target bitmaps at the same indexes.
     */
    private List<ImageView> mPatch;
    private List<Bitmap> mPatchBm;
    /**
     * Task for the single patch; cancelled by stopDrawingPatch, stopPatch and cleanHQ.
     */
    protected AsyncTask<PatchInfo, Void, PatchInfo> mDrawPatch;
    /**
     * Strip tasks for tall views, where list index equals strip index; null until addHq first
     * splits a view, and set back to null by stopFullHq.
     */
    protected List<AsyncTask<PatchInfo, Void, PatchInfo>> mDrawPART;
    /**
     * Area and view size of the last single patch shown, in view coordinates. onLayout compares
     * them with the current size to detect a zoom, and addHq compares them to skip redundant
     * redraws; null means no valid patch.
     */
    private Rect mPatchArea;
    private Point mPatchViewSize;

    /**
     * True from API level 11 (Honeycomb) onward.
     */
    private boolean mUsingHardwareAcceleration;

    private boolean mIsBlank;
    /**
     * Size of the containing area; used to fit pages in resetSize and to bound patch areas in
     * addHq.
     */
    protected Point mParentSize;

    /**
     * Copy of mSize taken at the end of each resetSize.
     */
    public Point initialSize = new Point();

    /**
     * Maps object id to built object. Null between removeObjects and the next addObjects;
     * loopObjects passes this same map to the button, movie, slideshow and audio objects it
     * builds.
     */
    private Map<String, BaseObject> mObjectsDictionary;
    /**
     * Stops every VideoObject in orderedObjects that is not equal to the given one, then triggers
     * the given video's action. orderedObjects must already exist, so objects must have been
     * loaded at least once.
     */
    public void stopOtherVideos(VideoObject videoObject) {
        for (BaseObject obj : orderedObjects) {
            if (obj instanceof VideoObject)
                if (!obj.equals(videoObject))
                    ((VideoObject)obj).stop();
        }
        videoObject.triggerAction();
    }

    /**
     * Callbacks run on the UI thread from task completions: whole-page done reports status LOW,
     * single patch done reports HI, and finished strips report only pageViewDidFinishDrawingPatch.
     */
    public interface PageViewDelegate {
        public void pageViewDidFinishDrawingEntireBitmap(PageView pageView);
        public void pageViewDidFinishDrawingPatch(PageView pageView);
        public void changeRichStatus(FocusManager.Status status, int page);
    }

    protected PageViewDelegate mDelegate;

    /**
     * Runs on a background thread. The calling task is passed so the implementation can check
     * cancellation. Returning null, or throwing, leaves the view with no whole-page bitmap and
     * sends no delegate calls.
     */
    protected abstract Bitmap drawEntirePage(Bitmap bm, int sizeX, int sizeY, AsyncTask<?, ?, ?> async);

    /**
     * Runs on a background thread: renders the rectangle (patchX, patchY, patchWidth, patchHeight)
     * of the page as drawn at sizeX by sizeY into bm, and returns the bitmap to use.
     */
    protected abstract Bitmap drawPage(Bitmap bm, int sizeX, int sizeY,
                                       int patchX, int patchY, int patchWidth, int patchHeight);

    /**
     * Background object build; its single Double argument is the object scale from getObjectScale.
     */
    private AsyncTask<Double, Void, List<BaseObject>> mObjsTask;

    public Pair<PageViewObjectsStatus, Integer> getObjectsStatus() {
        return objectsStatus;
    }

    /**
     * Starts at page -1, so it can never match a real page.
     */
    private Pair<PageViewObjectsStatus, Integer> objectsStatus = Pair.create(PageViewObjectsStatus.NONE, -1);


    /**
     * Forwards to the Context when it is a HighlightSource, and otherwise returns an empty list. A
     * NullPointerException yields null, which addObjects treats as no highlights.
     */
    @Override
    public List<ObjectElement> getHighlight(int pageIndex, PointF size) {
        List<ObjectElement> highlights = null;
        try {
            highlights = new ArrayList<ObjectElement>();
            if (this.getContext() instanceof HighLightObject.HighlightSource) {
                HighLightObject.HighlightSource highSrc = (HighLightObject.HighlightSource) this.getContext();
                highlights.addAll(highSrc.getHighlight(pageIndex, size));
            }
        } catch (NullPointerException e) {
            highlights = null;
        }

        return highlights;
    }

    /**
     * Source of all executors used here: page rendering, thumbnails and object building.
     */
    public ExecutorsSource getExecutorsSourceDelegate() {
        if (!(mContext instanceof ExecutorsSource))
            throw new UnsupportedOperationException();

        return (ExecutorsSource)mContext;
    }

    /**
     * Gives access to the paginator (page groups and sizes) and the page manager (page sizes and
     * base path).
     */
    public PageSource getPageSourceDelegate() {
        if (!(mContext instanceof PageSource))
            throw new UnsupportedOperationException();

        return (PageSource)mContext;
    }

    /**
     * Bitmap shown by the first patch view. The cast assumes a BitmapDrawable; a null drawable
     * raises a NullPointerException, which is logged and gives a null result.
     */
    public Bitmap getHqFirst() {
        Bitmap bitmap = null;
        try {
            BitmapDrawable bm = (BitmapDrawable)mPatch.get(0).getDrawable();
            bitmap =  bm.getBitmap();
        } catch (NullPointerException e) {
            DLog.e("ECCEZZIONE","eccezzione!!!!!");
        }
        return bitmap;
    }

    public PageViewDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(PageViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Creates no child views; mEntire appears only when setPage is first called.
     */
    public PageView(Context context, Point parentSize) {
        super(context);

        mAppSettings = AppSettingsManager.getInstance(context);

        mContext = context;
        mParentSize = parentSize;
        setBackgroundColor(BACKGROUND_COLOR);

        mUsingHardwareAcceleration = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        mPatch = new ArrayList<ImageView>();
        mPatchBm = new ArrayList<Bitmap>();

    }

    /**
     * Multiplies position and size alike, for example frame (100, 50, 200, 80) at scale 0.5 gives
     * (50, 25, 100, 40).
     */
    private PixelRect getScaledFrame(PixelRect originalFrame, double scale) {
        return PixelRect.create(originalFrame.getX() * scale, originalFrame.getY() * scale,
                originalFrame.getWidth() * scale, originalFrame.getHeight() * scale);
    }

    /**
     * Scale from page units to view pixels. It uses the laid-out size, or mSize while the width is
     * still 0, divided by the paginator size of mPageNumber on each axis, and takes the smaller.
     * Example: view 1200x800 over page 600x500 gives 2.0 and 1.6, so 1.6.
     */
    private double getObjectScale() {
        PointF fromPoint = new PointF(this.getWidth(), this.getHeight());
        if (fromPoint.x == 0) {
            fromPoint.x = mSize.x * 1.0f;
            fromPoint.y = mSize.y * 1.0f;
        }

        PointF toPoint = getPageSourceDelegate().getPaginator().getPageSize(mPageNumber);
        double scalex = (double) fromPoint.x / toPoint.x;
        double scaley = (double) fromPoint.y / toPoint.y;
        return Math.min(scalex,scaley);
    }

    /**
     * Called from every onLayout, so objects follow zoom. Each object is placed at its original
     * frame times the current scale.
     */
    public synchronized void rescaleObjects() {
        int sdk_version = android.os.Build.VERSION.SDK_INT;
        if (orderedObjects != null) {
            for (BaseObject obj : orderedObjects) {
                if (obj != null) {
                    double scale = getObjectScale();
                    PixelRect scaledFrame = getScaledFrame(obj.getOriginalFrame(), scale);
                    obj.setScale(scale);
                    obj.layout(scaledFrame.getIntLeft(), scaledFrame.getIntTop(), scaledFrame.getIntRight(), scaledFrame.getIntBottom());
                }
            }
        }
    }
    /**
     * Set by loopObjects when it builds an embedded (non-fullscreen) movie; cleared by
     * removeObjects.
     */
    public boolean hasVideoObjects() {
        return hasVideoObjects;
    }

    /**
     * Highlight objects built by loopObjects, kept so remove_hilight can take exactly these out of
     * the view, the ordered list and the dictionary.
     */
    private List<BaseObject> highLightPageList = new ArrayList<BaseObject>();
    /**
     * These two flags stop objectsAppears and objectsDisappear from sending the same event twice
     * in a row; a new load resets both to false.
     */
    private boolean objectsAlreadyAppeared = false;
    private boolean objectsAlreadyDisappeared = false;
    private boolean hasVideoObjects = false;
    /**
     * True once a load has attached its objects. addObjects starts a new build task only while it
     * is false, and stopLoadingObject and removeObjects reset it.
     */
    private boolean mCanActionOnObject = false;

    /**
     * Removes highlight children found by type, then every tracked highlight object by reference.
     * A NullPointerException, for example when orderedObjects or the dictionary is null, skips the
     * rest of that object's removal.
     */
    public void remove_hilight() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof HighLightObject)
                removeViewAt(i);
        }

        for (BaseObject obj : highLightPageList) {

            try {
                removeView(obj);
                orderedObjects.remove(obj);
                mObjectsDictionary.remove(obj.getObjectElement().getObjectId());
            } catch (NullPointerException e) {

            }
        }
        highLightPageList.clear();
        requestLayout();

    }


    /**
     * Case-sensitive: only "1" and "true" count, so "TRUE" or "yes" give false.
     */
    private boolean propValueIsTrue(String val) {
        return (val.equals("1") || val.equals("true"));
    }

    /**
     * Runs on the object task's thread. Each element that has an id, a "type" other than "pdf",
     * and an area becomes one BaseObject subclass. The element's props are read with defaults, the
     * type-specific object is built, common settings are applied, and the object is stored by id.
     * The result is orderedObjects, the dictionary values sorted by zOrder. It returns null as
     * soon as the task reports cancellation at any of its checks.
     */
    public synchronized List<BaseObject> loopObjects(List<ObjectElement> objects, double scale, String lastPath, AsyncTask<?, ?, ?> task) {

        for (ObjectElement obj : objects) {
            if (task.isCancelled()) {
                DLog.e("TASK","CANCELLEEEEEEEEEED!!!!!!!");

                return null;
            }
            String type;
            if (obj.getObjectId() == null) continue;
            PixelRect areaValue = null;
            // Unknown types also end up skipped, through the final else-continue below.
            if ((type = obj.getPropNamed("type")) != null && !type.equals("pdf") &&
                    (areaValue = obj.getArea()) != null) {
                PixelRect originalFrame = areaValue;
                PixelRect scaledFrame = getScaledFrame(originalFrame, scale);

                BaseObject baseObject = null;

                // Image names are made relative to lastPath, for example "a.png" becomes lastPath
                // + "/a.png"; a missing list gives an empty one.
                List<?> defI = obj.getListNamed("image");

                List<String> defaultImagesList = new ArrayList<String>();
                if (defI != null)
                    for (String tmp : (List<String>) defI)
                        defaultImagesList.add(lastPath+"/"+tmp);

                // A missing or non-integer zOrder stays 0.
                int zOrder = 0;
                String zOrderValue;
                if ((zOrderValue = obj.getPropNamed("zOrder")) != null) {
                    try {
                        zOrder = Integer.valueOf(zOrderValue);
                    } catch (NumberFormatException e) {

                    }
                }

                boolean hidden = false;
                String hiddenValue;
                if ((hiddenValue = obj.getPropNamed("hidden")) != null) {
                    hidden = propValueIsTrue(hiddenValue);
                }

                boolean useFadingForChanges = false;
                String useFadingForChangesValue;
                if ((useFadingForChangesValue = obj.getPropNamed("useFadingForChanges")) != null) {
                    useFadingForChanges = propValueIsTrue(useFadingForChangesValue);
                }

                // Defaults to true, and unlike propValueIsTrue only an empty string, "0" or
                // "false" turn it off, so "yes" counts as true.
                boolean stopRewind = true;
                String stopRewindValue;
                if ((stopRewindValue = obj.getPropNamed("stopRewind")) != null) {
                    stopRewind = (stopRewindValue.length() == 0 || stopRewindValue.equals("0") || stopRewindValue.equals("false")) ? false : true;
                }

                // An unknown or empty contentmode keeps the original mode.
                FadeImageView.FadeImageViewContentMode contentMode = FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeOriginal;
                String contentModeValue;
                if ((contentModeValue = obj.getPropNamed("contentmode")) != null) {
                    if (contentModeValue.length() > 0) {
                        if (contentModeValue.equals("KeepAspectRatio"))
                            contentMode = FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio;
                        else if (contentModeValue.equals("IgnoreAspectRatio"))
                            contentMode = FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeIgnore_Aspect_Ratio;
                        else if (contentModeValue.equals("KeepAspectRatioByExpanding"))
                            contentMode = FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio_By_Expanding;
                    }
                }

                // Defaults when props are absent or unparsable: 1.0 image time, 0 loops, normal
                // loop type, 300 ms frame fade.
                float defaultImTime = 1.0f;
                String defaultImageTimeValue;
                int defaultImLoops = 0;
                String defaultImageLoopsValue;
                FadeImageView.FadeImageViewLoopType defaultImageLoopType = FadeImageView.FadeImageViewLoopType.NORMAL;
                String defaultImageLoopTypeValue;
                long frameFadeTime = 300l;
                String fadeTimeValue;

                if ((defaultImageTimeValue = obj.getPropNamed("imageTime")) != null) {
                    try {
                        defaultImTime = Float.valueOf(defaultImageTimeValue);
                    } catch (NumberFormatException e) {

                    }
                }
                if ((defaultImageLoopsValue = obj.getPropNamed("loops")) != null) {
                    try {
                        defaultImLoops = Integer.valueOf(defaultImageLoopsValue);
                    } catch (NumberFormatException e) {

                    }
                }
                // Only the exact value "ping-pong" changes the loop type.
                if ((defaultImageLoopTypeValue = obj.getPropNamed("imagesLoopType")) != null)
                    if (defaultImageLoopTypeValue.equals("ping-pong"))
                        defaultImageLoopType = FadeImageView.FadeImageViewLoopType.PINGPONG;

                // Given in seconds and stored in milliseconds, truncated: "0.5" gives 500 and
                // "0.0015" gives 1.
                if ((fadeTimeValue = obj.getPropNamed("frameFadeTime")) != null && fadeTimeValue.length() > 0) {
                    try {
                        float fadeTimeMs = Float.valueOf(fadeTimeValue) * 1000;
                        frameFadeTime = (long)fadeTimeMs;
                    } catch (NumberFormatException e) {

                    }
                }

                List<String> selectedPath = new ArrayList<String>();
                List<?> selectedImageValue;
                if ((selectedImageValue = obj.getListNamed("selectedImage")) != null)
                    for (String tmp : (List<String>) selectedImageValue)
                        selectedPath.add(lastPath+"/"+tmp);

                float selectedImTime = 1.0f;
                String selectedImageTimeValue;
                int selectedImLoops = 0;
                String selectedImageLoopsValue;
                String selectedImageLoopType;
                String behaviour = "normal";
                String behaviourValue;

                if ((selectedImageTimeValue = obj.getPropNamed("selectedImageTime")) != null) {
                    try {
                        selectedImTime = Float.valueOf(selectedImageTimeValue);
                    } catch (NumberFormatException e) {

                    }
                }
                if ((selectedImageLoopsValue = obj.getPropNamed("selectedImageLoop")) != null) {
                    try {
                        selectedImLoops = Integer.valueOf(selectedImageLoopsValue);
                    } catch (NumberFormatException e) {

                    }
                }
                // Passed on as read, which can be null.
                selectedImageLoopType = obj.getPropNamed("selectedImageLoopType");

                // Only "normal" or "toggle" are accepted; any other value keeps "normal".
                if ((behaviourValue = obj.getPropNamed("behaviour")) != null)
                    if (behaviourValue.equals("normal") || behaviourValue.equals("toggle"))
                        behaviour = behaviourValue;

                boolean playing = false;
                String playingValue;
                if ((playingValue = obj.getPropNamed("playing")) != null) {
                    playing = propValueIsTrue(playingValue);
                }

                boolean fullscreen = false;
                String fullscreenValue;
                if ((fullscreenValue = obj.getPropNamed("fullScreen")) != null) {
                    fullscreen = propValueIsTrue(fullscreenValue);
                }


                if (task.isCancelled()) {
                    DLog.e("TASK","CANCELLEEEEEEEEEED!!!!!!!");

                    return null;
                }

                // An html element without src is skipped. Its src is used as given, unlike movie
                // and audio sources.
                if (type.equals("html")) {
                    String src = obj.getPropNamed("src");
                    if (src == null) continue;
                    if (!fullscreen) {
                        WebObject webObj = new WebObject(defaultImagesList, getContext(), true, hidden, src, lastPath);
                        DLog.d("WEBOBJ","object!");
                        baseObject = webObj;
                    }
                } else if (type.equals("button")) {
                    ButtonObject btnObj = new ButtonObject(mObjectsDictionary, defaultImagesList, selectedPath, behaviour, getContext(), playing, hidden);
                    btnObj.setSelectedImagesLoops(selectedImLoops);
                    btnObj.setSelectedImagesTime(selectedImTime);
                    btnObj.setSelectedImagesLoopType(selectedImageLoopType);

                    baseObject = btnObj;
                } else if (type.equals("movie")) {

                    // A movie without src is skipped. A src that is not an http URL gets lastPath
                    // prepended.
                    boolean clickToSkip = false;
                    String clickToSkipValue;
                    if ((clickToSkipValue = obj.getPropNamed("clickToSkip")) != null) {
                        clickToSkip = propValueIsTrue(clickToSkipValue);
                    }

                    boolean hideControls = false;
                    String hideControlsValue;
                    if ((hideControlsValue = obj.getPropNamed("hideMovieControls")) != null) {
                        hideControls = propValueIsTrue(hideControlsValue);
                    }

                    String src = obj.getPropNamed("src");
                    if (src == null) {
                        DLog.d("addObjects","VideoObject src null, NOT ADDED!");
                        continue;
                    }

                    if (!Utils.Strings.isStringAnHttpURL(src))
                        src = lastPath+"/"+src;

                    if (fullscreen) {
                        FullscreenVideoObject fVid = new FullscreenVideoObject(defaultImagesList,src,lastPath,mObjectsDictionary,hideControls,getContext(),playing,hidden);
                        fVid.setClickToSkip(clickToSkip);
                        baseObject = fVid;
                    } else {
                        VideoObject oVid = new VideoObject(defaultImagesList, src, lastPath,mObjectsDictionary, hideControls, getContext(), playing, hidden, obj.getObjectId());
                        oVid.setClickToSkip(clickToSkip);
                        // Loop count applies only when the element has its own "loops" prop;
                        // otherwise 0.
                        Integer time = 0;
                        hasVideoObjects = true;
                        if (obj.getPropNamed("loops") != null) {
                            time = defaultImLoops;
                        }
                        oVid.setMediaInLoop(time);
                        baseObject = oVid;
                    }

                    // Movies always keep their aspect ratio, whatever "contentmode" said.
                    contentMode = FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio;
                } else if (type.equals("slideshow")) {
                    if (fullscreen) {
                        FullscreenSlideShowObject slideShow = new FullscreenSlideShowObject(defaultImagesList,getContext(), playing, hidden);
                        baseObject = slideShow;
                    } else {
                        SlideShowObject slideShow =new SlideShowObject(mObjectsDictionary,defaultImagesList,getContext(), playing, hidden);
                        slideShow.setClickable(false);
                        // Width uses the frame scaled by the task's scale argument, not the scale
                        // recomputed further down.
                        slideShow.setScaledWidth(scaledFrame.getWidth());
                        boolean rotationDirection = false;
                        String rotationDirectionValue;
                        if ((rotationDirectionValue = obj.getPropNamed("invertAnimation")) != null) {
                            if (rotationDirectionValue.equals("1") || rotationDirectionValue.equals("true")) {
                                rotationDirection = true;
                            }
                        }
                        slideShow.setRotationDirection(rotationDirection);
                        boolean rotatin360 = false;
                        String rotatin360Value;
                        if ((rotatin360Value = obj.getPropNamed("360")) != null) {
                            if (rotatin360Value.equals("1") || rotatin360Value.equals("true")) {
                                rotatin360 = true;
                            }
                        }
                        boolean panToChange = false;
                        String panToChangeValue;
                        if ((panToChangeValue = obj.getPropNamed("panToChange")) != null) {
                            if (panToChangeValue.equals("1") || panToChangeValue.equals("true")) {
                                panToChange = true;
                            }
                        }
                        boolean swipeToChange = false;
                        String swipeToChangeString;
                        if ((swipeToChangeString = obj.getPropNamed("swipeToChange")) != null) {
                            if (swipeToChangeString.equals("1") || swipeToChangeString.equals("true")) {
                                swipeToChange = true;
                            }
                        }



                        slideShow.initEventsButtonListeners();

                        // Applied in this order so the last true flag wins: ROTATION over PAN over
                        // SWIPE. Example: both panToChange and 360 true gives ROTATION.
                        if (swipeToChange) {
                            slideShow.setType(SlideShowObject.SlideType.SWIPE);
                        }
                        if (panToChange) {
                            slideShow.setType(SlideShowObject.SlideType.PAN);
                        }
                        if (rotatin360) {
                            slideShow.setType(SlideShowObject.SlideType.ROTATION);
                        }

                        baseObject = slideShow;
                    }
                } else if (type.equals("audio")) {
                    String src = obj.getPropNamed("src");
                    if (src == null) {
                        DLog.d("addObjects","AudioObject src null, NOT ADDED!");
                        continue;
                    }

                    if (!Utils.Strings.isStringAnHttpURL(src))
                        src = lastPath+"/"+src;

                    // An audio element without src was skipped above; a relative src is resolved
                    // against lastPath like movies.
                    AudioObject audioObject = new AudioObject(defaultImagesList,src,lastPath, mObjectsDictionary,getContext(), playing, hidden);
                    baseObject = audioObject;
                } else if (type.equals("highlight")) {

                    // Uses the default highlight drawable unless the element supplies its own
                    // drawable id.
                    int drawableId = R.drawable.highlight_bg;

                    if (obj instanceof HighLightObject.CustomDrawableHighLight)
                        drawableId = ((HighLightObject.CustomDrawableHighLight)obj).getDrawableId();

                    HighLightObject hlObj = new HighLightObject(getContext(),drawableId);
                    baseObject = hlObj;
                    highLightPageList.add(baseObject);
                } else
                    continue;

                if (task.isCancelled()) {
                    DLog.e("TASK","CANCELLEEEEEEEEEED!!!!!!!");

                    return null;
                }

                // Actionable objects get the element's actions. Their reader is this view's
                // grandparent cast to ReaderViewPager; with no parent yet or another type, the
                // exception is logged and no reader is set.
                if (baseObject instanceof ActionableObject.Actionable) {
                    ActionableObject.Actionable act = (ActionableObject.Actionable)baseObject;
                    act.setActions(obj.getActions());

                    try {
                        act.setReader((ReaderViewPager) ((ViewGroup)getParent()).getParent());
                    } catch (Exception e) {

                        DLog.d("PageViewer", "parent parent parent");
                    }

                }

                baseObject.setFrameFadeTime(frameFadeTime);

                baseObject.setzOrder(zOrder);
                baseObject.setContentMode(contentMode);

                // Recomputed from the current view size; a 0 scale (for example while mSize is
                // still empty) leaves the object's scale unset.
                double mScale = getObjectScale();

                if (mScale != 0)
                    baseObject.setScale(mScale);

                if (hidden)
                    baseObject.setHidden(true);

                baseObject.setUseFadingForChanges(useFadingForChanges);

                baseObject.setDefaultImagesLoop(defaultImLoops);
                baseObject.setDefaultImagesTime(defaultImTime);
                baseObject.setDefaultImagesLoopType(defaultImageLoopType);

                baseObject.setStopRewind(stopRewind);
                baseObject.setOriginalFrame(originalFrame);
                baseObject.setDebugPage(getPage());
                baseObject.setOblectElement(obj);

                if (task.isCancelled()) {
                    DLog.e("TASK","CANCELLEEEEEEEEEED!!!!!!!");

                    return null;
                }

                // Stored by id, so a later element with the same id replaces the earlier object.
                if (mObjectsDictionary != null && obj != null && baseObject != null) {
                    mObjectsDictionary.put(obj.getObjectId(), baseObject);
                }

            }
        }

        // The list is rebuilt from the dictionary values in HashMap order.
        orderedObjects = new ArrayList<BaseObject>();
        if (mObjectsDictionary != null) {
            if (mObjectsDictionary.size() > 0) {
                for (BaseObject b : mObjectsDictionary.values()) {
                    if (task.isCancelled()) {
                        DLog.e("TASK","CANCELLEEEEEEEEEED!!!!!!!");

                        return null;
                    }
                    orderedObjects.add(b);
                }
            }
        }
        if (orderedObjects != null) {

            // Collections.sort is stable, so equal zOrders keep HashMap order. Lower zOrder comes
            // first; onPostExecute brings each object to front in this order, so the highest
            // zOrder ends on top.
            Collections.sort(orderedObjects, new Comparator<BaseObject>() {
                @Override
                public int compare(BaseObject lhs, BaseObject rhs) {
                    return lhs.zOrder() > rhs.zOrder() ? 1 : (lhs.zOrder() < rhs.zOrder() ? -1 : 0);
                }
            });
        }
        return orderedObjects;
    }

    /**
     * Set by cleanHQ; each anonymous task below declares its own field of the same name and checks
     * that one.
     */
    int pageNumberOnPreExecute = -1;
    private float myScaleFactor = 1f;
    /**
     * True from the object task's onPreExecute until its onPostExecute completes a load;
     * stopLoadingObject also clears it.
     */
    private boolean mTaskOn = false;

    /**
     * Cancels the object task and clears both flags, so the next addObjects may start a new one.
     */
    public void stopLoadingObject() {
        mCanActionOnObject = false;
        if (mObjsTask != null) {
            mObjsTask.cancel(true);
            mObjsTask = null;
        }

        mTaskOn = false;
    }

    /**
     * Decides from objectsStatus what to do for the current page. NONE and REMOVED load objects
     * unless a task is running. ADDED for the same page does nothing. ADDED for another page, for
     * example (ADDED, 4) while showing page 5, sends PAGE_CHANGED disappear, removes the objects,
     * then loads.
     */
    public  synchronized void processMyObject() {
        DLog.d("obj","process obj");
        PageViewObjectsStatus objStatus = getObjectsStatus().first;

        boolean currentPageObjectsIsOutOfSync = false;

        int pageRelatedToObjects = getObjectsStatus().second;
        if (pageRelatedToObjects != this.getPage())
            currentPageObjectsIsOutOfSync = true;

        DLog.d("obj","objstatus: "+objStatus.toString());

        switch (objStatus) {
            case NONE:
                DLog.d("TIMING", "NONE");
                if (!isTaskObjectsOn()) {
                    addObjects(this.getPage());
                }

                break;
            case ADDED:
                DLog.d("TIMING", "ADDED");
                if (!currentPageObjectsIsOutOfSync)
                    break;

                objectsDisappear(ObjectEvents.VisibilityChangeType.PAGE_CHANGED);
                removeObjects();

                if (!isTaskObjectsOn()) {
                    addObjects(this.getPage());
                }

                break;
            case REMOVED:
                DLog.d("TIMING", "REMOVED");
                if (!isTaskObjectsOn()) {
                    addObjects(this.getPage());
                }
                break;
        }
    }

    /**
     * Collects the object elements of every page in the group, shifts them into spread
     * coordinates, and starts mObjsTask to build them. Any previous set is cancelled and removed
     * first; because removeObjects clears mCanActionOnObject, the start check at the end then
     * passes. With no elements nothing is scheduled.
     */
    public void addObjects(int index) {
        DLog.d("obj","provo ad aggiungere gli oggetti");

        if (mObjectsDictionary != null || !mCanActionOnObject) {
            stopLoadingObject();
            removeObjects();
        }

        mObjectsDictionary = new HashMap<String, BaseObject>();
        // Running x offset, in page-manager units, of the current page inside the group.
        int traslX = 0;

        final List<ObjectElement> objects = new ArrayList<ObjectElement>();

        DLog.d("obj","index: "+index+"n pagine: "+getPageSourceDelegate().getPaginator().getGroupPageOrdered(index).size());

        // Pages after the first move right by the summed widths of earlier pages. Areas are
        // changed in place, and the applied shift is stored with setTraslX so the next call can
        // undo it first. Example: first page 600 wide, object at x 10 becomes 610 with traslX 600;
        // a repeat gives 610 - 600 + 600 = 610 again.
        for (PageElement p : getPageSourceDelegate().getPaginator().getGroupPageOrdered(index)) {
            int pageNumber = p.getPage();
            PointF size = getPageSourceDelegate().getPageManager().getPageSize(pageNumber);
            List<ObjectElement> objs1 = p.getObjects();

            List<ObjectElement> highLight = getHighlight(pageNumber, size);
            List<ObjectElement> objs = new ArrayList<ObjectElement>(objs1);
            if (highLight != null) objs.addAll(highLight);
            for (ObjectElement obj : objs) {
                if (traslX != 0) {
                    if (obj.getTraslX() > 0) {
                        obj.getArea().setX(obj.getArea().getX() - obj.getTraslX());
                    }
                    obj.getArea().setX(obj.getArea().getX() + traslX);
                    obj.setTraslX(traslX);
                    obj.setPage(pageNumber);
                } else {
                    // On the first page, any shift stored while the element belonged to a later
                    // position is undone.
                    obj.getArea().setX(obj.getArea().getX() - obj.getTraslX());
                    obj.setTraslX(0);
                }

            }
            objects.addAll(objs);
            traslX = traslX + (int) size.x;
        }

        if (objects != null && objects.size() > 0) {
            final String lastPath = getPageSourceDelegate().getPageManager().getLastPath();

            mObjsTask = new AsyncTask<Double, Void, List<BaseObject>>() {

                int pageNumberOnPreExecute = -1;

                @Override
                protected void onPreExecute() {
                    mTaskOn = true;
                    super.onPreExecute();
                }

                @Override
                protected List<BaseObject> doInBackground(Double... scales) {

                    // The task passes itself so loopObjects can stop early when cancelled.
                    return loopObjects(objects, scales[0], lastPath, this);
                }

                @Override
                protected void onPostExecute(List<BaseObject> objectsLoopped) {

                    if (objectsLoopped != null) {

                        for (BaseObject bobj : objectsLoopped) {
                            if (this.isCancelled()) {
                                return;
                            }
                            // Each object is laid out with a scale computed now, because the view
                            // may have been resized while the background work ran.
                            PixelRect areaValue = bobj.getObjectElement().getArea();

                            if (areaValue != null) {
                                PixelRect originalFrame = areaValue;
                                PixelRect scaledFrame = getScaledFrame(originalFrame, getObjectScale());

                                addView(bobj);

                                bobj.layout(scaledFrame.getIntLeft(), scaledFrame.getIntTop(),
                                        scaledFrame.getIntRight(), scaledFrame.getIntBottom());
                                bobj.setAddedToView(true);

                                PageView.this.bringChildToFront(bobj);
                                bobj.addedToSuperView();

                                // Slideshow interaction is switched on only after the object is
                                // attached.
                                if (bobj instanceof SlideShowObject) {
                                    SlideShowObject tmpobj = (SlideShowObject) bobj;
                                    switch (tmpobj.getType())
                                    {
                                        case SWIPE:
                                            tmpobj.setSwipeToChange(true);
                                            break;
                                        case PAN:
                                            tmpobj.setPanToChange(true);
                                            break;
                                        case ROTATION:
                                            tmpobj.setRotation360(true);
                                            break;
                                    }

                                }

                                if (bobj instanceof WebObject) {
                                    ((WebObject)bobj).goToUrl();
                                }

                            } else
                                return;


                        }

                        // Records the page at completion time, which processMyObject later
                        // compares with getPage.
                        objectsStatus = Pair.create(PageViewObjectsStatus.ADDED, mPageNumber);
                        objectsAlreadyAppeared = false;
                        objectsAlreadyDisappeared = false;

                        mTaskOn = false;

                        mCanActionOnObject = true;
                    }

                }
            };

            // Started only while no object set is attached.
            if (!mCanActionOnObject) {
                Double os = getObjectScale();
                mObjsTask.executeOnExecutor(getExecutorsSourceDelegate().getObjExec(), new Double[] {os});
            }

        }

    }

    /**
     * Posts through a Handler bound to the calling thread's Looper, so callers need a Looper
     * thread. The object is attached and laid out at the current scale, then the zOrder stacking
     * of the ordered objects is applied again.
     */
    public void addHiddenObjectToPage(final BaseObject baseObject) {
        Handler hdl = new Handler();
        hdl.post(new Runnable() {
            @Override
            public void run() {
                PixelRect areaValue = null;

                areaValue = baseObject.getObjectElement().getArea();

                if (areaValue != null) {
                    PixelRect originalFrame = areaValue;
                    PixelRect scaledFrame = getScaledFrame(originalFrame, getObjectScale());

                    PageView.this.addView(baseObject);
                    baseObject.setAddedToView(true);
                    baseObject.layout(scaledFrame.getIntLeft(), scaledFrame.getIntTop(),
                            scaledFrame.getIntRight(),
                            scaledFrame.getIntBottom());
                    PageView.this.bringChildToFront(baseObject);
                    baseObject.addedToSuperView();
                    bringAllOrderedObjectsToFront();
                }
            }
        });

    }

    /**
     * Only detaches the view; the object's added flag is left as it was.
     */
    public void removeHiddenObjectToPage(BaseObject baseObject) {
        if (baseObject!=null)
            removeView(baseObject);
    }

    /**
     * Sends onAppear to each object once; further calls do nothing until objectsDisappear has run
     * or a new load resets the flags.
     */
    public void objectsAppears(ObjectEvents.VisibilityChangeType visibilityChange) {
        if (orderedObjects != null && !objectsAlreadyAppeared) {
            for (BaseObject obj : orderedObjects)
                obj.onAppear(visibilityChange);
            objectsAlreadyDisappeared = false;
            objectsAlreadyAppeared = true;
        }
    }

    public boolean objectsAreDisappeared() {
        return objectsAlreadyDisappeared;
    }

    /**
     * Walks in zOrder order, so the highest zOrder ends up frontmost.
     */
    public void bringAllOrderedObjectsToFront() {
        if (orderedObjects != null)
        for (BaseObject obj : orderedObjects) {
            this.bringChildToFront(obj);
            obj.bringToFront();
        }
    }

    /**
     * Acts only after an appear. SCREEN_CHANGED notifies only media and web objects, while every
     * other change type notifies all objects.
     */
    public void objectsDisappear(ObjectEvents.VisibilityChangeType visibilityChange) {
        if (orderedObjects != null && !objectsAlreadyDisappeared && objectsAlreadyAppeared) {
            for (BaseObject obj : orderedObjects) {
                if (obj != null) {
                    if (visibilityChange == ObjectEvents.VisibilityChangeType.SCREEN_CHANGED) {

                        if (obj instanceof MediaObject)
                            obj.onDisappear(visibilityChange);

                        if (obj instanceof WebObject)
                            obj.onDisappear(visibilityChange);
                    } else {
                        obj.onDisappear(visibilityChange);
                    }
                }
            }
            objectsAlreadyDisappeared = true;
            objectsAlreadyAppeared = false;
        }
    }

    /**
     * First object, in zOrder order, whose "name" prop matches ignoring case. An empty name, or no
     * loaded objects, gives null.
     */
    public BaseObject getObjectByName(String name) {

        if (name.equalsIgnoreCase(""))
            return null;

        if (orderedObjects == null)
            return null;

        for (BaseObject object : orderedObjects) {
            DLog.d("PageView",String.valueOf(object.getObjectElement().getPropNamed("name")));
            if (name.equalsIgnoreCase(object.getObjectElement().getPropNamed("name")))
                return object;
        }

        return null;
    }

    /**
     * Looks up the object named by the "screensaver_object" preference; a missing or non-String
     * value gives null.
     */
    public BaseObject getObjectScreenSaver() {
        Object scrName = mAppSettings.getPreferenceForKey("screensaver_object");
        String myScrName;

        BaseObject scrObject = null;

        if (scrName != null) {

            if (scrName instanceof String) {
                myScrName = (String) scrName;

                scrObject = getObjectByName(myScrName);
            }

        }

        return scrObject;

    }

    /**
     * Hides the progress spinner and sets each object to not playing; objects stay attached.
     */
    public void stopObjects() {
        removeProgress();
        if (orderedObjects != null) {
            for (BaseObject object : orderedObjects) {
                object.setPlaying(false);
            }
        }
    }

    /**
     * Detaches and forgets all objects and sets the status to REMOVED, keeping the old page
     * number; the next processMyObject then reloads.
     */
    public synchronized void removeObjects() {

        if (orderedObjects != null) {

            for (BaseObject obj : orderedObjects) {

                if (obj != null)
                    this.removeView(obj);

            }

            orderedObjects.clear();
            mCanActionOnObject = false;

        }

        if (mObjectsDictionary != null) {
            for (Map.Entry<String, BaseObject> entry : mObjectsDictionary.entrySet()) {

            }
            mObjectsDictionary.clear();
            mObjectsDictionary = null;
        }
        objectsStatus = Pair.create(PageViewObjectsStatus.REMOVED, objectsStatus.second);
        hasVideoObjects = false;
        objectsAlreadyAppeared = false;
        objectsAlreadyDisappeared = false;
    }

    public Map<String, BaseObject> getObjectsDictionary() {
        return mObjectsDictionary;
    }

    /**
     * Allows strip rendering once. addHq clears it after splitting, and sets it again on any zoom
     * above the threshold or through setHaveToTail.
     */
    private boolean mHaveToTail = true;
    /**
     * Each page of the group is fitted with getSizeFromSinglePage, then fitted again by the same
     * rule. Widths add up and the height is the tallest page. Example with BEST_ASPECT negative,
     * parent 1200x800, two 600x800 pages: each stays 600x800, so mSize is 1200x800.
     */
    public void resetSize() {
        mSize = new Point();
        int maxHeight = 0;
        Point size;

        List<PageElement> pages = getPageSourceDelegate().getPaginator().getGroupPageOrdered(mPageNumber);

        for (PageElement page : pages) {
            size = getSizeFromSinglePage(page.getPage(), pages.size());

            Point newSize;
            if (ReaderViewPager.BEST_ASPECT >= 0) {
                float screenWidthForBestAspect = mParentSize.y / ReaderViewPager.BEST_ASPECT;
                float scaleToWidth = Math.min(screenWidthForBestAspect, mParentSize.x / pages.size());
                mSourceScale = scaleToWidth / size.x;
                newSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
            } else {
                mSourceScale = Math.min(mParentSize.x / pages.size() / size.x, mParentSize.y / size.y);
                newSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
            }

            mSize.x += newSize.x;

            if (maxHeight <= newSize.y)
                maxHeight = newSize.y;

        }
        mSize.y = maxHeight;

        // Both specs are 0, that is UNSPECIFIED, so onMeasure takes mSize.
        measure(0, 0);
        requestLayout();

        initialSize.x = mSize.x;
        initialSize.y = mSize.y;
    }

    public void setSizeFromPage(int page) {
        mPageNumber = page;
        resetSize();
    }

    /**
     * Fits one page into its share of the parent width. With BEST_ASPECT negative, page 1000x1400,
     * parent 1200x800 and pc 2: width gives 600/1000 = 0.6, height gives 800/1400, about 0.571, so
     * the result is about 571x800. mParentSize.x / pc is integer division.
     */
    public Point getSizeFromSinglePage(int page, int pc) {
        PointF size = getPageSourceDelegate().getPageManager().getPageSize(page);

        Point newSize;
        if (ReaderViewPager.BEST_ASPECT >= 0) {
            float screenWidthForBestAspect = mParentSize.y / ReaderViewPager.BEST_ASPECT;
            float scaleToWidth = Math.min(screenWidthForBestAspect, mParentSize.x / pc);
            mSourceScale = scaleToWidth / size.x;
            newSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
        } else {
            mSourceScale = Math.min(mParentSize.x / pc / size.x, mParentSize.y / size.y);
            newSize = new Point((int) (size.x * mSourceScale), (int) (size.y * mSourceScale));
        }

        return newSize;
    }

    /**
     * Resets the view for a page and builds the whole-page task without starting it; loadLowLevel
     * must run it once. Always returns true.
     */
    public boolean setPage(final int page) {

        if (mDrawEntire != null) {
            mDrawEntire.cancel(true);
            mDrawEntire = null;
            DLog.d("TestPage", "setPage: " + page + "canceled mDrawEntire");
        }

        mIsBlank = false;
        mPageNumber = page;

        if (mEntire == null) {
            mEntire = new OpaqueImageView(mContext);
            mEntire.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(mEntire);
            DLog.d("TestPage", "setPage: " + page + "new mEntire");
        }

        setSizeFromPage(page);

        // Clears the old page's image so it is not shown at the new size.
        mEntire.setImageBitmap(null);

        mEntireBm = null;

        mDrawEntire = new AsyncTask<Void, Void, Bitmap>() {

            int pageNumberOnPreExecute = -1;

            @Override
            protected void onPreExecute() {
                if (mEntire != null) mEntire.setImageBitmap(null);

                //quando disegno da capo cancello tutte le bitmap delle autre task
                cleanHQ();
            }

            @Override
            protected Bitmap doInBackground(Void... v) {
                // Skips rendering if cancelled before starting.
                if (isCancelled()) {
                    DLog.d("Eccezione!!", "interrotto!!");
                    return null;
                }

                try {
                    DLog.d("INIZIO --", String.format("%d x %d", mSize.x, mSize.y));
                    return drawEntirePage(mEntireBm, mSize.x, mSize.y, this);
                } catch (Exception e) {
                    DLog.d("Eccezione!!", "Eccezione disegno pagina intera!!!!!!");
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                // Failure still clears the white background but sends no delegate calls.
                if (bmp == null) {
                    setBackgroundColor(0);
                    return;
                }
                mEntireBm = bmp;

                mEntire.setImageBitmap(mEntireBm);
                setBackgroundColor(0);
                invalidate();
                if (mDelegate != null) {
                    // Uses the page captured when the task was built.
                    mDelegate.changeRichStatus(FocusManager.Status.LOW, page);
                    mDelegate.pageViewDidFinishDrawingEntireBitmap(PageView.this);
                }
                DLog.d("TestPage", "mDrawEntire: " + page + " onpostexecuted");

            }
        };

        return true;
    }

    /**
     * Cancels the single and strip patch tasks, keeps the strip list but empties it, blanks every
     * patch view, and records the current page.
     */
    private void cleanHQ() {
        if (mDrawPatch != null && !mDrawPatch.isCancelled()){
            mDrawPatch.cancel(true);
            mDrawPatch = null;
        }

        if (mDrawPART != null) {

            for (AsyncTask<?, ?, ?> task : mDrawPART) {
                if (task != null && !task.isCancelled())
                    task.cancel(true);

            }
            mDrawPART.clear();
        }

        for (ImageView iv : mPatch) {
            iv.setImageBitmap(null);
        }
        pageNumberOnPreExecute = getPage();
    }

    /**
     * Runs the prepared whole-page task. If any page in the group has no thumbnail in
     * PageRenderer, the page executor is used; otherwise the thumbnail executor. It needs a prior
     * setPage, and an AsyncTask runs only once, so a second call throws IllegalStateException.
     */
    public void loadLowLevel() {
        List<PageElement> elements = getPageSourceDelegate().getPaginator().getGroupPageOrdered(getPage());

        ThumbsManager.getInstance();
        boolean coreExecutor = false;

        for (PageElement element : elements) {

            if (!PageRenderer.getInstance().hasThumb(element.getPage())) {
                coreExecutor = true;
            }

        }
        mDrawEntire.executeOnExecutor((coreExecutor) ? getExecutorsSourceDelegate().getPageExec() : getExecutorsSourceDelegate().getTHUMBExec());
    }

    /**
     * UNSPECIFIED uses the page size; EXACTLY and AT_MOST both take the size given by the parent.
     */
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        int w;
        switch (MeasureSpec.getMode(wMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                w = mSize.x;
                break;
            default:
                w = MeasureSpec.getSize(wMeasureSpec);
                break;
        }
        int h;
        switch (MeasureSpec.getMode(hMeasureSpec)) {
            case MeasureSpec.UNSPECIFIED:
                h = mSize.y;
                break;
            default:
                h = MeasureSpec.getSize(hMeasureSpec);
                break;
        }
        setMeasuredDimension(w, h);
    }

    /**
     * The whole-page view always fills the view. The patch is kept only while the size matches the
     * one it was drawn for; after a zoom it is blanked and a refocus is posted. Objects are then
     * rescaled.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        if (mEntire != null) {

            mEntire.layout(0, 0, w, h);
        }

        if (mPatchViewSize != null) {
            if (mPatchViewSize.x != w || mPatchViewSize.y != h) {
                // Zoomed since patch was created
                mPatchViewSize = null;
                mPatchArea = null;
                if (mPatch.size() != 0) {
                    DLog.d(TAG, "cavo la bitmap dalla prima view");
                    mPatch.get(0).setImageBitmap(null);
                    // A patch is drawn again for the new size once this layout is done.
                    if (getParent() instanceof RichContentPageView) {
                        final RichContentPageView richView = (RichContentPageView) getParent();
                        post(new Runnable() {
                            public void run() {
                                richView.focusPatch("PageView.onLayout", true);
                            }
                        });
                    }
                }
            } else {


                // Same size as when drawn: the patch goes back to its stored area.
                int localTop = mPatchArea.top ;
                int localBottom = mPatchArea.bottom;
                mPatch.get(0).layout(mPatchArea.left, localTop, mPatchArea.right, localBottom);
            }
        }

        rescaleObjects();
    }


    /**
     * Strip tasks are cancelled here only when a single-patch task also exists.
     */
    private synchronized void stopDrawingPatch() {
        if (mDrawPatch != null) {
            mDrawPatch.cancel(true);
            mDrawPatch = null;
            if (mDrawPART != null) {

                for (AsyncTask<PatchInfo, Void, PatchInfo> task : mDrawPART) {
                    task.cancel(true);

                }
                mDrawPART.clear();
            }

        }
    }

    /**
     * Creates patch view 0 lazily, once.
     */
    private synchronized void createAndAddImageView() {
        if (mPatch.size() == 0) {
            mPatch.add(0, new OpaqueImageView(mContext));
            mPatch.get(0).setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(mPatch.get(0));
        }
    }

    /**
     * Builds a single-patch task. It records the page when it starts and shows its result only if
     * the view still shows that page, so a patch for an old page never appears on a new one.
     */
    private AsyncTask<PatchInfo, Void, PatchInfo> getSinglePatchDrawDef() {
        return new AsyncTask<PatchInfo, Void, PatchInfo>() {
            int pageNumberOnPreExecute = -1;

            @Override
            public void onPreExecute() {
                pageNumberOnPreExecute = getPage();
            }

            @Override
            public PatchInfo doInBackground(PatchInfo... v) {

                v[0].tmpBm = drawPage(v[0].tmpBm,
                        v[0].patchViewSize.x, v[0].patchViewSize.y,
                        v[0].patchArea.left, v[0].patchArea.top,
                        v[0].patchArea.width(), v[0].patchArea.height());

                // A cancelled task returns null, so nothing is shown.
                if (isCancelled()) {

                    v[0].bm = null;
                    return null;
                }
                return v[0];
            }

            @Override
            public void onPostExecute(PatchInfo patch) {
                if (patch != null) {
                    try {
                        DLog.d(TAG,"metto la pezza a schermo");

                        if (mPatch.size()>0)



                            if (getPage() == pageNumberOnPreExecute) {
                                // Stored so onLayout and addHq can tell whether this patch still
                                // fits.
                                mPatchViewSize = patch.patchViewSize;
                                mPatchArea = patch.patchArea;

                                // loadOk runs before patch.bm is given to the view.
                                if (!isCancelled())
                                    patch.loadOk();

                                mPatch.get(0).setImageBitmap(patch.bm);

                                mPatch.get(0).layout(mPatchArea.left, mPatchArea.top, mPatchArea.right, mPatchArea.bottom);
                                invalidate();
                                if (mDelegate != null) {
                                    mDelegate.changeRichStatus(FocusManager.Status.HI, getPage());
                                    mDelegate.pageViewDidFinishDrawingPatch(PageView.this);
                                }
                            }


                    } catch (NullPointerException e) {
                        DLog.d(TAG, "Eccezione puntatore nullo!!!!");
                    }


                }
            }
        };
    }


    /**
     * Adds a target bitmap only when none exists and the area is not empty. ARGB_8888 uses 4 bytes
     * per pixel, so 1080x1920 is about 8.3 MB.
     */
    private synchronized void addEmptyBitmapInTheEmptyPatchList(Rect patchArea) {
        if (mPatchBm.size() == 0 && patchArea.width()>0 && patchArea.height()>0)
            mPatchBm.add(0, Bitmap.createBitmap(patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888));
    }


    /**
     * Above scale 1.008 (zoomed), the patch is the visible part of the view and is redrawn only
     * when it changes. Otherwise the whole view is drawn: as one patch if its height fits within
     * the larger parent dimension, else as strips.
     */
    public void addHq(float scale) {
        if (scale > 1.008f) {
            mHaveToTail = true;
            DLog.d(TAG, "-----------------");
            DLog.d(TAG, "step 1");
            Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());

            // Patch is the parent's visible rect intersected with the view, then moved into view
            // coordinates. Example: view at (-300, -200), 2400x1600, parent 1200x800: intersection
            // (0,0,1200,800) becomes (300,200,1500,1000), drawn at size 2400x1600.
            Rect patchArea = new Rect(0, 0, mParentSize.x, mParentSize.y);
            Point patchViewSize = new Point(viewArea.width(), viewArea.height());

            if (patchArea.intersect(viewArea)) {
                DLog.d(TAG, "step 2");
                patchArea.offset(-viewArea.left, -viewArea.top);

                if (!patchArea.equals(mPatchArea) || !patchViewSize.equals(mPatchViewSize)) {
                    DLog.d(TAG, "step 3");
                    stopDrawingPatch();

                    // Bitmap has not been created or has changed size
                    createAndAddImageView();

                    mPatchBm.clear();
                    addEmptyBitmapInTheEmptyPatchList(patchArea);

                    mDrawPatch = getSinglePatchDrawDef();

                    DLog.d(TAG, "step 4");

                    if (mPatchBm.size() > 0) {
                        PatchInfo inputAST = new PatchInfo(mPatchBm.get(0), patchViewSize, patchArea, 0);

                        DLog.d(TAG, "step 5");
                        mDrawPatch.executeOnExecutor(getExecutorsSourceDelegate().getPageExec(), inputAST);
                    }
                    DLog.d(TAG, "step 6");
                    DLog.d(TAG, "-----------------");
                }
            }
        } else {

            Rect viewArea = new Rect(getLeft(), getTop(), getRight(), getBottom());
            Rect patchArea = new Rect(0, 0, viewArea.width(), viewArea.height());
            Point patchViewSize = new Point(viewArea.width(), viewArea.height());

            // Cleared before the change check, so the check below always finds an empty list and
            // creates a new bitmap.
            mPatchBm.clear();

            if (viewArea.height() <= Math.max(mParentSize.x,mParentSize.y)) {

                if (!patchArea.equals(mPatchArea) || !patchViewSize.equals(mPatchViewSize)) {
                    stopDrawingPatch();

                    // Bitmap has not been created or has changed size
                    createAndAddImageView();
                    if (mPatchBm.size() == 0 && patchArea.width()>0 && patchArea.height()>0)
                        mPatchBm.add(0, Bitmap.createBitmap(patchArea.width(), patchArea.height(), Bitmap.Config.ARGB_8888));
                    mDrawPatch = getSinglePatchDrawDef();
                    if (mPatchBm.size() > 0) {
                        PatchInfo inputAST = new PatchInfo(mPatchBm.get(0), patchViewSize, patchArea, 0);
                        mDrawPatch.executeOnExecutor(getExecutorsSourceDelegate().getPageExec(), inputAST);
                    }
                }

            } else {

                if (mHaveToTail) {
                    // Tall page: split it into horizontal strips rendered separately
                    int dimension = Math.max(mParentSize.y, mParentSize.x);

                    // Example: height 5000, dimension 1920 gives 2 full strips and remainder 1160,
                    // so 3 strips. Full strips are (5000-1160)/2 = 1920 high at offsets 0 and
                    // 1920, and the last is 1160 high at 3840.
                    int numberOfView = viewArea.height() / dimension;
                    int scartoValore = viewArea.height() % dimension;

                    int scarto = (scartoValore > 0) ? 1 : 0;
                    if (mDrawPART == null || mDrawPART.size() == 0) {
                        mDrawPART = new ArrayList<AsyncTask<PatchInfo, Void, PatchInfo>>();
                    } else {
                        mDrawPART.clear();
                    }

                    if (mPatchBm != null) {
                        for (Bitmap bitmap : mPatchBm) {
                        }
                        mPatchBm.clear();
                    }

                    for (int i = 0; i < numberOfView + scarto; i++) {

                        int heightV = 0;

                        if (i < numberOfView)
                            heightV = (viewArea.height() - scartoValore) / numberOfView;
                        else
                            heightV = scartoValore;

                        Point patchViewSizeMin = new Point(viewArea.width(), heightV);
                        Rect patchAreaMin = new Rect(0, 0, patchViewSizeMin.x, patchViewSizeMin.y);
                        // Offset by dimension times i, which equals the full strip height, so
                        // strips tile the view without gaps.
                        patchAreaMin.offset(0, dimension * i);

                        // Patch views only grow to match the strip count; extra existing views are
                        // kept.
                        if (mPatch.size() - 1 < i) {
                            mPatch.add(i, new OpaqueImageView(mContext));
                            mPatch.get(i).setScaleType(ImageView.ScaleType.FIT_CENTER);
                            addView(mPatch.get(i));
                        }

                        if (patchAreaMin.width()>0 && patchAreaMin.height()>0) {

                            if (mPatchBm.size() - 1 < i) {
                                mPatchBm.add(i, Bitmap.createBitmap(patchAreaMin.width(), patchAreaMin.height(), Bitmap.Config.ARGB_8888));
                            } else {
                                Bitmap bitmap = mPatchBm.get(i);
                                bitmap = Bitmap.createBitmap(patchAreaMin.width(), patchAreaMin.height(), Bitmap.Config.ARGB_8888);
                            }

                            // Every strip renders at the full view size and only its own area. Its
                            // index is passed as time so the result lands in mPatch at that index.
                            PatchInfo inputAST = new PatchInfo(mPatchBm.get(i), patchViewSize, patchAreaMin, i);

                            mDrawPART.add(new AsyncTask<PatchInfo, Void, PatchInfo>() {
                                int pageNumberOnPreExecute = -1;

                                @Override
                                protected void onPreExecute() {
                                    DLog.d("ESECUZIONE", "VVV!");
                                    pageNumberOnPreExecute = getPage();
                                }

                                @Override
                                protected PatchInfo doInBackground(PatchInfo... v) {
                                    v[0].tmpBm = drawPage(v[0].tmpBm,
                                            v[0].patchViewSize.x, v[0].patchViewSize.y,
                                            v[0].patchArea.left, v[0].patchArea.top,
                                            v[0].patchArea.width(), v[0].patchArea.height());

                                    if (isCancelled()) {
                                        return null;
                                    } else
                                        return v[0];
                                }

                                @Override
                                protected void onPostExecute(PatchInfo patch) {

                                    if (patch != null) {

                                        if (mPatch.size() > patch.time) {

                                            // A stale page is ignored, as with the single patch;
                                            // strips do not report a HI status.
                                            if (getPage() == pageNumberOnPreExecute) {
                                                patch.loadOk();
                                                mPatch.get(patch.time).setImageBitmap(patch.bm);
                                                mPatch.get(patch.time).layout(patch.patchArea.left, patch.patchArea.top, patch.patchArea.right, patch.patchArea.bottom);
                                                invalidate();
                                                if (mDelegate != null) {
                                                    mDelegate.pageViewDidFinishDrawingPatch(PageView.this);
                                                }
                                            }
                                        }
                                    }

                                }
                            });

                            DLog.d("EXECCC", "faccio partire le varie parti");

                            mDrawPART.get(i).executeOnExecutor(getExecutorsSourceDelegate().getPageExec(), inputAST);

                        }

                    }

                    // No more strip passes until the flag is set again.
                    mHaveToTail = false;
                }
            }
        }
    }

    /**
     * Cancels all strip tasks and drops the list, so the next strip pass makes a new one.
     */
    public synchronized void stopFullHq() {
        if (mDrawPART != null) {
            for (AsyncTask<PatchInfo,Void,PatchInfo> at: mDrawPART) {
                if (at != null)
                    at.cancel(true);
            }
            mDrawPART.clear();
            mDrawPART = null;
        }

    }

    public synchronized void stopPatch() {
        if (mDrawPatch != null) {
            mDrawPatch.cancel(true);
            mDrawPatch = null;

        }
    }

    /**
     * Forgets the current patch, so the next addHq redraws and onLayout stops placing it.
     */
    public synchronized void removeHq() {
        mPatchViewSize = null;
        mPatchArea = null;
    }

    private synchronized void cleanBitmap() {
        for (Bitmap bitmap: mPatchBm) {
        }

        mPatchBm.clear();
    }

    /**
     * Blanks and forgets the patch views and bitmaps. The views stay attached as children, so the
     * next patch creates and adds new ones.
     */
    public synchronized void removeBmHq() {

        removeHq();
        if (mPatch != null) {
            for (ImageView view : mPatch)
                view.setImageBitmap(null);

            DLog.d(TAG,"pulisco la view");

            mPatch.clear();
            cleanBitmap();

        }
    }

    public void setMyScaleFactor(float val) {
        myScaleFactor = val;
    }

    public float getMyScaleFactor() {
        return myScaleFactor;
    }
    public int getPage() {
        return mPageNumber;
    }

    /**
     * Lets the framework skip drawing whatever lies behind this view.
     */
    @Override
    public boolean isOpaque() {
        return true;
    }

    public void setHaveToTail(boolean b) {
        mHaveToTail = b;
    }

    public boolean isTaskObjectsOn() {
        return mTaskOn;
    }

    public int positionNumberFromPage(PageElement pag) {
        return getPageSourceDelegate().getPaginator().findPageNumberFromPage(pag);
    }

    /**
     * Needs a prior setPage, since mEntire is created there.
     */
    public void removeLow() {
        mEntire.setImageBitmap(null);
        mEntireBm = null;
        requestLayout();

    }

    /**
     * Null until the first loopObjects. Sorted by ascending zOrder, and it is the list every
     * object loop in this view walks.
     */
    private List<BaseObject> orderedObjects;

    /**
     * Shows a spinner one third of the object's size, centred on it. Example: object at (100,
     * 200), 300x150 gives a 100x50 bar at (200, 250). Layout errors are logged and ignored.
     */
    public void addProgress(BaseObject obj) {
        removeProgress();

        if (bar_view == null) {
            bar_view = new ProgressBar(getContext());
        }


        try {
            int w_bar = obj.getWidth() / 3;

            int h_bar = obj.getHeight() / 3;

            int l = (int) obj.getX() + obj.getWidth() / 2 - w_bar / 2;
            int t = (int) obj.getY() + obj.getHeight() / 2 - h_bar / 2;
            bar_view.setVisibility(View.VISIBLE);
            bar_view.layout(l, t, l + w_bar, t + h_bar);
            this.addView(bar_view);
            bar_view.setVisibility(View.VISIBLE);
            bar_view.requestLayout();
            this.bringChildToFront(bar_view);

            requestLayout();
        } catch (Exception ignored) {
            DLog.e("VIOJ", "exception " + ignored.getMessage());
        }

    }

    /**
     * Any exception from removing the spinner is ignored.
     */
    public void removeProgress() {
        try {
            this.removeView(bar_view);
        } catch (Exception i) {

        }
    }

    /**
     * Ends the web view thread of each web object; orderedObjects must have been built.
     */
    public void stopWebObjs() {
        for (BaseObject obj: orderedObjects)
            if (obj != null) {
                if ((obj instanceof WebObject)) {
                    WebObject wobj = (WebObject) obj;
                    wobj.destroyWebViewThread();
                }
            }
    }

}
