/*
 * Checks page drawing by counting dark pixels in a bitmap rendered from the current page. It also
 * checks turning with the arrow and with a screen swipe, and the two-page spread after switching
 * to landscape. Timing comes from ReaderHost.run, which steps the main looper in 16 ms frames and
 * waits for pool threads.
 */
package it.quariza.reader;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.quariza.R;
import it.quariza.pages.PageElement;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.PageView;

import java.util.List;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** PDF and image pages show, turn with the arrows and a swipe, pair up in landscape; a tap shows and hides the top bar. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@Test
	public void pagesShowTurnAndPairUp() {
		ReaderActivity reader = open();
		assertEquals(0, reader.getCurrentPage().getPage());
		// darkPixels samples every second pixel each way and counts red below 100; over 100 means
		// the cover was drawn rather than left blank.
		assertTrue("the PDF cover is drawn", darkPixels(reader.getCurrentPage()) > 100);

		View screen = reader.getWindow().getDecorView();
		// A tap a third of the way down lands on the page clear of the arrows. 600 ms lets the bar
		// appear, and a second tap must hide it.
		tap(screen, screen.getWidth() / 2, screen.getHeight() / 3);
		run(600);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.topBar).getVisibility());
		tap(screen, screen.getWidth() / 2, screen.getHeight() / 3);
		run(600);
		assertTrue(reader.findViewById(R.id.topBar).getVisibility() != View.VISIBLE);

		tapArrow(reader, R.id.rightNavigator);
		assertEquals(1, reader.getCurrentPage().getPage());
		assertTrue("the image page is drawn", darkPixels(reader.getCurrentPage()) > 100);

		swipe(screen, 0.9f, 0.1f);
		assertEquals(2, reader.getCurrentPage().getPage());

		// New qualifiers plus ReaderHost's controller.configurationChange rotate the reader in
		// place. After 2 s, page p2 must show with p3 beside it in a view wider than tall.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		run(2000);
		PageView spread = reader.getCurrentPage();
		List<PageElement> shown = reader.getPaginator().getGroupPageOrdered(spread.getPage());
		assertEquals("p2", shown.get(0).getId());
		assertEquals("p3", shown.get(1).getId());
		assertTrue("two pages side by side", spread.getWidth() > spread.getHeight());
	}
}
