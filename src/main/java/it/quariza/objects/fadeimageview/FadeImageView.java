/*
 * A FrameLayout stacks two full-size ImageViews and cycles through a list of image paths,
 * cross-fading between them. Setting the path list, or unhiding the view, starts background loads
 * through AsyncImageLoader. Each result arrives in asyncImageLoaded, which caches the raw and the
 * scaled bitmap by path and refreshes the view when the current index's image has just arrived.
 * startAnimating posts a runnable that reposts itself and, every animationDuration seconds, picks
 * the next index by the loop type and swaps images, either directly or by fading the top view out
 * over frameFadeTime.
 */
package it.quariza.objects.fadeimageview;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class FadeImageView extends FrameLayout implements AsyncImageLoader.OnAsyncImageLoaded {

    public enum FadeImageViewLoopType {
        NORMAL,
        PINGPONG,
    };

    public enum FadeImageViewImageLoadingState {
        UNLOADED,
        LOADING,
        LOADED
    }

    public enum FadeImageViewContentMode {
        FadeImageViewContentModeOriginal,
        FadeImageViewContentModeKeep_Aspect_Ratio,
        FadeImageViewContentModeIgnore_Aspect_Ratio,
        FadeImageViewContentModeKeep_Aspect_Ratio_By_Expanding
    };

    protected static final long OBJANIM_DURATION = 300;

    private boolean stopRewind = true;
    private long frameFadeTime = OBJANIM_DURATION;
    private boolean playing = false;
    private int imageIndex = 0;
    private int previousImageIndex = 0;
    private int loops = 0;
    private FadeImageViewLoopType imagesLoopType = FadeImageViewLoopType.NORMAL;
    private boolean useFadingForChanges = false;
    private FadeImageViewContentMode contentMode = FadeImageViewContentMode.FadeImageViewContentModeOriginal;

    private double scale = 1.0;
    private List<String> imagesAnimation = new ArrayList<String> ();
    private boolean hidden = false;
    /**
     * Seconds each image stays before the next swap; update multiplies by 1000, so 5.0f waits 5000
     * ms.
     */
    private float animationDuration = 5.0f;
    /**
     * Time of the last swap in milliseconds; 0 means the timer has not started, and the next
     * update then only records the current time.
     */
    private long lastFade = 0;

    private int currentLoop = 0;
    private boolean animationStopped = false;
    /**
     * Shared with every load task this view starts; raising its flag makes tasks that have not yet
     * begun decoding return null.
     */
    private AsyncImageLoaderController imageLoaderController =new AsyncImageLoaderController();
    /**
     * Bitmaps as decoded, keyed by path; a path present here is not requested again.
     */
    private HashMap<String, Bitmap> imagesMap = new HashMap<String, Bitmap>();
    /**
     * Bitmaps actually displayed, after scaleImage, keyed by path; a swap happens only when both
     * paths are here.
     */
    private HashMap<String, Bitmap> scaledImagesMap = new HashMap<String, Bitmap>();

    private Handler handler=new Handler(Looper.getMainLooper());

    /**
     * True while a fade runs, so the runnable keeps reposting but does not start another swap.
     */
    private boolean skipAnimationForFade = false;

    private enum PingPongAnimationStatus {
        ASCENDING,
        DESCENDING
    };

    /**
     * Direction of travel in PINGPONG mode; reset to ASCENDING whenever loadImages runs.
     */
    private PingPongAnimationStatus pingPongAnimationStatus = PingPongAnimationStatus.ASCENDING;

    private FadeImageViewImageLoadingState imageLoadingState = FadeImageViewImageLoadingState.UNLOADED;


    private Runnable animationRunnable = new Runnable() {
        // Chooses the next index and counts finished loops; with 3 images in NORMAL mode the order
        // is 0,1,2,0 and currentLoop rises on the step from 2 to 0.
        private int nextAnimationIndex() {
            int nextIndex = 0;
            switch (imagesLoopType) {
                // With 3 images: 0,1,2 ascending; at 2 the direction flips and the next is 1, then
                // 0; at 0 while descending a loop is counted, the direction flips back and the
                // next is 1.
                case PINGPONG: {
                    int index = imageIndex();
                    if (index == 0 && pingPongAnimationStatus == PingPongAnimationStatus.DESCENDING) {
                        currentLoop += 1;
                    }
                    if (index == 0 && pingPongAnimationStatus == PingPongAnimationStatus.DESCENDING) {
                        pingPongAnimationStatus = PingPongAnimationStatus.ASCENDING;
                    } else if (index == imagesAnimation().size() - 1 && pingPongAnimationStatus == PingPongAnimationStatus.ASCENDING) {
                        pingPongAnimationStatus = PingPongAnimationStatus.DESCENDING;
                    }
                    if (pingPongAnimationStatus == PingPongAnimationStatus.ASCENDING) {
                        nextIndex = index + 1;
                    } else {
                        nextIndex = index - 1;
                    }
                }
                break;
                default: {
                    if (imageIndex() < imagesAnimation().size() - 1) {
                        nextIndex = imageIndex() + 1;
                    } else {
                        nextIndex = 0;
                        currentLoop += 1;
                    }
                }
                break;
            }
            return nextIndex;
        }

        private void update() {
            // A loops value of 0 repeats forever; otherwise swaps stop once currentLoop reaches
            // loops, while the runnable keeps reposting.
            if (loops() == 0 || currentLoop < loops() ) {


                long current = System.currentTimeMillis();
                if (lastFade == 0) {
                    lastFade = current;
                } else {
                    if (current - lastFade >= (long) (animationDuration * 1000)) {
                        lastFade = current;
                        // Computed before the bitmap check below, so the loop count and ping-pong
                        // direction advance even when the swap is skipped and only a log line
                        // follows.
                        final int nextIndex = nextAnimationIndex();
                        final int prevIndex = imageIndex();
                        String nextImagePath = imagesAnimation.get(nextIndex);
                        String prevImagePath = imagesAnimation.get(prevIndex);

                        if (baseImageView != null && scaledImagesMap.containsKey(nextImagePath) && scaledImagesMap.containsKey(prevImagePath)) {

                            final Bitmap nextBitmap = scaledImagesMap.get(nextImagePath);

                            final Bitmap prevBitmap = scaledImagesMap.get(prevImagePath);
                            doSwapAnimation(prevBitmap, nextBitmap, prevIndex, nextIndex);
                        } else {
                            DLog.d("FadeImageView", "next Path: " + nextImagePath + " prev Path: " + prevImagePath);
                        }
                    }
                }
            }
        }

        // Runs on the main thread and reposts itself each time until stopAnimating sets
        // animationStopped, so update is polled continuously rather than on a timer.
        public void run() {

            if (!animationStopped) {
                if (!skipAnimationForFade) {
                    update();
                }
                handler.post(this);
            }
        }
    };

    /**
     * With fading, the top view shows prevBitmap at full alpha over the base view holding
     * nextBitmap and then fades to transparent, revealing it; without fading, setImageIndex shows
     * nextBitmap at once.
     */
    private void doSwapAnimation(final Bitmap prevBitmap, final Bitmap nextBitmap, final int prevIndex, final int nextIndex) {
        if (useFadingForChanges) {
            post(new Runnable() {
                @Override
                public void run() {
                    swapImageView.setAlpha(1.0f);
                    swapImageView.setImageBitmap(prevBitmap);
                    baseImageView.setImageBitmap(nextBitmap);
                    skipAnimationForFade = true;

                    Animation currAnim = swapImageView.getAnimation();
                    if (currAnim != null) {
                        currAnim.cancel();
                    }

                    // Hardware layers for the alpha animation; onAnimationEnd sets all three back
                    // to none.
                    swapImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    baseImageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    ViewPropertyAnimator animator = swapImageView.animate();
                    animator.setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            DLog.d(FadeImageView.class.getSimpleName(), "onAnimationEnd nextIndex:" + nextIndex);

                            skipAnimationForFade = false;
                            swapImageView.setLayerType(View.LAYER_TYPE_NONE, null);
                            baseImageView.setLayerType(View.LAYER_TYPE_NONE, null);
                            setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            skipAnimationForFade = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    // The ViewPropertyAnimator starts on its own; with the default frameFadeTime
                    // of 300 the top view goes from alpha 1 to 0 in 300 ms.
                    animator.alpha(0.0f).setDuration(frameFadeTime);
                }
            });
            // Set at once, before the posted fade runs, so the next update already starts from
            // nextIndex; previousImageIndex is left unchanged on this path.
            imageIndex = nextIndex;
        } else {
            // setImageIndex records previousImageIndex and puts the next bitmap in both views.
            setImageIndex(nextIndex, false);
        }
    }

    /**
     * Affects only tasks still waiting to decode; a decode already under way still delivers its
     * result.
     */
    protected void stopImageLoading() {
        imageLoaderController.shouldStopImageLoading = true;
    }

    /**
     * Replaces the maps with new empty ones rather than clearing them, then requests a collection;
     * imageLoadingMap is left as is.
     */
    protected void cleanImageCache() {
        imagesMap = new HashMap<String, Bitmap>();
        scaledImagesMap = new HashMap<String, Bitmap>();
        System.gc();
    }

    /**
     * Scales up only: with scale 1.5 a 200x100 bitmap becomes 300x150, and a scale of 1.0 or less,
     * or a null image, returns the input; the compound assignment truncates, so 101 becomes 151.
     */
    private Bitmap scaleImage(Bitmap image) {
        if (image != null && scale() > 1.0) {
            int width = image.getWidth();

            int height = image.getHeight();
            width *= scale();
            height *= scale();

            image = Bitmap.createScaledBitmap( image ,width ,height,true);

        }
        return image;
    }

    private int previousImageIndex(int imageIndex) {
        return previousImageIndex;
    }

    /**
     * With fade, the cached bitmap at previousImageIndex is faded out over image; without it, both
     * views get image and the top view is made opaque so it shows it.
     */
    private void setImage(Bitmap image, boolean fade) {
        if (fade) {
            if ((scaledImagesMap != null && imagesAnimation != null)) {
                Bitmap currentImg = scaledImagesMap.get(imagesAnimation.get(previousImageIndex(imageIndex)));
                doSwapAnimation(currentImg, image, previousImageIndex(imageIndex), imageIndex);
            }
        } else {
            baseImageView.setImageBitmap(image);
            swapImageView.setImageBitmap(image);
            swapImageView.setAlpha(1.0f);
        }
    }

    /**
     * Always rewinds to index 0 first; the runnable is posted only for two or more images, and a
     * single image is just shown.
     */
    public void startAnimating() {
        stopAnimating(true);
        animationStopped=false;

        if (imagesAnimation().size() > 0) {
            if (imagesAnimation().size() > 1) {
                long current = System.currentTimeMillis();
                // Starting the timer here makes the first swap wait a full animationDuration.
                if (lastFade == 0) {
                    lastFade = current;
                }
                post(animationRunnable);
            } else {
                setImageIndex(0, false);
            }
        }
    }

    public void stopAnimating(boolean goToBeginning) {
        // The runnable is first queued with the view's post and later reposts through handler, so
        // both queues are cleared.
        removeCallbacks(animationRunnable);
        handler.removeCallbacks(animationRunnable);
        animationStopped = true;
        if (goToBeginning) {
            setImageIndex(0,false);
        }
        baseImageView.clearAnimation();
        swapImageView.clearAnimation();
        lastFade = 0;
    }

    /**
     * Both views fill the layout; swapImageView is added last and so draws on top of
     * baseImageView.
     */
    protected ImageView baseImageView;
    protected ImageView swapImageView;
    /**
     * Empty here; setScale and onLayout call it, so a scale change affects only bitmaps loaded
     * afterwards.
     */
    public void rescale() {
    }

    public boolean stopRewind() {
        return stopRewind;
    }

    public void setStopRewind(boolean stopRewind) {
        this.stopRewind = stopRewind;
    }

    public float frameFadeTime() {
        return frameFadeTime;
    }

    public void setFrameFadeTime(long frameFadeTime) {
        this.frameFadeTime = frameFadeTime;
    }

    public boolean playing() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int imageIndex() {
        return imageIndex;
    }

    public FadeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        baseImageView = new ImageView(getContext());
        baseImageView.setClickable(false);
        swapImageView = new ImageView(getContext());
        swapImageView.setClickable (false);

        setClickable(false);

        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        baseImageView.setLayoutParams(params);
        swapImageView.setLayoutParams(params);

        this.addView(baseImageView);
        this.addView(swapImageView);
    }

    /**
     * Clamps into the list range; with 4 paths, 7 becomes 3 and -2 becomes 0.
     */
    private int correctImageIndex(int imageIndex) {
            if (imageIndex < 0) {
                imageIndex = 0;
            } else if (imageIndex >= imagesAnimation.size()) {
                imageIndex = imagesAnimation.size() - 1;
            }
        return imageIndex;
    }

    /**
     * Records the old index as previousImageIndex, then clamps the new one; an empty list blanks
     * the views. If the bitmap for that path is not cached yet, only the index changes, and
     * asyncImageLoaded shows it when it arrives.
     */
    public void setImageIndex(int imageIndex, boolean fade) {
        previousImageIndex = this.imageIndex;
        if (imagesAnimation.size() == 0) {
            this.imageIndex = 0;
            setImage(null, false);
        } else {
            this.imageIndex = correctImageIndex(imageIndex);

            String path = imagesAnimation.get(this.imageIndex);
            if (scaledImagesMap.containsKey(path)) {
                setImage(scaledImagesMap.get(path), fade);
            }
        }
    }

    public int loops() {
        return loops;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public FadeImageViewLoopType imagesLoopType() {
        return imagesLoopType;
    }

    public  void setImagesLoopType(FadeImageViewLoopType imagesLoopType) {
        this.imagesLoopType = imagesLoopType;
    }

    public boolean useFadingForChanges() {
        return useFadingForChanges;
    }

    public void setUseFadingForChanges(boolean useFadingForChanges) {
        this.useFadingForChanges = useFadingForChanges;
    }

    public FadeImageViewContentMode contentMode() {
        return contentMode;
    }

    /**
     * Gives both views the same scale type so the faded and revealed images line up: Original is
     * CENTER, Ignore aspect is FIT_XY, Keep is FIT_CENTER, Expanding is CENTER_CROP.
     */
    public void setContentMode(FadeImageViewContentMode contentMode) {
        switch (contentMode) {
            case FadeImageViewContentModeOriginal:
            {
                baseImageView.setScaleType(android.widget.ImageView.ScaleType.CENTER);
                swapImageView.setScaleType(android.widget.ImageView.ScaleType.CENTER);
            }
            break;
            case FadeImageViewContentModeIgnore_Aspect_Ratio:
            {
                baseImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                swapImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            }
            break;
            case FadeImageViewContentModeKeep_Aspect_Ratio:
            {
                baseImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                swapImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            }
            break;
            case FadeImageViewContentModeKeep_Aspect_Ratio_By_Expanding:
            {
                baseImageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                swapImageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            }
            break;
        }
        this.contentMode = contentMode;
    }

    public double scale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
        rescale();
    }

    public List<String> imagesAnimation() {
        return imagesAnimation;
    }

    private static ExecutorService scaleExecutorService;
    /**
     * Pending load tasks keyed by path, held weakly; an entry is removed when its result arrives,
     * and results for paths not in here are ignored.
     */
    private HashMap<String, WeakReference<AsyncTask<Void, Void, Bitmap>>> imageLoadingMap = new
            HashMap<String, WeakReference<AsyncTask<Void, Void, Bitmap>>>();

    protected AsyncImageLoader mImageLoader=new AsyncImageLoader();

    /**
     * Starts a task for each path that is neither cached nor pending, decoding at the larger view
     * side, which is 0 before layout. If every path was already cached or pending, or the list is
     * empty, loading is reported complete at once; otherwise completion comes from
     * asyncImageLoaded.
     */
    private void loadImages(List<String> images, boolean clearAllPrevious) {
        pingPongAnimationStatus = PingPongAnimationStatus.ASCENDING;

        if (images != null && images.size() > 0){
            if (clearAllPrevious) {
                // Forgetting pending tasks makes their results be dropped on arrival and lets
                // those paths be requested again.
                imageLoadingMap.clear();
            }

            imageLoadingState = FadeImageViewImageLoadingState.LOADING;
            boolean loadedOneImageOrMore = false;

            for (String path : images) {

                if (!imagesMap.containsKey(path) && !imageLoadingMap.containsKey(path)) {
                    loadedOneImageOrMore = true;

                    // The view is passed only as a weak reference, so a collected view gets no
                    // callback.
                    AsyncTask<Void, Void, Bitmap> loadingTask = mImageLoader.loadImage(path,Math.max(getWidth(),getHeight()),getContext(),new WeakReference<AsyncImageLoaderController>(imageLoaderController),new WeakReference<AsyncImageLoader.OnAsyncImageLoaded>(this));
                    // A null task, returned when the context supplies no image executor, leaves
                    // the path unrecorded.
                    if (loadingTask != null && !imageLoadingMap.containsKey(path)) {
                        WeakReference<AsyncTask<Void, Void, Bitmap>> ref = new WeakReference<AsyncTask<Void, Void, Bitmap>>(loadingTask);

                        imageLoadingMap.put(path,ref);
                    }
                }

            }

            if (!loadedOneImageOrMore) {
                onImageLoadingComplete();
            }
        } else {
            imageLoadingState = FadeImageViewImageLoadingState.UNLOADED;
            onImageLoadingComplete();
        }

        currentLoop = 0;

        baseImageView.clearAnimation();
        swapImageView.clearAnimation();
    }

    /**
     * Stops and rewinds the animation, cancels pending tasks still reachable, and drops all cached
     * bitmaps before blanking the views; a cancelled AsyncTask does not reach onPostExecute, so no
     * callback follows.
     */
    protected void unloadImages() {
        stopAnimating(true);
        Collection<WeakReference<AsyncTask<Void, Void, Bitmap>>> weakRefValues = imageLoadingMap.values();
        for (WeakReference<AsyncTask<Void, Void, Bitmap>> ref : weakRefValues) {
            AsyncTask<Void, Void, Bitmap> task = ref.get();
            if (task != null) {
                if (!task.isCancelled()) {
                    task.cancel(true);
                }
            }
        }
        imageLoadingMap.clear();
        imagesMap.clear();
        scaledImagesMap.clear();
        setImage(null, false);
    }

    /**
     * Loads only about the first tenth of the list, at least one: 25 paths give round(2.5) = 3,
     * and 4 paths give round(0.4) = 0 and so 1.
     */
    private void precacheAndDisplayFirstImages(boolean clearAllPrevious) {
        if (imagesAnimation!= null && imagesAnimation.size() > 0) {
            int firsts = Math.round(imagesAnimation.size() / 10.0f);
            List<String> firstImages = imagesAnimation.subList(0, firsts > 1 ? firsts : 1);
            if (firstImages != null && firstImages.size() > 0) {
                loadImages(firstImages, clearAllPrevious);
            }
        }
    }

    /**
     * Starts loading every path, then shows index 0 if its bitmap is already cached; otherwise it
     * appears once loaded.
     */
    protected void loadAndDisplayImages(boolean clearAllPrevious) {
        loadImages(imagesAnimation, clearAllPrevious);
        if (imagesAnimation == null || imagesAnimation.size() == 0) {
            setImage(null, false);
            onImageLoadingComplete();
        } else {
            setImageIndex(0, false);
        }
    }

    /**
     * Keeps the given list itself; a visible view loads all paths, a hidden one only the first
     * few, and in both cases pending loads are forgotten while cached bitmaps stay.
     */
    public void setImagesAnimation(List<String> imagesAnimation) {
        this.imagesAnimation = imagesAnimation;
        if (!hidden()) {
            loadAndDisplayImages(true);
        } else {
            precacheAndDisplayFirstImages(true);
        }
    }

    public boolean hidden() {
        return hidden;
    }

    /**
     * Acts only on a change: showing loads all paths without forgetting pending ones, hiding stops
     * the animation and unloads everything, then visibility becomes VISIBLE or GONE.
     */
    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            if (hidden == false) {
                loadAndDisplayImages(false);
            } else {
                unloadImages();
            }
            setVisibility(hidden ? GONE : VISIBLE);
        }
    }

    public float animationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(float animationDuration) {
        this.animationDuration = animationDuration;
    }

    @Override
    protected void onLayout(boolean changed,int left,int top,int right,int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if(baseImageView!=null){
            baseImageView.layout(0,0,getWidth(),getHeight());
        }
        if(swapImageView!=null){
            swapImageView.layout(0,0,getWidth(),getHeight());
        }

        rescale();
    }

    @Override
    public void asyncImageLoaded(Bitmap image, String pathToImage) {
        if (imageLoadingMap.containsKey(pathToImage)) {

            imageLoadingMap.remove(pathToImage);
            // Checked after removing this path, so it is true only for the last outstanding task.
            boolean loadingEnded = imageLoadingMap.isEmpty();


            // A null image from a failed decode is stored as well, so that path is not requested
            // again.
            if (  !imagesMap.containsKey(pathToImage)) {
                Bitmap scaledBmp = scaleImage(image);
                scaledImagesMap.put(pathToImage, scaledBmp);

                imagesMap.put(pathToImage, image);


                // Refreshes the display without fading only when the image that just arrived
                // belongs to the current index.
                if (imagesAnimation() != null && imagesAnimation.size() > imageIndex() && imagesAnimation().get(imageIndex()).equals(pathToImage)) {
                    setImageIndex(imageIndex(), false);
                }
                if (loadingEnded) {
                    onImageLoadingComplete();
                }
            }
        }
    }

    /**
     * Only records LOADED; reached when the last requested load returns or when no load was
     * needed.
     */
    protected void onImageLoadingComplete() {
        imageLoadingState = FadeImageViewImageLoadingState.LOADED;
    }


}
