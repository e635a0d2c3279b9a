/*
 * Turns twice to page index 2 and checks its objects. The web object's view must have loaded the
 * issue's info page. The embedded video, readied through ReaderHost.ready, must play the media
 * file from the local server. The full-screen button must start a player with the remote video
 * address.
 */
package it.quariza.reader;

import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.R;
import it.quariza.Screen;
import it.quariza.objects.BaseObject;
import it.quariza.reader.activity.ReaderActivity;

import java.util.Map;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On page 3 the web object shows its page, a tap plays the embedded video, and the full-screen movie plays in its own screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoAndWebObjectsTest {

	@Test
	public void webObjectLoadsAndVideosPlay() {
		ReaderActivity reader = open();
		tapArrow(reader, R.id.rightNavigator);
		tapArrow(reader, R.id.rightNavigator);
		Map<String, BaseObject> objects = reader.getCurrentPage().getObjectsDictionary();
		WebView web = Screen.find(objects.get("w1"), WebView.class);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/lv2026n01/info.html"));

		tapObject(reader, "v1");
		// ready puts a MediaPlayer into the view and fires its prepared callback, since the view's
		// own player is never prepared here; only then is the object asked whether it plays.
		VideoView embedded = ready(Screen.find(objects.get("v1"), VideoView.class));
		assertEquals("http://localhost:8089/files/media/intro.mp4", shadowOf(embedded).getVideoURIString());
		assertTrue(objects.get("v1").playing());

		tapObject(reader, "f1");
		// fullscreenVideo takes the next started activity, checks that it is the full-screen
		// player, and readies its video view the same way.
		VideoView video = fullscreenVideo();
		assertTrue(video.isPlaying());
		assertTrue(shadowOf(video).getVideoURIString().endsWith("url=https://vimeo.com/2026001&redirect=1"));
	}
}
