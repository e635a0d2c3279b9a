/*
 * Bookmarks page index 1, turns back to the cover, then works the bookmark list. The list must
 * hold one entry, clicking it must return to page 1, and delete all must empty it. The list view
 * is found once and its count read again after deletion.
 */
package it.quariza.reader;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.R;
import it.quariza.reader.activity.ReaderActivity;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;

/** A page is bookmarked, listed, reached from the list, and the list emptied. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

	@Test
	public void bookmarkListedReachedAndDeleted() {
		ReaderActivity reader = open();
		tapArrow(reader, R.id.rightNavigator);
		// Bookmarked while on page 1, so the single entry must lead back there.
		topBarButton(reader, R.id.bookmarkButton);
		tapArrow(reader, R.id.leftNavigator);
		assertEquals(0, reader.getCurrentPage().getPage());

		topBarButton(reader, R.id.bookmarkListButton);
		ListView list = (ListView) reader.findViewById(R.id.bookmarkListView);
		assertEquals(1, list.getCount());
		// The click on row 0 is followed by 1.5 s of run time so the page turn completes before
		// the check.
		list.performItemClick(list.getChildAt(0), 0, 0);
		run(1500);
		assertEquals(1, reader.getCurrentPage().getPage());

		topBarButton(reader, R.id.bookmarkListButton);
		reader.findViewById(R.id.deleteAllBookmarksButton).performClick();
		run(500);
		assertEquals(0, list.getCount());
	}
}
