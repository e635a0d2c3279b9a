/*
 * Works three buttons on the cover by tapping their on-screen centres with ReaderHost.tapObject.
 * Each effect is read from the page's object map, from the activity the reader starts, or from the
 * web view's last loaded URL.
 */
package it.quariza.reader;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.Screen;
import it.quariza.objects.BaseObject;
import it.quariza.reader.activity.ReaderActivity;

import java.util.Map;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cover's buttons show and hide the map, open a web page in the app, and go to page 2. */
@RunWith(RobolectricTestRunner.class)
public class ButtonActionsTest {

	@Test
	public void buttonsShowHideOpenALinkAndTurnThePage() {
		ReaderActivity reader = open();
		Map<String, BaseObject> objects = reader.getCurrentPage().getObjectsDictionary();
		// h1 starts hidden; two taps on b3 must show it and then hide it again.
		assertFalse(objects.get("h1").isShown());
		tapObject(reader, "b3");
		assertTrue(objects.get("h1").isShown());
		tapObject(reader, "b3");
		assertFalse(objects.get("h1").isShown());

		tapObject(reader, "b2");
		// The link opens an activity inside the app, and its web view must have loaded the page
		// from the local test server.
		Activity site = AppHost.start(shadowOf(AppHost.app()).getNextStartedActivity());
		WebView web = Screen.find(site.getWindow().getDecorView(), WebView.class);
		assertEquals("http://localhost:8089/pages/news.html", shadowOf(web).getLastLoadedUrl());
		site.finish();

		// This button is tried last, since once the page turns the cover is no longer the current
		// page whose objects the earlier taps used.
		tapObject(reader, "b1");
		assertEquals(1, reader.getCurrentPage().getPage());
	}
}
