/*
 * A slide show view that moves through the frames held by its base class when the user drags or
 * flings on eventsButton. One of setSwipeToChange, setRotation360 or setPanToChange replaces the
 * click listener with a GestureDetector, and initEventsButtonListeners restores plain clicks.
 * setRotation360 and setPanToChange read mScaledWidth and mRotationDirection at call time, so
 * setScaledWidth and setRotationDirection must be called first. Actions given to setActions run
 * through an ActionableObject on appear, disappear, click and tap, but only when the constructor
 * received a non-null target map.
 */
package it.quariza.objects;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import it.quariza.effects.InertialEffect;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.reader.view.RichContentPageView;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class SlideShowObject extends BaseObject implements ActionableObject.Actionable {

	/**
	 * interceptReaderTouchEvent returns true only for NONE; none of the gesture setters below
	 * change mType, so it has to be set separately.
	 */
	public enum SlideType {NONE, ROTATION, PAN, SWIPE}
	private SlideType mType = SlideType.NONE;
	private List<Map<String, Object>> actions;
	/**
	 * Held through a WeakReference, so this object does not by itself keep the target map
	 * reachable.
	 */
	private WeakReference<Map<String, BaseObject>> weakTargets;
	private ActionableObject actionable;
	private ViewGroup readerView;
	private boolean swipeToChange = false;
	private float mScaledWidth;
	View.OnTouchListener touchListener;
	private GestureDetector gestureDetector;
	private boolean mRotationDirection;
	private final static int ROTATION_COEFFICIENT = 1;
	/**
	 * Thresholds for SwipeListener.onFling: distances in pixels, velocity in pixels per second as
	 * GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	
	/**
	 * Constructor for the slideshow object
	 * @param targets
	 * 	The targets to bind on click events
	 * @param imageUrlsAndroid
	 * 	all images composing the slide show
	 * @param context
	 * 	the application context
	 */
	public SlideShowObject(final Map<String, BaseObject> targets,
			final List<String> imageUrlsAndroid, 
			final Context context,
			final boolean playing,
			final boolean hidden)
	{	
		super(imageUrlsAndroid, context, playing, hidden);
		// With null targets, weakTargets stays null, setActions builds no ActionableObject, and no
		// action ever runs.
		if(targets != null)
			weakTargets = new WeakReference<Map<String,BaseObject>>(targets);
	}

	public SlideType getType() {
		return mType;
	}

	public void setType(SlideType type) {
		this.mType = type;
	}

	@Override
	public List<Map<String, Object>> actions() {
		return actions;
	}

	@Override
	public void setActions(final List<Map<String, Object>> actions) {
		this.actions = actions;
		if(weakTargets != null)
			actionable = new ActionableObject(weakTargets, actions, this);
		// The button is made clickable even when no ActionableObject could be built.
		eventsButton.setClickable(true);
		eventsButton.setSoundEffectsEnabled(false);
	}
	
	@Override
	public View reader() {
		return readerView;
	}
	@Override
	public void setReader(ReaderViewPager reader) {
		this.readerView = reader;		
	}

	public void setSwipeToChange(boolean swipeToChange){
		// Passing false does nothing and leaves any existing detector in place;
		// initEventsButtonListeners undoes it.
		if(swipeToChange){			
			gestureDetector = new GestureDetector(this.getContext(), new SwipeListener());
			touchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			};
			eventsButton.setOnTouchListener(touchListener);		
			// The click listener is cleared so taps reach only the detector;
			// SwipeListener.onSingleTapUp fires the onClick action instead.
			eventsButton.setOnClickListener(null);	
		}
	}

	public void setRotation360(boolean rotatin360){
		if(rotatin360){
			RotationListener rl = new RotationListener();
			// Example: 36 frames and a scaled width of 720 give mDeviation = 360 * 1 / 36 = 10 px
			// of drag per frame. An empty frame list makes init divide by zero.
			rl.init(imagesAnimation().size(), mRotationDirection, (int) mScaledWidth, true);
			gestureDetector = new GestureDetector(this.getContext(), rl);
			touchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			}; 
			eventsButton.setOnTouchListener(touchListener);		
			eventsButton.setOnClickListener(null);	
		}
	}

	public void setPanToChange(boolean panToChange){
		if(panToChange){
			RotationListener rl = new RotationListener();
			// Same set-up as rotation, but repeat is false, so dragging stops at the first and
			// last frame instead of wrapping.
			rl.init(imagesAnimation().size(), mRotationDirection, (int) mScaledWidth, false);
			gestureDetector = new GestureDetector(this.getContext(), rl); 
			touchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
			}; 
			eventsButton.setOnTouchListener(touchListener);	
			eventsButton.setOnClickListener(null);		
		}
	}

	public void initEventsButtonListeners(){
		eventsButton.setOnTouchListener(null);
		eventsButton.setOnClickListener(this);
	}

	@Override
	public void onAppear(final ObjectEvents.VisibilityChangeType visibilityChange) {
		super.onAppear(visibilityChange);
		if(actionable != null)
			actionable.doAction("onAppear");
	}
	@Override
	public void onDisappear(final ObjectEvents.VisibilityChangeType visibilityChange) {
		super.onDisappear(visibilityChange);
		if(actionable != null)
			actionable.doAction("onDisappear");
	}

	/**
	 * Stops any running animation, then steps forward with wrap-around: with 5 frames, index 4
	 * goes to 0.
	 */
	private void goToNext() {
		super.stopAnimating(false);
		int index = imageIndex(); 
		final int lastIndex = imagesAnimation().size()-1;
		if (index >= lastIndex)
			index = 0;
		else 
			index++;
		setImageIndex(index, useFadingForChanges());		
	}

	private void goToPrev() {
		super.stopAnimating(false);
		int index = imageIndex(); 
		final int lastIndex = imagesAnimation().size()-1;
		// Wraps backwards: index 0 goes to the last frame.
		if (index <= 0)
			index = lastIndex;
		else
			index--;
		setImageIndex(index, useFadingForChanges());		
	}

	private void goToNextWithOutRepeat() {
		super.stopAnimating(false);
		int index = imageIndex(); 
		final int lastIndex = imagesAnimation().size()-1;
		// Clamps instead of wrapping: at the last frame the index stays put, but setImageIndex is
		// still called.
		if (index < lastIndex)
			index++;
		setImageIndex(index, useFadingForChanges());	
	}

	private void goToPrevWithOutRepeat() {
		super.stopAnimating(false);
		int index = imageIndex(); 
		final int lastIndex = imagesAnimation().size()-1;
		if (index > 0)
			index--;
		setImageIndex(index, useFadingForChanges());	
	}

	@Override
	public void setPlaying(final boolean playing) {
		super.setPlaying(playing);
		// Starting playback reloads the images and always restarts from frame 0 before animating.
		if (playing) {
			super.loadAndDisplayImages(false);
			setImageIndex(0, false);
			startAnimating();
		} else {
			stopAnimating(false);
		}
	}

	public void setRotationDirection(boolean rotationDirection) {
		mRotationDirection = rotationDirection;
	}

	@Override
	public void onClick(View v){
		super.onClick(v);
		if(actionable != null)
			actionable.doAction("onClick");
	}

	public void setScaledWidth(float scaledWidth) {
		mScaledWidth = scaledWidth;
	}
	
	@Override
	public boolean interceptReaderTouchEvent() {
		return getType().equals(SlideType.NONE);
	}

	/**
	 * Turns accumulated horizontal drag into one frame step per mDeviation pixels, and hands
	 * flings to an InertialEffect that keeps stepping.
	 */
	class  RotationListener extends GestureDetector.SimpleOnGestureListener { 

		public int mDeviation = 0;
		public int mDirection = 0;
		public long mLastTime = 0;
		public boolean mRepeat = false;
		public int round;
		private float distance = 0;
		InertialEffect inertia;

		public void init(int frames,boolean direction,int width, boolean repeat){			
			// false gives -1, which flips which drag direction counts as next.
			mDirection = direction ? 1 : -1; 
			mDeviation = (width / 2) * ROTATION_COEFFICIENT / frames;
			mRepeat = repeat;
		}

		@Override 
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			try{				
				// distanceX is the previous minus the current x, so it is positive when the finger
				// moves left. Example: with mDeviation 10, drags of 4, 4 and 4 reach 12, which
				// makes one step and resets distance to 0, dropping the extra 2.
				distance+=distanceX;
				if(Math.abs(distance) > mDeviation){
					// round keeps the sign of the last step and is passed to the InertialEffect on
					// the next fling.
					if (distanceX ==0) round = 0;
					else round =  (distanceX * mDirection) > 0 ? 1 : -1; 
					distance = 0;
					boolean moveNext = (distanceX * mDirection) > 0;
					if(mRepeat){
						if(moveNext)
							goToNext();
						else
							goToPrev();
					}else{
						if(moveNext)
							goToNextWithOutRepeat();
						else
							goToPrevWithOutRepeat();
					}
				} 
				// false is the normal result; true is returned only after an exception has been
				// swallowed.
				return false;
			}catch (Exception e) {
				// nothing
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch halts any running inertia. Returning true makes onTouch consume
			// ACTION_DOWN, so the view keeps getting the scroll and fling events that follow.
			if(inertia!=null){
				inertia.stop();
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(actionable != null)
				actionable.doAction("onClick");
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
			// Only horizontal speed drives the inertia; vertical velocity is ignored.
			float absVelocityX = Math.abs(velocityX);
			InertialEffect.ActionDelegate delegate  = new InertialEffect.ActionDelegate() {
				@Override
				public void otherAction() {}
				@Override
				public void moveToNext() {
					if(mRepeat)
						goToNext();
					else
						goToNextWithOutRepeat();
				}
				@Override
				public void moveToPrev() {
					if(mRepeat)
						goToPrev();
					else
						goToPrevWithOutRepeat();
				}
			};
			if(inertia!=null)
				inertia.stop();
			// The previous effect is stopped first so two effects never step frames at once; the
			// new one gets the fling speed, the per-frame distance and the last step direction.
			inertia = new InertialEffect(delegate,absVelocityX, mDeviation, round,-5);
			inertia.setTimerFreq(10);
			inertia.start();
			return false;
		}
	}

	/**
	 * Vertical drags scroll the enclosing page; fast horizontal flings step one frame, with
	 * wrap-around.
	 */
	class SwipeListener extends GestureDetector.SimpleOnGestureListener { 
		@Override 
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			try {
				// The grandparent is cast to RichContentPageView; if the hierarchy differs, the
				// ClassCastException is swallowed and true is returned.
				if (Math.abs(e1.getY() - e2.getY()) > 0) {
					((RichContentPageView)getParent().getParent()).scrollTo(0, e2.getY()-e1.getY());
				}				
				return false;
			} catch (Exception e) {
				// nothing
			}
			return true;
		}

		@Override 
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
			try { 
				// Example: x from 500 to 300 with 40 px of vertical drift and velocityX -1500
				// gives 200 > 120 and 1500 > 200, so goToNext runs. Drift over 250 px cancels the
				// swipe.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) 
					return false; 
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
					goToNext();
				}else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){ 
					goToPrev();
				} 
			} catch (Exception e) {
				// nothing
			} 
			return false; 
		}


		@Override 
		public boolean onDown(MotionEvent e) { 
			// Returning true lets the detector receive the rest of the gesture.
			return true; 
		} 



		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(actionable != null)
				actionable.doAction("onClick");
			return true;
		}





	}
	

}
