/*
 * A tappable page object built on BaseObject that runs configured actions and can show a
 * pressed-state image. The constructor holds the target map weakly, and when the behaviour is
 * "normal" it loads the first selected image in the background. SelectedImageLoaderDelegate turns
 * that image into the overlay button's pressed background. setActions builds an ActionableObject
 * and makes the overlay clickable. Clicks, appear and disappear events then run the actions
 * registered under "onClick", "onAppear" and "onDisappear". actionable stays null until setActions
 * runs, so setActions has to be called before any of these events arrive.
 */
package it.quariza.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import it.quariza.objects.fadeimageview.AsyncImageLoader;
import it.quariza.objects.fadeimageview.AsyncImageLoaderController;
import it.quariza.reader.activity.ActionSource;
import it.quariza.reader.view.ReaderViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ButtonObject extends BaseObject implements ActionableObject.Actionable {

	protected enum ButtonObjectState {
		ButtonObjectStateNormal,
		ButtonObjectStatePressed,
	}

	private static final float BUTTONANIM_DURATION = 0.3f;

	protected List<String> selectedImages = new ArrayList<String>();
	protected float	selectedImagesTime = 1.0f;
	protected int selectedImagesLoops;
	protected String selectedImagesLoopType = "normal";
	protected String behaviour = "normal";

	/**
	 * Each map describes one action and is handed unchanged to ActionableObject.
	 */
	protected List<Map<String, Object>> actions = new ArrayList<Map<String,Object>>();

	/**
	 * This stays null until setActions is called.
	 */
	private ActionableObject actionable;
	protected ReaderViewPager reader;

	/**
	 * Both are kept in fields because loadImage receives them only through WeakReferences; without
	 * these strong references they could be collected before the image arrives.
	 */
	private AsyncImageLoaderController selectedImagesLoaderController;
	private SelectedImageLoaderDelegate selectedImagesLoaderDelegate;

	/**
	 * The target map is held weakly and stays null when the constructor receives no targets.
	 */
	private WeakReference<Map<String, BaseObject>> weakTargets;

	// Costruttore
	
	public ButtonObject(Map<String, BaseObject> targets,List<String> defaultImages, List<String> selectedImages, String behaviour, Context context, boolean playing, boolean hidden) {
		super(defaultImages, context, playing, hidden);

		selectedImagesLoaderController = new AsyncImageLoaderController();
		selectedImagesLoaderDelegate = new SelectedImageLoaderDelegate();

		if(targets != null) {
			weakTargets = new WeakReference<Map<String, BaseObject>>(targets);
		}
		this.selectedImages = selectedImages;
		this.behaviour = behaviour;

		// Only the "normal" behaviour (in any letter case) loads a pressed image, and only the
		// first selected image is used. A null behaviour throws NullPointerException here.
		if (behaviour().equalsIgnoreCase("normal")) {
			
			if (selectedImages() != null && selectedImages().size() > 0) {
				mImageLoader.loadImage(selectedImages().get(0), Math.max(getWidth(), getHeight()), getContext(), new WeakReference<AsyncImageLoaderController>(selectedImagesLoaderController), new WeakReference<AsyncImageLoader.OnAsyncImageLoaded>(selectedImagesLoaderDelegate));

			}
		}
		
		// The button is marked playing at construction whatever the playing argument was; that
		// argument only becomes initialPlayingState.
		setPlaying(true);
	}

	// ACTIONS
	
	@Override
	public List<Map<String, Object>> actions()
	{
		return actions;
	}
	
	@Override
	public void setActions(List<Map<String, Object>> actions) {
		this.actions = actions;
		// Each call builds a new ActionableObject that replaces the previous one. The context
		// becomes the action delegate only if it implements ActionSource. Clicks are enabled only
		// from this point.
		actionable = new ActionableObject(weakTargets, this.actions, this);
		if(getContext() instanceof ActionSource) actionable.registerActionDelegate((ActionSource)getContext());
		eventsButton.setClickable(true);
		eventsButton.setSoundEffectsEnabled(false);

	}

	@Override
	public ReaderViewPager reader() {
		return reader;
	}

	@Override
	public void setReader(ReaderViewPager reader) {
		this.reader = reader;
	}

	
	// EVENTS
	
	@Override
	public void onClick(View v) {
		actionable.doAction("onClick");
		super.onClick(v);
	}

	/**
	 * Runs the same "onClick" actions as a tap, without any touch.
	 */
	public void triggerClickAction(){
		actionable.doAction("onClick");
	}
	
	@Override
	public void onAppear(VisibilityChangeType visibilityChange) {
		// Unlike BaseObject.onAppear, this does not start the animation directly; playback resumes
		// only through setHidden when the object turns visible with an initial playing state.
		setHidden(initialHiddenState);
		actionable.doAction("onAppear");
	}

	@Override
	public void onDisappear(VisibilityChangeType visibilityChange) {
		// The actions run before hiding. The hide always happens, whatever the initial state, and
		// it goes through BaseObject.setHidden, which also removes the overlay.
		actionable.doAction("onDisappear");
		super.setHidden(true);
	}

	// SELECTED IMAGES


	public List<String> selectedImages() {
		return selectedImages;
	}
	public void setSelectedImages(List<String> selectedImages) {
		this.selectedImages = selectedImages;
	}
	public float selectedImagesTime() {
		return selectedImagesTime;
	}
	/**
	 * Unlike the default-image setters, the selected-image setters only store the value and do not
	 * reach the animation.
	 */
	public void setSelectedImagesTime(float selectedImagesTime) {
		this.selectedImagesTime = selectedImagesTime;
	}
	public int selectedImagesLoops() {
		return selectedImagesLoops;
	}
	public void setSelectedImagesLoops(int selectedImagesLoops) {
		this.selectedImagesLoops = selectedImagesLoops;
	}
	public String selectedImagesLoopType() {
		return selectedImagesLoopType;
	}
	public void setSelectedImagesLoopType(String selectedImagesLoopType) {
		this.selectedImagesLoopType = selectedImagesLoopType;
	}
	public String behaviour() {
		return behaviour;
	}
	public void setBehaviour(String behaviour) {
		this.behaviour = behaviour;
	}

	// DESCRIPTION

	@Override
	public String toString() {
		// A null list prints as an empty string.
		return String.format("defaultImages: %s - selectedImages: %s",
				defaultImages() != null ? defaultImages().toString() : "",
				selectedImages() != null ? selectedImages().toString() : ""
			);
	}

	@Override
	public boolean interceptReaderTouchEvent() {
		return  true;
	}

	private class SelectedImageLoaderDelegate implements AsyncImageLoader.OnAsyncImageLoaded
	{

		@Override
		public void asyncImageLoaded(Bitmap image, String pathToImage) {
			// A null bitmap leaves the transparent background in place. Otherwise the drawable has
			// only a pressed state, so the image shows while the button is held and nothing shows
			// at other times.
			if (image != null) {

				//immagine per lo stato premuto
				BitmapDrawable selected = new BitmapDrawable(image);

				//creo un nuovo drawable
				StateListDrawable stateDraw = new StateListDrawable();
				stateDraw.addState(new int[]{android.R.attr.state_pressed}, selected);
				eventsButton.setBackgroundDrawable(stateDraw);
			}
		}
	}
}
