package it.quariza.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.persistence.BookmarksManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.PageView;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Opens the stand-in server's first sample issue in the reader, as the library does.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

	private static final String ISSUE = "lv2026n01";

	@BeforeClass
	public static void host() {
		try {
			AppHost.server();
		} catch (IllegalStateException e) {
			// another run's server on the same port serves the same data
		}
	}

	static byte[] zip(File folder) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File f : folder.listFiles()) {
			zip.putNextEntry(new ZipEntry(f.getName()));
			zip.write(Files.readAllBytes(f.toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	static ReaderActivity openSample() throws Exception {
		Activity activity = AppHost.launch();
		while (activity != null && !(activity instanceof TreeIssuesQuariZaActivity))
			activity = AppHost.next(10000);
		Context ctx = activity;
		final Magazine mag = new Magazine();
		mag.setIssueID(ISSUE);
		mag.setTitle("Sample");
		final Library library = Library.getInstance(ctx);
		library.getEventNotifier().addListener(Shared.getTextStore(ctx));
		library.extractAndInsertMagazine(mag,
				new ByteArrayInputStream(zip(new File("stubs/server/data/issues/" + ISSUE + "/package"))), null);
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return library.isMagazineInDBAndOnFS(mag);
			}
		}, 10000));
		assertTrue(ReaderActivity.openMag(mag, ctx, false));
		Activity reader = AppHost.next(5000);
		return (ReaderActivity) reader;
	}

	static void waitForPage(final ReaderActivity reader) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PageView page = reader.getCurrentPage();
				return page != null && page.getWidth() > 0 && drawn(page);
			}
		}, 10000);
	}

	static boolean drawn(View v) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(bm));
		int dark = 0;
		for (int x = 0; x < bm.getWidth(); x += 4)
			for (int y = 0; y < bm.getHeight(); y += 4)
				if (Color.red(bm.getPixel(x, y)) < 128) dark++;
		return dark > 0;
	}

	@Test
	public void pagesShowAndTurn() throws Exception {
		ReaderActivity reader = openSample();
		assertNotNull(reader);
		waitForPage(reader);
		AppHost.screenshot(reader, "reader-1");
		assertTrue(drawn(reader.getCurrentPage()));
		reader.findViewById(R.id.rightNavigator).performClick();
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return false;
			}
		}, 1500);
		assertEquals(1, reader.getCurrentPage().getPage());
		AppHost.screenshot(reader, "reader-2");
	}
}
