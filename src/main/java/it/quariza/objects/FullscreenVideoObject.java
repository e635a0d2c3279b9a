/*
 * Media object that plays its video in FullscreenVideoActivity instead of inline. A click, or an
 * appearance when the initial playing state is set, calls setPlaying(true). That builds an intent
 * with the click-to-skip flag and the resource URI, passes this object to the activity's static
 * setter and starts the activity. When the object is not hidden, the constructor adds a
 * transparent full-size placeholder and a transparent full-size button, and onLayout re-fits both
 * to the object's bounds. When playback finishes, the optional listener is told first, then the
 * inherited action handling runs.
 */
package it.quariza.objects;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.quariza.R;
import it.quariza.reader.OnLineDialogManager;
import it.quariza.utils.Utils;

import java.util.List;
import java.util.Map;

public class FullscreenVideoObject extends MediaObject {

    protected ImageButton pauseButton;
    protected Drawable pauseDrawable;
    protected ImageView defaultPlaceHolderBackground;
    protected boolean hideControls = false;
    protected boolean defaultPlaceHolder = false;
    private FullscreenVideoObjectPlaybackFinishedListener listener;

    private boolean mHidden = false;
    private boolean clickToSkip = false;

    public FullscreenVideoObject(List<String> defaultImages, String src, String basePath,
                                 Map<String, BaseObject> targets, boolean hideControls,
                                 Context context, boolean playing, boolean hidden) {

        super(defaultImages, src, basePath, targets, context, playing, hidden);

        // Kept so that close() hides the object again only when it was created hidden.
        mHidden = hidden;

        if (!hidden) { // se non è nascosto creo il placeholder e il pulsante di pausa
            this.defaultPlaceHolder = false;
            Drawable defaultDrawable = getResources().getDrawable(R.drawable.playvideo);

            // The colour is transparent, so with no default images only the play icon (if
            // controls are shown) is visible.
            ColorDrawable defaultColorDrawable = new ColorDrawable(Color.TRANSPARENT);
            // The background placeholder is built only when there are no default images; a null
            // list and an empty list are treated the same.
            if (defaultImages == null || defaultImages.size() == 0) {
                // default background
                defaultPlaceHolderBackground = new ImageView(getContext());
                defaultPlaceHolderBackground.setBackgroundDrawable(defaultColorDrawable);
                // The size may still be zero inside the constructor; onLayout repeats this once
                // real bounds are known.
                defaultPlaceHolderBackground.layout(0, 0, getWidth(), getHeight());
                addView(defaultPlaceHolderBackground);

                // The play icon is shown only when controls are visible, and only then is
                // defaultPlaceHolder set to true.
                if (!hideControls) {
                    defaultPlaceHolderBackground.setScaleType(ImageView.ScaleType.CENTER);
                    defaultPlaceHolderBackground.setImageDrawable(defaultDrawable);
                    defaultPlaceHolder = true;
                }
            }

            // Setting a click listener makes the full-size button clickable, so taps that land on
            // it are handled here and do nothing.
            pauseButton = new ImageButton(getContext());
            pauseButton.setSoundEffectsEnabled(false);
            pauseButton.layout(0, 0, getWidth(), getHeight());
            pauseButton.setBackgroundColor(Color.TRANSPARENT);
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // do nothing
                }
            });
            pauseButton.setScaleType(ImageView.ScaleType.CENTER);
            // pauseDrawable stays null when controls are hidden, so the alpha step below is
            // guarded by the same check.
            if (!hideControls)
                pauseDrawable = getResources().getDrawable(R.drawable.playvideo);
            if (!hideControls) {
                // An alpha of 229 out of 255 is about 90% opacity.
                pauseDrawable.setAlpha(229);
                pauseButton.setImageDrawable(null);
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed by hand at (0,0) with the full width and height, so they follow size
        // changes; both stay null for a hidden object.
        super.onLayout(changed, left, top, right, bottom);
        if (defaultPlaceHolderBackground != null) {
            defaultPlaceHolderBackground.layout(0, 0, getWidth(), getHeight());
        }
        if (pauseButton != null) {
            pauseButton.layout(0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void onClick(View v) {
        // The fullscreen activity is launched first, and then the inherited handler runs the
        // onClick actions.
        setPlaying(true);  // faccio partire il video a fullscreen
        super.onClick(v);
    }

    @Override
    public void close() {
        if (mHidden)
            setHidden(true);
    }

    public boolean clickToSkip() {
        return clickToSkip;
    }

    public void setClickToSkip(boolean mustClickForSkip) {
        this.clickToSkip = mustClickForSkip;
    }

    /**
     * Only true has an effect; false is ignored, because playback lives in the separate activity.
     * Nothing starts when resourceUri is null, which is the case when src was null. A URL source
     * while the device is offline shows the offline dialog instead of launching.
     */
    @Override
    public void setPlaying(boolean playing) {
        if (playing) {
            Intent intent = new Intent(getContext(), FullscreenVideoActivity.class);
            intent.putExtra("clickToSkip", clickToSkip());

            if (resourceUri != null) {
                if (OnLineDialogManager.isAnUrl(resourceUri) && !Utils.Device.isOnline(getContext())) {
                    // não está online
                    OnLineDialogManager.showOffLineDialog(getContext());
                } else {
                    sendAnalytics();
                    intent.putExtra("resourceUri", resourceUri.toString());
                    // The object is handed over before startActivity, so the activity can find it
                    // when it starts.
                    FullscreenVideoActivity.setFullscreenVideoObject(this);
                    getContext().startActivity(intent);
                }
            }
        }
    }

    @Override
    public boolean playing() {
        // Per ora false, ma mi preoccupa.. se proietto un altro video.
        // fullscrene e ritorno, quando clicco si riavvia?
        return false;
    }

    @Override
    public void onAppear(ObjectEvents.VisibilityChangeType visibilityChange) {
        // This override runs only the autoplay check and the onAppear actions; the inherited
        // onAppear chain is not called.
        if (initialPlayingState)
            setPlaying(true);

        // eseguo le azioni
        actionable.doAction("onAppear");
    }

    @Override
    public void onDisappear(ObjectEvents.VisibilityChangeType visibilityChange) {

        // eseguo le azioni
        actionable.doAction("onDisappear");
    }

    @Override
    public void onPlaybackFinished() {
        // The external listener is notified before the onPlaybackFinished actions run.
        if (listener != null) listener.playbackFinished(this);
        super.onPlaybackFinished();
    }

    public void setOnPlaybackFinishedListener(FullscreenVideoObjectPlaybackFinishedListener listener) {
        this.listener = listener;
    }

    public interface FullscreenVideoObjectPlaybackFinishedListener {
        void playbackFinished(FullscreenVideoObject video);
    }

}
