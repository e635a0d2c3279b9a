package it.quariza.objects.videoembedded;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import it.quariza.R;

/**
 * The standard playback controls plus a button that asks for the video in full screen.
 */
public class MyMediaController extends MediaController {

	public interface OnMediaControllerInteractionListener {
		void onRequestFullScreen();
	}

	private OnMediaControllerInteractionListener mListener;

	public MyMediaController(Context context) {
		super(context);
	}

	public void setListener(OnMediaControllerInteractionListener listener) {
		mListener = listener;
	}

	/**
	 * The controls are rebuilt on every anchoring, so the button is added back each time.
	 */
	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);
		Button fullScreen = new Button(getContext());
		fullScreen.setText(R.string.video_full_screen);
		fullScreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) mListener.onRequestFullScreen();
			}
		});
		addView(fullScreen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
	}
}
