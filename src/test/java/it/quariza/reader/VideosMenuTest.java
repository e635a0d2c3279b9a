package it.quariza.reader;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.reader.activity.ReaderActivity;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The videos menu lists the video links and movies; tapping one plays it full screen. */
@RunWith(RobolectricTestRunner.class)
public class VideosMenuTest {

	@Test
	public void videoLinkPlaysFullScreen() {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.videosButton);
		ListView videos = (ListView) reader.findViewById(R.id.videoListView);
		assertEquals(3, videos.getCount());
		assertEquals("Video: la Lombardia verde", ((TextView) videos.getChildAt(0).findViewById(R.id.video_text_cell)).getText().toString());
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		run(500);
		VideoView video = fullscreenVideo();
		assertTrue(video.isPlaying());
		assertTrue(shadowOf(video).getVideoURIString().endsWith("url=https://www.youtube.com/watch?v=lvIntro2026&redirect=1"));

		// paused by the user, the player leaves the screen and comes back to it
		Activity player = AppHost.current;
		video.pause();
		Instrumentation device = InstrumentationRegistry.getInstrumentation();
		device.callActivityOnPause(player);
		device.callActivityOnResume(player);
		run(500);
		assertSame(video, Screen.find(player.getWindow().getDecorView(), VideoView.class));
	}
}
