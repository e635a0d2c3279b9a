/*
 * Taps Share on the top bar and follows the chooser intent the reader starts to the send intent
 * wrapped inside it. That intent's stream URI must point at a file that decodes as an image.
 */
package it.quariza.reader;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.reader.activity.ReaderActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share offers other apps a snapshot of the page. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Test
	public void shareOffersAPageSnapshot() throws Exception {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.shareButton);
		Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri snapshot = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI's path is read as a local file straight after the tap, so the snapshot must
		// already be written; a decoded width above zero shows it is a real image.
		byte[] jpeg = Files.readAllBytes(Paths.get(snapshot.getPath()));
		assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
	}
}
