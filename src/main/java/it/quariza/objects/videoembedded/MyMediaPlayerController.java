/*
 * Wraps a MediaPlayer as a MediaController.MediaPlayerControl. setup first releases any previous
 * player, then builds a new one with prepare, completion and buffering listeners, and prepares it
 * asynchronously. The controls, made on the first showMediaController call, call back into this
 * view, whose player calls wait on mPrepared. Until onPrepared runs they do nothing or return 0.
 */
package it.quariza.objects.videoembedded;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.MediaController;

import it.quariza.utils.DLog;

/**
 * Streams an audio source with its own MediaPlayer and shows the standard controls over this
 * view. Playback starts as soon as the source is prepared.
 */
public class MyMediaPlayerController extends FrameLayout implements MediaController.MediaPlayerControl {

	public interface MyMediaPlayerControllerDelegate {
		void preparing(MediaPlayer mp);

		void completing();
	}

	private MediaPlayer mPlayer;
	private MediaController mController;
	/**
	 * Set only in onPrepared and cleared in stopPlayback; every player call in the control methods
	 * below checks it first.
	 */
	private boolean mPrepared = false;
	private int mBufferPercent = 0;

	public MyMediaPlayerController(Context context) {
		super(context);
	}

	public void setup(String src, final MyMediaPlayerControllerDelegate delegate) {
		// Releasing the old player first means that calling setup again leaves only one player
		// alive.
		stopPlayback();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				mp.start();
				if (delegate != null) delegate.preparing(mp);
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (delegate != null) delegate.completing();
			}
		});
		mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				mBufferPercent = percent;
			}
		});
		try {
			mPlayer.setDataSource(src);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			// an unreadable source leaves the player silent, as a failed preparation would
			DLog.e(MyMediaPlayerController.class.getSimpleName(), "cannot play " + src);
		}
	}

	public void showMediaController() {
		// Created and anchored to this view once; later calls only show it again.
		if (mController == null) {
			mController = new MediaController(getContext());
			mController.setMediaPlayer(this);
			mController.setAnchorView(this);
		}
		mController.show();
	}

	public void stopPlayback() {
		if (mController != null) mController.hide();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Reset along with the player, so the control methods report 0 and start nothing until the
		// next source is prepared.
		mPrepared = false;
		mBufferPercent = 0;
	}

	@Override
	public void start() {
		if (mPrepared) mPlayer.start();
	}

	@Override
	public void pause() {
		if (mPrepared && mPlayer.isPlaying()) mPlayer.pause();
	}

	@Override
	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	@Override
	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (mPrepared) mPlayer.seekTo(pos);
	}

	@Override
	public int getBufferPercentage() {
		// Not guarded by mPrepared: it is the last percentage the buffering listener reported, or
		// 0 after stopPlayback.
		return mBufferPercent;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return mPrepared ? mPlayer.getAudioSessionId() : 0;
	}
}
