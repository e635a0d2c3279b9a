package it.quariza.objects.fullscreenslideshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.quariza.objects.BaseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Invisible object whose only job is to open the fullscreen slideshow when it is un-hidden.
 */
public class FullscreenSlideShowObject extends BaseObject {

    ArrayList<String> slideShowImages = new ArrayList<String>();

    public FullscreenSlideShowObject(List<String> imagesPaths, Context context, boolean playing, boolean hidden) {
        super(imagesPaths, context, playing, hidden);
        // Copies the list so later changes to the caller's list don't reach the slideshow; with
        // null input the list stays empty.
        if (imagesPaths != null)
            slideShowImages = new ArrayList<String>(imagesPaths);
        setVisibility(View.GONE);
    }

    // we dont need onclick since it is invisible.. subclasses can reimplement, in case..
    @Override
    public void onClick() { return; }

    @Override
    public void setHidden(boolean hidden) {
        // Un-hiding launches the slideshow activity with the image paths. Hiding does nothing, and
        // the base setHidden is never called.
        if (!hidden) {
            Bundle b = new Bundle();
            b.putStringArrayList(FullscreenSlideShowActivity.BUNDLE_KEY_LIST_IMAGES, slideShowImages);
            Intent i = new Intent(getContext(), FullscreenSlideShowActivity.class);
            i.putExtras(b);
            getContext().startActivity(i);
        }
    }

    // if this object intercepts the touch event, then the touch will not be passed to the other objects
    // since his purpose is that of trigger the pop up
    @Override
    public boolean interceptReaderTouchEvent() {
        return false;
    }
}
