/*
 * Plays a video or audio clip embedded in a page, over a placeholder. When no placeholder images
 * are given, that placeholder is a centered play icon on a colored background. Starting goes from
 * setPlaying(true) through triggerAction to setupAndStart. VideoUrlCache resolves the source, and
 * its callback sets src, resourceUri and the audio flag. Then either the VideoView from Shared is
 * moved into this view and started, or a MyMediaPlayerController is added for audio. A transparent
 * full-size pauseButton stays on top and sends taps to pause(). The have_to_hide_video flag
 * chooses the audio or video branch in layout, playing(), close() and stop().
 */
package it.quariza.objects.videoembedded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.objects.BaseObject;
import it.quariza.objects.FullscreenVideoActivity;
import it.quariza.objects.MediaObject;
import it.quariza.objects.ObjectEvents;
import it.quariza.objects.fadeimageview.FadeImageView;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.OnLineDialogManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.util.List;
import java.util.Map;

public class VideoObject extends MediaObject {

    private static final boolean DISPLAY_MEDIACONTROLLER_VALUE = false;

    /**
     * Callbacks used by decodedUrl: pre when the cache begins resolving, ready once src and the
     * audio flag are set.
     */
    public interface ReadyDelegate {
        void ready();
        void pre();
    }

    /**
     * Task returned by VideoUrlCache for the pending URL resolution; stop() cancels it.
     */
    private AsyncTask<?, ?, ?> at;

    /**
     * When false, a MyMediaController is attached on prepare and a tap shows it. When true, a tap
     * pauses the video and shows the pause icon.
     */
    protected boolean hideControls = false;
    /**
     * When set, a tap during video playback ends it with setPlaying(false) and setHidden(true)
     * instead of pausing.
     */
    protected boolean clickToSkip = false;
    /**
     * Set when a tap pauses playback; cleared on resume, on prepare and on close.
     */
    protected boolean isInPause = false;
    /**
     * True once reset_layout has built the built-in placeholder, which makes setContentMode use
     * original size.
     */
    protected boolean defaultPlaceHolder = false;

    /**
     * Video pixel size taken from the prepared MediaPlayer; 0 until then, and 16x9 when the player
     * reports a zero side.
     */
    private int movieWidth = 0;
    private int movieHeight = 0;
    private int mVideoLoop = 0;

    private boolean urling = false;

    /**
     * True when the resolved src ends in .mp3, .wav, .aiff or .caf; playback then goes through the
     * audio controller instead of the VideoView.
     */
    private boolean have_to_hide_video = false;


    /**
     * Set when the object is hidden, so the next tap on a stopped video restarts it through
     * setPlaying(true) rather than VideoView.start().
     */
    boolean play_from_start = false;

    /**
     * Sent with src to VideoUrlCache when resolving the playable URL.
     */
    private String obj_id;

    /**
     * Read by reset_layout: a null or empty list makes it build the built-in placeholder.
     */
    private List<String> placeholders;

    private Drawable defaultDrawable;

    private ColorDrawable defaultColorDrawable;

    protected ImageView defaultPlaceHolderBackground;
    /**
     * Play icon at alpha 229 of 255 (about 90% opaque), shown on pauseButton while paused.
     */
    protected Drawable pauseDrawable;

    protected ImageButton pauseButton;
    private MediaController mediaController;
    /**
     * Audio controller, created lazily by getAudioPlayer and replaced with a fresh instance on
     * each setPlaying(true).
     */
    private MyMediaPlayerController mpc;

    /////////////////////////////////////// VIDEO SET UP ///////////////////////////////////

    public VideoObject(List<String> placeholders,  String src, String basePath,
                       Map<String, BaseObject> targets, boolean hideControls, Context context, boolean playing, boolean hidden, String obj_id) {
        super(placeholders, src, basePath, targets, context, playing, hidden);

        this.obj_id = obj_id;

        this.placeholders = placeholders;

        defaultPlaceHolder = false;

        defaultDrawable = getResources().getDrawable(R.drawable.playvideo);
        defaultColorDrawable = AppSettingsManager.getInstance(getContext()).getColorDrawableForKey("default_video_placeholder_background_color");

        setHideControls(hideControls);

        pauseButton = new ImageButton(getContext());

        // Runs after pauseButton is created because reset_layout configures it.
        reset_layout();
    }


