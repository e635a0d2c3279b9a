package it.quariza.reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.reader.activity.ReaderActivity;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertTrue;

/** The issue's own settings rule while it is open: its max_zoom 4 stops the zoom where the app's 5 would not. */
@RunWith(RobolectricTestRunner.class)
public class IssuePreferencesTest {

	@Test
	public void issueMaxZoomStopsThePinch() {
		ReaderActivity reader = open();
		for (int i = 0; i < 3; i++)
			pinch(reader, 140);
		assertTrue("zoomed in, but not past the issue's 4", scale(reader) > 3.5f && scale(reader) <= 4f);
	}
}
