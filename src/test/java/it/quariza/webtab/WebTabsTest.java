/*
 * Clicks through the extra tabs beside Newsstand and checks each tab's icon resource and the URL
 * its shown WebView last loaded. It also checks that returning to Newsstand shows the folder again
 * and hides or drops the WebView. A landscape configuration change follows, and the contacts tab
 * must still load its page. The tab helper finds a tab by its title text, and shownWebView fails
 * unless a visible WebView exists.
 */
package it.quariza.webtab;

import android.content.res.Configuration;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web tabs: the tabs of assets/extratabs.json show beside Newsstand and Library; each
 * shows its page in a WebView; Newsstand shows the newsstand again.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void aWebTabShowsItsPage() {
		TreeIssuesQuariZaActivity newsstand = Screen.newsstand();
		View news = tab(newsstand, "NEWS");
		View contacts = tab(newsstand, "CONTACTS");
		// Icons are compared by the drawable resource each was created from, not by bitmap
		// content.
		assertEquals(R.drawable.tab_news, shadowOf(((ImageView) news.findViewById(R.id.icontab)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.tab_contacts, shadowOf(((ImageView) contacts.findViewById(R.id.icontab)).getDrawable()).getCreatedFromResId());

		((View) contacts.getParent()).performClick();
		// Each click is followed by idle() before the WebView is read, so the tab switch has been
		// processed.
		AppHost.idle();
		assertEquals("http://localhost:8089/pages/contacts.html", shadowOf(shownWebView(newsstand)).getLastLoadedUrl());
		// The web page takes the newsstand's place: its folder is no longer shown.
		assertFalse(Screen.shows(newsstand, "Numeri 2026"));

		((View) news.getParent()).performClick();
		AppHost.idle();
		assertEquals("http://localhost:8089/pages/news.html", shadowOf(shownWebView(newsstand)).getLastLoadedUrl());

		((View) Screen.text(newsstand, "Newsstand").getParent()).performClick();
		AppHost.idle();
		assertTrue(Screen.shows(newsstand, "Numeri 2026"));
		WebView web = Screen.find(newsstand.getWindow().getDecorView(), WebView.class);
		// Either outcome passes: the WebView may be gone from the window or only hidden.
		assertTrue(web == null || !web.isShown());

		// After a rotation the rebuilt web tabs still show their pages.
		Configuration landscape = new Configuration(newsstand.getResources().getConfiguration());
		// Only the orientation changes, on a copy of the current configuration; the activity's
		// handler is called directly rather than the activity being recreated.
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		newsstand.onConfigurationChanged(landscape);
		AppHost.idle();
		((View) tab(newsstand, "CONTACTS").getParent()).performClick();
		AppHost.idle();
		// The tab is looked up again after the rotation, so the click reaches the rebuilt views.
		assertEquals("http://localhost:8089/pages/contacts.html", shadowOf(shownWebView(newsstand)).getLastLoadedUrl());
	}

	/** The tab view showing this title. */
	private static View tab(TreeIssuesQuariZaActivity newsstand, String title) {
		// The title text's parent is the tab view; the test clicks that view's own parent.
		return (View) Screen.text(newsstand, title).getParent();
	}

	private static WebView shownWebView(TreeIssuesQuariZaActivity newsstand) {
		// Takes the first WebView found in the window and fails unless it exists and is on screen.
		WebView web = Screen.find(newsstand.getWindow().getDecorView(), WebView.class);
		assertTrue(web != null && web.isShown());
		return web;
	}
}