    /**
     * Rebuilds the built-in placeholder when there are no placeholder images, and re-arms
     * pauseButton with an empty image. It runs from the constructor, from onAppear and on hiding.
     * Any earlier placeholder view is removed first, so repeated calls don't stack views.
     */
    public void reset_layout() {

        if ((placeholders == null) || (placeholders.size() == 0)) {
            if (defaultPlaceHolderBackground != null)
                removeView(defaultPlaceHolderBackground);
            defaultPlaceHolderBackground = new ImageView(getContext());
            defaultPlaceHolderBackground.setBackgroundDrawable(defaultColorDrawable);
            // During construction the size is still 0; onLayout resizes the placeholder later.
            defaultPlaceHolderBackground.layout(0, 0, getWidth(), getHeight());
            addView(defaultPlaceHolderBackground);
            defaultPlaceHolderBackground.setScaleType(ImageView.ScaleType.CENTER);
            defaultPlaceHolderBackground.setImageDrawable(defaultDrawable);
            defaultPlaceHolder = true;
        }

        pauseButton.setSoundEffectsEnabled(false);//Desativa som clique do click
        pauseButton.layout(0, 0, getWidth(), getHeight());
        pauseButton.setBackgroundColor(Color.TRANSPARENT);

        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pause();
            }
        });




        pauseButton.setScaleType(ImageView.ScaleType.CENTER);
        pauseDrawable = getResources().getDrawable(R.drawable.playvideo);
        pauseDrawable.setAlpha(229);
        // The button stays transparent and empty until a pause puts the icon on it.
        pauseButton.setImageDrawable(null);


    }

    public boolean clickToSkip() { return clickToSkip; }
    /**
     * Synchronized lazy creation, so callers share one controller until setPlaying replaces it.
     */
    private synchronized MyMediaPlayerController getAudioPlayer() {
        if (mpc == null)
            mpc = new MyMediaPlayerController(getContext());
        return mpc;
    }
    @Override
    public void close() {
        // Restores the default images, then stops and detaches whichever player the audio flag
        // selects. It also removes the button and placeholder and clears the pause state before
        // the base close.
        showDefaultImages();
        if (have_to_hide_video) {
            getAudioPlayer().stopPlayback();
            getAudioPlayer().setVisibility(GONE);
            try {
                removeView(getAudioPlayer());
            } catch (Exception e) {}
        }else if (getSharedVideoView() != null) {
            getSharedVideoView().stopPlayback();
            getSharedVideoView().setVisibility(GONE);
            removeView(getSharedVideoView());
        }
        removeView(pauseButton);
        if (defaultPlaceHolderBackground != null)
            removeView(defaultPlaceHolderBackground);
        isInPause = false;
        super.close();
    }


    /**
     * Asks VideoUrlCache to resolve source for obj_id. The callback replaces src with the result
     * and, when that result isn't null, resourceUri too; it then sets the audio flag and calls
     * ready().
     */
    private void decodedUrl(String obj_id, String source, final ReadyDelegate readyDelegate) {
        at = VideoUrlCache.getInstance(getContext()).getDecodedUrl(obj_id, source, new VideoUrlCache.Delegate() {
            @Override
            public void preAction() {
                readyDelegate.pre();
            }

            @Override
            public void triggerAction(String t_src) {
                src = t_src;

                if (src != null)
                    resourceUri = Uri.parse(src);


                // For example, a src ending in song.mp3 sets the flag, while clip.mp4 or a null
                // src clears it. The match is case-sensitive, so .MP3 is treated as video.
                have_to_hide_video = (src != null) && (src.endsWith(".mp3") || (src.endsWith(".wav")) || (src.endsWith(".aiff")) || (src.endsWith(".caf")))  ;

                urling = true;
                readyDelegate.ready();
            }
        });
    }


    /////////////////////////////////////// MEASURE VIDEO ///////////////////////////////////

    private Rect getCorrectAspectRectForMovie(int parentWidth, int parentHeight,
                                              int pMovieWidth, int pMovieHeight) {
        //Fill by default
        Point newDimensions = Utils.RectUtils.getScaledSizeToFillContainerSize(new Point(parentWidth, parentHeight), new Point(pMovieWidth, pMovieHeight));

        // Scales the movie size with the fill-container helper and centers it on the parent's
        // midpoint, e.g. (500, 300) for a 1000x600 parent. Returns null when the helper gives no
        // size.
        Rect rect = null;
        if (newDimensions != null) {
            rect= new Rect(0, 0, newDimensions.x, newDimensions.y);

            Utils.RectUtils.setCenter(rect, Math.round(parentWidth / 2.0f), Math.round(parentHeight / 2.0f));
        }

        return rect;
    }



    /////////////////////////////////////////////// INIT ////////////////////////////////////////////////
    private VideoView getSharedVideoView() {
        // The VideoView comes from Shared rather than being owned here, so it may still sit in
        // another parent; freevideoview detaches it.
        return Shared.getEmbeddedVideoView(getContext());
    }

    public boolean hideControls() {
        return hideControls;
    }

    /**
     * src must already hold the resolved URL, so this runs only after decodedUrl's callback.
     */
    private void initAudioStreaming(MyMediaPlayerController.MyMediaPlayerControllerDelegate delegate) {
        addView(getAudioPlayer());
        getAudioPlayer().layout(0,0, getWidth(), getHeight());
        getAudioPlayer().setup(src, delegate);
    }

    private void audioAppear() {
        getAudioPlayer().showMediaController();
    }

    @Override
    public void onAppear(ObjectEvents.VisibilityChangeType visibilityChange) {
        super.onAppear(visibilityChange);
        // Placeholder and button are rebuilt each time the object appears.
        reset_layout();
    }


    @Override
    public void onClick(View v) {
        setPlaying(true);
        super.onClick(v);
    }

    @Override
    public void onDisappear(ObjectEvents.VisibilityChangeType visibilityChange) {
        super.onDisappear(visibilityChange);
        // Leaving view always tries to stop playback; any error is ignored.
        try {
            stop();
        } catch (Exception e) {}
    }



    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Placeholder and pause button always cover the full view; the player is then placed by
        // the audio flag.
        if (defaultPlaceHolderBackground!= null) defaultPlaceHolderBackground.layout(0, 0, getWidth(), getHeight());

        if (pauseButton != null)
            pauseButton.layout(0, 0, getWidth(), getHeight());

        if (!have_to_hide_video)
            layoutVideo(changed, left, top, right, bottom);
        else
            layoutAudio(changed, left, top, right, bottom);
    }

    private void layoutVideo(boolean changed, int left, int top, int right, int bottom) {
        // Uses the size recorded by videoSetupSize; both values are 0 until a video has been
        // prepared.
        Rect videoRect = getCorrectAspectRectForMovie(right - left, bottom - top, movieWidth, movieHeight);
        getSharedVideoView().layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);

        getSharedVideoView().requestFocus();

        bringChildToFront(getSharedVideoView());
        getSharedVideoView().requestLayout();
    }

    private void layoutAudio(boolean changed, int left, int top, int right, int bottom) {
        getAudioPlayer().layout(0,0, getWidth(), getHeight());

        try {
            bringChildToFront(getAudioPlayer());
        }catch (Exception e) {}
        getAudioPlayer().requestLayout();
    }


    /**
     * Three cases. Playing with clickToSkip stops and hides. Playing otherwise either shows the
     * controller or pauses and shows the icon, depending on hideControls. Not playing resumes or
     * restarts, hides the default images and clears the icon.
     */
    private void pauseVideo() {
        if (getSharedVideoView() != null)
            if ( (playing()) && (clickToSkip()) ) {
                setPlaying (false);
                setHidden(true);
            } else if (playing()) {
                if (hideControls == false) {
                    if (mediaController != null) {
                        mediaController.show();
                    }
                } else {
                    getSharedVideoView().pause();
                    isInPause = true;
                    if ((pauseButton != null) && (pauseDrawable != null)) {
                        pauseButton.setImageDrawable(pauseDrawable);
                    }
                }
            } else {
                // After hiding, playback was stopped, so a full setPlaying(true) runs URL
                // resolution again; otherwise start() resumes the paused VideoView.
                if (play_from_start)
                    setPlaying(true);
                else
                    getSharedVideoView().start();

                hideDefaultImages();

                play_from_start = false;

                isInPause = false;
                pauseButton.setImageDrawable(null);
            }
    }

    private void pauseAudio() {
        if ((playing()) && (clickToSkip())) {
            setPlaying (false);
        } else {
            getAudioPlayer().pause();
            isInPause = true;
            if ((pauseButton != null) && (pauseDrawable != null)) {
                pauseButton.setImageDrawable(pauseDrawable);
            } else {
                getAudioPlayer().start();

                isInPause = false;
                pauseButton.setImageDrawable(null);
            }
        }
    }

    /**
     * Taps act only on video; with the audio flag set this does nothing.
     */
    public void pause() {
        if (!have_to_hide_video) {
            pauseVideo();
        }
    }

    @Override
    public boolean playing()  {

        // Asks whichever player the audio flag selects; returns false when Shared gives no
        // VideoView.
        if (have_to_hide_video) {
            return getAudioPlayer().isPlaying();
        } else {
            if (getSharedVideoView() != null)
                return getSharedVideoView().isPlaying();
        }
        return false;
    }

    public void setClickToSkip(boolean b) { clickToSkip = b; }


    @Override
    public void setContentMode(FadeImageView.FadeImageViewContentMode contentMode) {
        // The requested mode is ignored: original size with the built-in placeholder,
        // aspect-preserving otherwise.
        if (defaultPlaceHolder)
            super.setContentMode(FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeOriginal);
        else
            super.setContentMode(FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio);
    }

    public void setHideControls(boolean s) {
        hideControls = s;
    }

    @Override
    public void setPlaying(boolean playing) {
        if (playing == true) {

            // A URL source while the device is offline only shows a toast and starts nothing.
            if ( (OnLineDialogManager.isAnUrl(resourceUri)) && (!Utils.Device.isOnline(getContext())) )
                OnLineDialogManager.showOffLineToast(getContext());
            else {
                // Any earlier audio controller is stopped and detached before a new one replaces
                // it.
                if (mpc != null) {
                    mpc.stopPlayback();
                    removeView(mpc);
                }
                mpc = new MyMediaPlayerController(getContext());

                getSharedVideoView();
                try {
                    // Inside a ReaderActivity the page shows progress and other videos are
                    // stopped. Elsewhere, or if that throws, triggerAction starts this one directly.
                    if (getContext() instanceof ReaderActivity) {
                        ReaderActivity ra = ((ReaderActivity) getContext());
                        ra.getCurrentPage().addProgress(this);
                        ra.stopOtherVideos(this);
                    } else
                        triggerAction();
                } catch (Exception e) { triggerAction(); }
            }
        } else
            close();
    }


    /**
     * Resolution is asynchronous, so the audio or video setup runs in ready(), only after src and
     * the audio flag are set.
     */
    private void setupAndStart(final boolean shouldStart) {
        decodedUrl(this.obj_id, this.src, new ReadyDelegate() {
            @Override
            public void ready() {
                if (have_to_hide_video)
                    setupAndStartAudio(shouldStart);
                else
                    setupAndStartVideo(shouldStart);
            }

            @Override
            public void pre() {

            }
        });
    }


    /**
     * preparing clears the pause state and placeholder and removes the page's progress indicator;
     * completing either replays or reports the end.
     */
    private void setupAndStartAudio(boolean shouldStart) {

        initAudioStreaming(new MyMediaPlayerController.MyMediaPlayerControllerDelegate()
        {
            @Override
            public void preparing(MediaPlayer mp) {
                isInPause = false;
                hideDefaultImages();
                try {
                    ((ReaderActivity) getContext()).getCurrentPage().removeProgress();
                }catch(Exception e){}
            }

            @Override
            public void completing() {
                // Only a value of 1 replays; any other value, such as 0 or 2, ends playback.
                if (getMediaInLoop() != 1) {
                    onPlaybackFinished();
                } else {
                    getAudioPlayer().start();
                }
            }
        });


        if (shouldStart) {

            getAudioPlayer().setVisibility(VISIBLE);
            audioAppear();

            // Detaching before re-adding keeps addView from failing on a button that already has a
            // parent. Bringing the player and then the button to front leaves the button on top to
            // catch taps.
            if (pauseButton.getParent() != null)
                removeView(pauseButton);
            addView(pauseButton);
            bringChildToFront(getAudioPlayer());
            bringChildToFront(pauseButton);
        }
    }




    /**
     * Detaches the VideoView from its current parent so this view can add it. When there is no
     * parent, the cast yields null and the resulting exception is ignored.
     */
    private void freevideoview() {
        try {
            ViewGroup vg = ((ViewGroup) getSharedVideoView().getParent());
            vg.removeView(getSharedVideoView());
        } catch (Exception e) {}
    }
    /**
     * Always moves the VideoView into this object, hidden. Only with shouldStart does it show the
     * view, wire the listeners and load resourceUri. setHidden(false) passes false just to reclaim
     * the view.
     */
    private void setupAndStartVideo(boolean shouldStart) {
        freevideoview();
        getSharedVideoView().setMediaController(null);
        getSharedVideoView().layout(0, 0, getWidth(), getHeight());
        addView(getSharedVideoView());
        getSharedVideoView().setVisibility(GONE);

        if (shouldStart) {

            getSharedVideoView().setVisibility(VISIBLE);

            if (pauseButton.getParent() != null)
                removeView(pauseButton);
            addView(pauseButton);
            bringChildToFront(getSharedVideoView());
            bringChildToFront(pauseButton);

            getSharedVideoView().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        ((ReaderActivity) getContext()).getCurrentPage().removeProgress();
                    } catch (Exception e) {}

                    // Sizes the view from the real video dimensions before playback starts.
                    videoSetupSize(mp);
                    isInPause = false;
                    hideDefaultImages();


                    if (hideControls == false) {

                        mediaController = new MyMediaController(getContext());
                        ((MyMediaController) mediaController).setListener(new MyMediaController.OnMediaControllerInteractionListener() {
                            @Override
                            public void onRequestFullScreen() {
                                Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
                                intent.putExtra("clickToSkip", false);
                                intent.putExtra("resourceUri", src);

                                // The current position is passed so the fullscreen player can
                                // continue from the same point.
                                int cp = getSharedVideoView().getCurrentPosition();

                                intent.putExtra("currentPosition", cp);
                                intent.putExtra("fromembedded", true);
                                getContext().startActivity(intent);
                            }
                        });
                        getSharedVideoView().setMediaController(mediaController);
                        getSharedVideoView().requestFocus();
                        mediaController.setAnchorView(getSharedVideoView());
                        mediaController.show();
                    }

                    getSharedVideoView().start();

                }
            });

            getSharedVideoView().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Same loop rule as audio: only getMediaInLoop() == 1 restarts.
                    if (getMediaInLoop() != 1) {
                        onPlaybackFinished();
                    } else {
                        getSharedVideoView().start();
                    }
                }
            });

            // The URI is set last, so both listeners are in place before preparation begins.
            if (resourceUri != null)
                getSharedVideoView().setVideoURI(resourceUri);
        }
    }

    private void stopVideo() {
        if (getSharedVideoView() != null)
            getSharedVideoView().stopPlayback();

        DLog.d("STOP", "video in stop");
        removeView(getSharedVideoView());
        getSharedVideoView().setMediaController(null);
    }

    private void stopAudio() {
        getAudioPlayer().stopPlayback();
        DLog.d("STOP", "audio in stop");

        try {
            removeView(getAudioPlayer());
        } catch (Exception e) {}
    }

    public void stop() {
        try {
            // Cancels the pending URL resolution first, then stops the player the flag selects and
            // removes the page's progress indicator. An exception in any step ends the sequence
            // quietly.
            at.cancel(true);
            if (have_to_hide_video) {
                stopAudio();
            } else {
                stopVideo();
                removeView(mediaController);
            }
            ((ReaderActivity)getContext()).getCurrentPage().removeProgress();
        } catch (Exception e) {}
    }

    @Override
    public void setHidden(final boolean hidden) {
        // The base state changes at once, but the view work is posted to the UI thread, and the
        // context must be an Activity. Hiding stops the VideoView, marks play_from_start and
        // rebuilds the placeholder. Showing moves the VideoView back in without starting it.
        super.setHidden(hidden);
        Activity act = (Activity) getContext();
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (hidden) {
                    play_from_start = true;
                    if (getSharedVideoView() != null)
                        getSharedVideoView().stopPlayback();

                    reset_layout();
                } else {
                    setupAndStartVideo(false);
                }
            }
        });
    }

    public void triggerAction() {
        // Clears earlier playback, reclaims the video view, sends analytics and then begins
        // resolution and playback; an IllegalStateException from setup is ignored.
        close();
        setHidden(false);
        sendAnalytics();
        try {
            setupAndStart(true);
        } catch (IllegalStateException e) {}
    }

    private void videoSetupSize(MediaPlayer mp) {
        movieWidth = mp.getVideoWidth();
        movieHeight = mp.getVideoHeight();


        // For example, an audio-only stream reports 0x0 and is laid out as 16:9; a 1920x1080 video
        // in an 800x600 view is scaled by the fill helper and centered.
        if (movieWidth == 0 || movieHeight == 0) {
            movieWidth = 16;
            movieHeight = 9;

        }

        Rect videoRect = getCorrectAspectRectForMovie(getWidth(), getHeight(), movieWidth, movieHeight);
        if (videoRect != null) {
            getSharedVideoView().layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
        }
    }

}
