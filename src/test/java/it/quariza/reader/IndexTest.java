/*
 * Opens the index from the top bar and clicks its second entry, which must lead to page index 2
 * once the turn has had 1.5 s of run time.
 */
package it.quariza.reader;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.R;
import it.quariza.reader.activity.ReaderActivity;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;

/** The index lists the pages marked for it; tapping one goes there. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {

	@Test
	public void indexEntryGoesToItsPage() {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.indexButton);
		ListView index = (ListView) reader.findViewById(R.id.indexListView);
		// The index holds two entries, not one per page, so the second row, Itinerari, leads to
		// page index 2 and not index 1.
		assertEquals(2, index.getCount());
		assertEquals("Itinerari", ((TextView) index.getChildAt(1).findViewById(R.id.titleTextCell)).getText().toString());
		index.performItemClick(index.getChildAt(1), 1, 0);
		run(1500);
		assertEquals(2, reader.getCurrentPage().getPage());
	}
}
