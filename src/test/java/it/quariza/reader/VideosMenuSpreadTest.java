/*
 * Rotates the reader to landscape first, then opens the videos menu and clicks its first entry.
 * The spread shown afterwards is read back from the paginator.
 */
package it.quariza.reader;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.quariza.R;
import it.quariza.pages.PageElement;
import it.quariza.reader.activity.ReaderActivity;

import java.util.List;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;

/** In landscape, tapping a video in the videos menu shows the spread that holds its page. */
@RunWith(RobolectricTestRunner.class)
public class VideosMenuSpreadTest {

	@Test
	public void videoGoesToItsPageInASpread() {
		ReaderActivity reader = open();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		run(2000);
		topBarButton(reader, R.id.videosButton);
		ListView videos = (ListView) reader.findViewById(R.id.videoListView);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		run(1500);
		// The spread is looked up by the current page number; its last element must be p3, so the
		// video's page shows inside a spread and not alone.
		List<PageElement> shown = reader.getPaginator().getGroupPageOrdered(reader.getCurrentPage().getPage());
		assertEquals("p3", shown.get(shown.size() - 1).getId());
	}
}
