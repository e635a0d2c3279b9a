/*
 * Audio media object that plays resourceUri through a MediaPlayer created on demand, and leaves
 * layout, visibility and click handling to MediaObject. setPlaying(true) calls sendAnalytics and
 * starts playback only when no player is currently playing. Stopping through setPlaying(false), or
 * reaching the end of the audio, goes through close, which stops, releases and nulls the player,
 * so the next play builds a fresh one. The completion listener routes into onPlaybackFinished,
 * which closes first and then notifies the superclass.
 */
package it.quariza.objects;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import it.quariza.objects.fadeimageview.FadeImageView;

import java.util.List;
import java.util.Map;

public class AudioObject extends MediaObject implements ActionableObject.Actionable {

    private MediaPlayer mediaPlayer;
    private Context context;

    public AudioObject(
            List<String> relativePath,
            String src,

            String basepath,
            Map<String, BaseObject> targets,

            Context context,
            boolean started,
            boolean withTouch)
                {
                    super(relativePath, src, basepath, targets, context, started, withTouch);
                    // The application context is stored instead of the given one, so the player
                    // later created from it is tied to the application rather than to one
                    // activity.
                    this.context = context.getApplicationContext();
                }



    private void setupAndStart(boolean start)
    {
        if (this.mediaPlayer == null) {
            // MediaPlayer.create returns null when the source cannot be prepared, hence the null
            // check below. The completion listener is attached again on every call.
            this.mediaPlayer = MediaPlayer.create(this.context, resourceUri);
        }

        if (this.mediaPlayer != null) {

            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    AudioObject.this.onPlaybackFinished();
                }
            });

            if (start) {
                this.mediaPlayer.start();
            }
        }
    }

    @Override
    public void close()
    {
        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    @Override
    public void setPlaying(boolean play) {
        if (play) {
            // Calling play while already playing does nothing, so sendAnalytics is not called
            // twice for one playback.
            if ((this.mediaPlayer == null) || (!this.mediaPlayer.isPlaying())) {
                sendAnalytics();
                setupAndStart(true);
            }
        } else {
            // close() clears the player, so check its state first
            boolean wasPlaying = (this.mediaPlayer != null) && this.mediaPlayer.isPlaying();
            close();
            if (wasPlaying) {
                // The finish callback runs only when audio was actually playing, so stopping an
                // idle object does not report a finished playback.
                onPlaybackFinished();
            }
        }
    }

    @Override
    public boolean playing() {
        return (this.mediaPlayer != null) ? this.mediaPlayer.isPlaying() : false;
    }

    @Override
    public void onPlaybackFinished() {
        // close does nothing when the player is already null, so this path is the same whether it
        // comes from completion or from setPlaying(false).
        close();
        super.onPlaybackFinished();
    }

    @Override
    public void onAppear(ObjectEvents.VisibilityChangeType visibilityChange) {
        super.onAppear(visibilityChange);

    }

    @Override
    public void onDisappear(ObjectEvents.VisibilityChangeType visibilityChange) {
        super.onDisappear(visibilityChange);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setContentMode(FadeImageView.FadeImageViewContentMode contentMode) {
        // Ignores the requested mode and always passes keep-aspect-ratio to the superclass.
        super.setContentMode(FadeImageView.FadeImageViewContentMode.FadeImageViewContentModeKeep_Aspect_Ratio);
    }


}
