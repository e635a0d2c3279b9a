/*
 * Plays a video fullscreen in a VideoView placed inside a RelativeLayout that onCreate builds.
 * onCreate reads the intent extras: skip-on-tap, source string, start position and whether the
 * video comes from an embedded player. onResume resolves the source, adds the view and wires the
 * listeners. A non-embedded source goes through VideoUrlCache, and onResume loops until the
 * callback sets resourceUri and urling. An embedded source is parsed directly, and playback seeks
 * to the saved position before starting. A statically held FullscreenVideoObject is notified once
 * when playback completes, is skipped or is interrupted. The screen saver is locked from onCreate
 * to onStop.
 */
package it.quariza.objects;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import it.quariza.objects.videoembedded.VideoUrlCache;
import it.quariza.reader.OnLineDialogManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeQuarizaApplication;
import it.quariza.utils.DLog;

import java.lang.ref.WeakReference;

public class FullscreenVideoActivity extends FullscreenObjectActivity {

    public static final String FROMEMBEDDED_INTENT_KEY = "fromembedded";
    public static final String CLICKTOSKIP_INTENT_KEY = "clickToSkip";
    public static final String RESOURCEURI_INTENT_KEY = "resourceUri";
    public static final String CURRENTPOSITION_INTENT_KEY = "currentPosition";
    public static final String FULLSCREENVIDEO_OBJECT_KEY = "fullScreenVideoObject";
    private boolean clickToSkip = false;
    private String uri;
    /**
     * volatile makes the write from the VideoUrlCache callback visible to the loop in onResume
     * that waits on it.
     */
    volatile boolean urling = false;

    private boolean fromEmbedded = false;
    /**
     * The position in milliseconds, passed to VideoView.seekTo for embedded sources.
     */
    private int currentPosition = 0;
    private Uri resourceUri;
    private VideoView videoView;
    RelativeLayout relLay;
    ProgressBar bar_view;

    @Override
    public String getPreferenceKeyForFreeRotation() {
        return "free_rotation_fullscreen_video";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.gc();
        // The screen saver is unlocked again in onStop.
        ReaderActivity.lockScreenSaver(true);
        try {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            if (intent != null) {
                clickToSkip = intent.getBooleanExtra(CLICKTOSKIP_INTENT_KEY, false);
                uri = intent.getStringExtra(RESOURCEURI_INTENT_KEY);
                currentPosition = intent.getIntExtra(CURRENTPOSITION_INTENT_KEY, 0);
                fromEmbedded = intent.getBooleanExtra(FROMEMBEDDED_INTENT_KEY, false);
                relLay = new RelativeLayout(this);
                setContentView(relLay);
            }
        } catch (IllegalStateException e) {
            finish();
        }
    }

    /**
     * One static reference is shared by every instance, and the last registration wins. It is
     * weak, so the activity does not keep the object alive.
     */
    private static WeakReference<FullscreenVideoObject> videoObject = null;

    public static void setFullscreenVideoObject(FullscreenVideoObject videoObject) {
        // A null argument is ignored and leaves any earlier registration in place.
        if (videoObject != null)
            FullscreenVideoActivity.videoObject = new WeakReference<>(videoObject);
    }

