package it.quariza.reader;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.R;
import it.quariza.objects.BaseObject;
import it.quariza.reader.activity.ReaderActivity;

import java.time.Duration;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screensaver shows after its minute untouched and goes on a tap; Read again opens the issue at the page left. */
@RunWith(RobolectricTestRunner.class)
public class ResumeAndScreensaverTest {

	@Test
	public void screensaverShowsAndReadingResumes() {
		ReaderActivity reader = open();
		BaseObject saver = reader.getCurrentPage().getObjectsDictionary().get("r1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertFalse(saver.isShown());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(saver.isShown());
		tapObject(reader, "r1");
		assertFalse(saver.isShown());

		tapArrow(reader, R.id.rightNavigator);
		back();
		reader = read();
		assertEquals(1, reader.getCurrentPage().getPage());
	}
}
