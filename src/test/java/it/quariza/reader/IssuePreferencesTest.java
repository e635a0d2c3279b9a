package it.quariza.reader;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.R;
import it.quariza.reader.activity.ReaderActivity;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The issue's own settings rule while it is open: its max_zoom 4 stops the zoom where the app's 5 would not,
 * and its blank menu_color leaves the menus in the app's colour.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePreferencesTest {

	@Test
	public void issueMaxZoomStopsThePinch() {
		ReaderActivity reader = open();
		for (int i = 0; i < 3; i++)
			pinch(reader, 140);
		assertTrue("zoomed in, but not past the issue's 4", scale(reader) > 3.5f && scale(reader) <= 4f);
		ColorDrawable menu = (ColorDrawable) reader.findViewById(R.id.indexMenu).getBackground();
		assertEquals(reader.getResources().getColor(R.color.menus_background_color), menu.getColor());
	}
}