    private void playbackFinished() {
        try {
            // The player is torn down first. The notification is then posted through a Handler on
            // the current thread, so it runs after the current callback returns, and the reference
            // is cleared so the object is notified only once per registration.
            videoView.stopPlayback();
            videoView.setMediaController(null);
            relLay.removeView(videoView);
            if (videoObject != null) {
                final FullscreenVideoObject obj = videoObject.get();
                if (obj != null) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            obj.onPlaybackFinished();
                            DLog.d(FullscreenVideoActivity.class.getSimpleName(), "onPlayBackFinished");
                            try {
                                videoObject.clear();
                            } catch (Exception e) {
                            }
                            videoObject = null;
                        }
                    });
                }
            }
        } catch (IllegalStateException e) {

        }
    }

    public void addProgress() {
        // Removing the bar first stops the same ProgressBar from being added twice, which addView
        // rejects for a child that already has a parent. Errors, such as a missing layout, are
        // ignored.
        removeProgress();
        if (bar_view == null)
            bar_view = new ProgressBar(this);
        try {
            bar_view.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            bar_view.setLayoutParams(lp);
            relLay.addView(bar_view);
            bar_view.setVisibility(View.VISIBLE);
            bar_view.requestLayout();
            relLay.bringChildToFront(bar_view);
            relLay.requestLayout();
        } catch (Exception e) {
        }
    }

    public void removeProgress() {
        try {
            relLay.removeView(bar_view);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the activity ends playback and notifies the object if the video was still
        // playing.
        stopAndExit();
    }

    @Override
    protected void onResume() {
        // superclass
        super.onResume();
        // imposto il progress per il downloading, se è un url
        if (OnLineDialogManager.isAnUrl(uri)) {
            // The spinner appears only for URL sources and is removed once the player is prepared
            // or a seek finishes.
            addProgress();
        }
        // decodifico l'eventuale url
        if (uri != null) {
            // The flag is reset before each decode, so the loop below waits for the new result
            // rather than an earlier one.
            urling = false;
            // Non-embedded sources are decoded and the loop waits until triggerAction sets urling.
            // The else belongs to the second if, so embedded sources are parsed directly.
            if (!fromEmbedded)
                decodedUrl(uri);
            // sincronizzo per l'attesa della decodifica dell'url
            if (!fromEmbedded)
                while (!urling) {
                    // attesa che decodedUrl sblocchi il ciclo
                }
            else
                resourceUri = Uri.parse(uri);
        }
        // The VideoView is reused across resumes.
        if (videoView == null)
            videoView = new VideoView(this);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Any playback error closes the activity. Returning true marks the error as
                // handled, so MediaPlayer does not call the completion listener as well.
                finish();
                return true;
            }
        });

        videoView.setVideoURI(resourceUri);
        RelativeLayout.LayoutParams vidParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        vidParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(vidParams);
        // Removing the view first stops a VideoView reused from an earlier resume from being added
        // twice.
        relLay.removeView(videoView);
        relLay.addView(videoView);
        // This keeps a visible spinner above the freshly added video.
        if (bar_view != null && bar_view.getVisibility() == View.VISIBLE)
            relLay.bringChildToFront(bar_view);
        relLay.setBackgroundColor(Color.BLACK);

        // In skip mode a transparent full-screen button covers the video: a tap ends playback and
        // closes the activity, and no media controls are attached. Otherwise the standard
        // MediaController is shown.
        if (clickToSkip) {
            Button skipButton = new Button(this);
            skipButton.setBackgroundColor(Color.TRANSPARENT);
            skipButton.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            skipButton.setSoundEffectsEnabled(false);
            relLay.addView(skipButton);
            skipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    playbackFinished();
                    finish();
                }
            });
        } else {
            videoView.setMediaController(new MediaController(this));
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {

                // An embedded video seeks to the saved position and starts in onSeekComplete; any
                // other video starts at once. The spinner is removed in both cases.
                if (fromEmbedded)
                    videoView.seekTo(currentPosition);
                else
                    videoView.start();

                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        removeProgress();
                        videoView.start(); // al termine del seek avvia il player
                    }
                });
                removeProgress();
            }
        });

        // The completion listener is attached only if an object is registered when onResume runs.
        if (videoObject != null) {
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    playbackFinished();
                    finish();
                }
            });
        }

    }

    @Override
    protected void onStop() {
        // This releases the lock taken in onCreate.
        ReaderActivity.lockScreenSaver(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Playback stops and the object is notified before the default back handling finishes the
        // activity.
        stopAndExit();
        super.onBackPressed();
    }

    private void stopAndExit() {
        try {
            // Only a video that is still playing triggers the notification, so pausing after
            // completion or skip does not notify again.
            if (videoView.isPlaying())
                playbackFinished();
        } catch (IllegalStateException e) {
        }
    }

    private void decodedUrl(final String url) {
        // The "FULL_" prefix gives fullscreen decodes their own cache key: url "v1" is stored as
        // "FULL_v1".
        String cacheId = "FULL_" + url;
        VideoUrlCache.getInstance(TreeQuarizaApplication.getReaderReferenceInstance()).getDecodedUrlFullScreen(cacheId, url, new VideoUrlCache.Delegate() {

            @Override
            public void triggerAction(String url) {
                // resourceUri is set before urling, so the waiting loop sees the URI as soon as
                // the flag turns true.
                FullscreenVideoActivity.this.resourceUri = Uri.parse(url);
                urling = true;
            }

            @Override
            public void preAction() {

            }
        });
    }

}
