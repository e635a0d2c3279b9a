/*
 * Opens the sample issue through ReaderHost, turns to page index 1 and drives that page's objects
 * with taps and swipes at screen coordinates. It then follows the intent the reader fires into the
 * gallery activity and swipes that too. Each ReaderHost gesture ends by running the app's clock,
 * so state read straight after it has settled.
 */
package it.quariza.reader;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.objects.BaseObject;
import it.quariza.objects.fullscreenslideshow.FullscreenSlideShowActivity;
import it.quariza.reader.activity.ReaderActivity;

import java.util.Map;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On page 2 a tap plays and stops the sound, a swipe turns the slideshow, and a button opens the full-screen gallery. */
@RunWith(RobolectricTestRunner.class)
public class AudioAndSlideshowsTest {

	@Test
	public void audioPlaysSlideshowsTurn() {
		ReaderActivity reader = open();
		tapArrow(reader, R.id.rightNavigator);
		// The map is fetched once after the turn, and the same object references are rechecked
		// after each tap.
		Map<String, BaseObject> objects = reader.getCurrentPage().getObjectsDictionary();
		// Two taps on a1 toggle it: playing after the first, stopped after the second.
		// ReaderHost.open gives any media ten minutes, so it cannot stop on its own in between.
		tapObject(reader, "a1");
		assertTrue(objects.get("a1").playing());
		tapObject(reader, "a1");
		assertFalse(objects.get("a1").playing());

		BaseObject slides = objects.get("s1");
		assertEquals(0, slides.imageIndex());
		// Dragging from 80% to 20% of the slideshow's width moves it on one image, and the reader
		// must stay on its page.
		swipe(slides, 0.8f, 0.2f);
		assertEquals(1, slides.imageIndex());
		assertEquals("the page stays", 1, reader.getCurrentPage().getPage());

		tapObject(reader, "b4");
		// The reader only asks for the activity; AppHost.start brings up the gallery from that
		// intent.
		Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(FullscreenSlideShowActivity.class.getName(), intent.getComponent().getClassName());
		Activity gallery = AppHost.start(intent);
		ViewPager pictures = Screen.find(gallery.getWindow().getDecorView(), ViewPager.class);
		assertEquals(2, pictures.getAdapter().getCount());
		// A 90% to 10% swipe in the pager moves from the first of its two pictures to the second.
		swipe(pictures, 0.9f, 0.1f);
		assertEquals(1, pictures.getCurrentItem());
	}
}
