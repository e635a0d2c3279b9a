/*
 * Shows a full-screen pager of images on a black background. The image paths arrive as a string
 * list under BUNDLE_KEY_LIST_IMAGES in the launching intent's extras, and that list feeds a
 * FilePagerAdapter inside a GalleryViewPager. The activity finishes at once when the intent or its
 * extras are missing.
 */
package it.quariza.objects.fullscreenslideshow;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import it.quariza.objects.FullscreenObjectActivity;

import java.util.ArrayList;

public class FullscreenSlideShowActivity extends FullscreenObjectActivity{

    public static final String BUNDLE_KEY_LIST_IMAGES = "images_list";

    private GalleryViewPager mGallery;

    @Override
    public String getPreferenceKeyForFreeRotation() {
        return "free_rotation_fullscreen_slideshow";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get bundle from intent
        Intent i = getIntent();
        if ((i != null) && (i.getExtras()!= null)) {
            Bundle b = i.getExtras();

            mGallery = new GalleryViewPager(this);
            mGallery.setBackgroundColor(Color.BLACK);
            ArrayList<String> imagesPath =  b.getStringArrayList(BUNDLE_KEY_LIST_IMAGES);
            FilePagerAdapter adapter = new FilePagerAdapter(this, imagesPath);
            // Keeps one page alive on each side of the current one, so a swipe reveals a neighbour
            // that is already built.
            mGallery.setOffscreenPageLimit(1);
            mGallery.setAdapter(adapter);

            setContentView(mGallery);
        }
        else finish();
    }
}
