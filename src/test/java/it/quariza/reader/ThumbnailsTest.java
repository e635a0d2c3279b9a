/*
 * Opens the thumbnail strip and taps the third of its three children five pixels inside its
 * top-left corner, expecting page index 2.
 */
package it.quariza.reader;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.R;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.overlay.view.HorizontalListView;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;

/** The pages button shows a strip of thumbnails; tapping one goes to its page. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {

	@Test
	public void thumbnailGoesToItsPage() {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.pagesButton);
		HorizontalListView thumbs = (HorizontalListView) reader.findViewById(R.id.horizontalThumbs);
		assertEquals(View.VISIBLE, thumbs.getVisibility());
		assertEquals(3, thumbs.getChildCount());
		View third = thumbs.getChildAt(2);
		// The tap goes to the strip, not the child, so the strip's own touch handling must map the
		// point to a thumbnail; the child's left and top are in the strip's coordinates.
		tap(thumbs, third.getLeft() + 5, third.getTop() + 5);
		run(1500);
		assertEquals(2, reader.getCurrentPage().getPage());
	}
}
