/*
 * Abstract base for page objects: an animated image view that plays a list of default images, with
 * a full-size transparent button on top to receive taps. The constructor adds that button and then
 * hands the default images to the parent animation. Each default-image setter stores its value and
 * also forwards it to the animation, so the getters report what is applied. onAppear and
 * onDisappear restore the hidden and playing states given at construction. prepareForActionType
 * can hold an action until images finish loading: it stores the action and starts loading, and
 * onImageLoadingComplete fires the action once and clears it.
 */
package it.quariza.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import it.quariza.objects.fadeimageview.FadeImageView;
import it.quariza.pages.ObjectElement;
import it.quariza.utils.PixelRect;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseObject extends FadeImageView implements View.OnClickListener, ObjectEvents {

	/**
	 * The list is kept by reference, not copied; setDefaultImages replaces it and pushes it to the
	 * animation.
	 */
	protected List<String> defaultImages = new ArrayList<String>();
	private float defaultImagesTime = 1.0f;
	private int defaultImagesLoop;
	private FadeImageView.FadeImageViewLoopType defaultImagesLoopType = FadeImageView.FadeImageViewLoopType.NORMAL;
	private int zOrder = 0;
	private int debugPage = 0;
	/**
	 * Both initial states are taken from the constructor and reapplied by onAppear, onDisappear
	 * and setHidden each time the object appears or disappears.
	 */
	protected boolean initialHiddenState = false;
	protected boolean initialPlayingState = false;

	/**
	 * Set only when a HIDDEN action targets an object that is currently hidden; it is held until
	 * the next onImageLoadingComplete. A second such call made before loading ends replaces the
	 * first action.
	 */
	private ActionableObject.Action pendingSetHiddenFalseAction = null;
	private boolean mAddedToView = false;
	/**
	 * Conserva l'elemento dell'oggetto.
	 */
	private ObjectElement mObjectElement;

	public BaseObject(List<String> defaultImages, Context context, boolean playing, boolean hidden) {
		super(context, null, 0);

		// aggiungo il bottone che gestisce tutti gli eventi degli oggetti
		eventsButton = new ObjectEventsButton(this, getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		eventsButton.setLayoutParams(params);
		eventsButton.setBackgroundColor(Color.TRANSPARENT);
		eventsButton.setOnClickListener(this);
		eventsButton.setSoundEffectsEnabled(false);
		// setOnClickListener marks a view clickable, so this call has to come after it; the
		// overlay then stays non-clickable until a subclass such as ButtonObject enables it in
		// setActions.
		eventsButton.setClickable(false);
		addView(eventsButton);
		bringChildToFront(eventsButton);

		// The images are installed here, after the overlay exists, so the animation has content
		// before the first onAppear.
		setDefaultImages(defaultImages);
		initialPlayingState = playing;
		initialHiddenState = hidden;
	}

    private PixelRect originalFrame;

    public PixelRect getOriginalFrame() {
        return this.originalFrame;
    }

    public void setOriginalFrame(PixelRect originalFrame) {
        this.originalFrame = originalFrame;
    }

    protected ObjectEventsButton eventsButton;

	// INHERITANCE

	public abstract boolean interceptReaderTouchEvent();

	// UTILITY

	public boolean isURL(String path) {
		path = path.toUpperCase();
		return (path.startsWith("HTTP") || path.startsWith("RTSP"));
	}

	public void addedToSuperView() {
	}

	/**
	 * Calls to bringToFront leave this object's position among its siblings unchanged.
	 */
	@Override
	public void bringToFront() {} // disabilitato

	// DEFAULT IMAGES

	public void hideDefaultImages() {
		// The animation is stopped first and then given an empty list, so nothing is shown.
		// showDefaultImages reinstalls the stored list.
		super.stopAnimating(true);
		super.setImagesAnimation(new ArrayList<String>());
	}

	public void showDefaultImages() {
		super.setImagesAnimation(defaultImages);
		super.startAnimating();
	}

	public List<String> defaultImages() {
		return defaultImages;
	}
	public void setDefaultImages(List<String> defaultImages) {
		this.defaultImages   = defaultImages;
		super.setImagesAnimation(this.defaultImages);
	}
	public float defaultImagesTime() {
		return defaultImagesTime;
	}
	public void setDefaultImagesTime(float defaultImagesTime) {
		this.defaultImagesTime = defaultImagesTime;
		super.setAnimationDuration(this.defaultImagesTime);
	}
	public int defaultImagesLoop() {
		return defaultImagesLoop;
	}
	public void setDefaultImagesLoop(int defaultImagesLoop) {
		this.defaultImagesLoop = defaultImagesLoop;
		super.setLoops(this.defaultImagesLoop);
	}
	public FadeImageView.FadeImageViewLoopType defaultImagesLoopType() {
		return defaultImagesLoopType;
	}
	public void setDefaultImagesLoopType(FadeImageView.FadeImageViewLoopType defaultImagesLoopType) {
		this.defaultImagesLoopType = defaultImagesLoopType;
		super.setImagesLoopType(this.defaultImagesLoopType);
	}

	// MISC

	public int zOrder() {
		return zOrder;
	}
	public void setzOrder(int zOrder) {
		this.zOrder = zOrder;
	}

	public void setDebugPage(int page) {
		this.debugPage = page;
	}

	public boolean initialHiddenState() {
		return initialHiddenState;
	}
	public void setInitialHiddenState(boolean initialHiddenState) {
		this.initialHiddenState = initialHiddenState;
	}

	public boolean initialPlayingState() {
		return initialPlayingState;
	}
	public void setInitialPlayingState(boolean initialPlayingState) {
		this.initialPlayingState = initialPlayingState;
	}

	// SCRIPTABLE

	public float objX() {
		return getX();
	}
	/**
	 * The value is scaled and rounded to whole pixels: with objX 10.4 and scale 2, 20.8 becomes
	 * 21. objX() returns the raw pixel position, so after setObjX(10) at scale 2 it reads 20.
	 */
	public void setObjX(float objX) {
		setX(Math.round(objX * scale()));
	}

	public float objY() {
		return getY();
	}
	public void setObjY(float objY) {
		setY(Math.round(objY * scale()));
	}

	/**
	 * This reads the laid-out size in pixels, which is 0 before the first layout pass.
	 */
	public float objW() {
		return getWidth();
	}
	public void setObjW(float objW) {
	}

	public float objH() {
		return getHeight();
	}
	public void setObjH(float objH) {
	}

	// OBJECT EVENTS BUTTON

	@Override
	public void onClick(View v) {}

	@Override
	public void onAppear(VisibilityChangeType visibilityChange) {
		setHidden(initialHiddenState);
		if (initialPlayingState) {
			super.setPlaying(true);
			startAnimating();
		}

	}

	@Override
	public void onDisappear(VisibilityChangeType visibilityChange) {
		// When the object started hidden, it is hidden again here, so the next onAppear starts
		// from the same state.
		stopAnimating(true);
		super.setPlaying(false);
		if (initialHiddenState) {
			setHidden(true);
		}
	}

	@Override
	public void onClick() {
	}

	// SET HIDDEN

	@Override
	public void setHidden(boolean hidden) {
		// The guard skips the work when the state is unchanged. Showing an object whose initial
		// state was playing restarts playback. The overlay becomes GONE while the object is
		// hidden, so a hidden object takes no taps.
		if(hidden() != hidden) {
			super.setHidden(hidden);
			//se l'oggetto viene mostrato e aveva lo stato di playing iniziale riattivo l'animazione
			if(hidden == false && initialPlayingState)
				setPlaying(true);
			eventsButton.setVisibility(hidden ? GONE : VISIBLE);
		}
	}

	// UTILS

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (eventsButton != null)
			eventsButton.layout(0, 0, getWidth(), getHeight());
	}

	// ACTIONS

	public void prepareForActionType(ActionableObject.ActionType type, ActionableObject.Action action) {
		switch (type) {
			case HIDDEN:
				// A HIDDEN action on a visible object is ready at once. On a hidden object it
				// waits for loadAndDisplayImages to finish. Every other action type is ready
				// immediately.
				if (hidden() == false) {
					action.onReady();
				} else {
					/* l'oggetto e' nascosto, l'azione viene eseguita
					 * al termine del caricamento delle immagini (onImageLoadingComplete)
					 */
					pendingSetHiddenFalseAction = action;
					loadAndDisplayImages(false);
				}
				break;

			default:
				action.onReady();
				break;
		}
	}

	@Override
	protected void onImageLoadingComplete() {
		super.onImageLoadingComplete();

		// dispatch dell'azione di setHidden
		if (pendingSetHiddenFalseAction != null) {
			pendingSetHiddenFalseAction.onReady();
		}
		// Clearing the action after dispatch keeps later image loads from firing it again.
		pendingSetHiddenFalseAction = null;
	}

	@Override
	protected void finalize() throws Throwable {
	}

	public void setOblectElement(ObjectElement obj) {
		mObjectElement = obj;
		
	}
	
	public ObjectElement getObjectElement() {
		return (mObjectElement != null) ? mObjectElement : null;
	}

	public void setAddedToView(boolean b) {
		mAddedToView = b;
	}
	
	public boolean getAddedToView() {
		return mAddedToView   ;
	}

}
