package it.quariza.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.objects.HighLightObject;
import it.quariza.persistence.BookmarksManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.overlay.view.HorizontalListView;
import it.quariza.reader.view.PageView;
import it.quariza.reader.view.ReaderViewPager;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader jobs (R1-R11) on the stand-in server's first sample issue, opened from the app's
 * start as the library opens a downloaded issue.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	/** Starts the app, puts the sample issue in the library and has the reader opened on it. */
	static Intent readerIntent() throws Exception {
		Activity activity = AppHost.launch();
		while (activity != null && !(activity instanceof TreeIssuesQuariZaActivity))
			activity = AppHost.next(10000);
		final Magazine mag = new Magazine();
		mag.setIssueID("lv2026n01");
		mag.setTitle("Lombardia Verde n.1");
		final Library library = Library.getInstance(activity);
		library.getEventNotifier().addListener(Shared.getTextStore(activity));
		library.extractAndInsertMagazine(mag, new ByteArrayInputStream(zip(new File("stubs/server/data/issues/lv2026n01/package"))), null);
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return library.isMagazineInDBAndOnFS(mag);
			}
		}, 10000));
		assertTrue(ReaderActivity.openMag(mag, activity, false));
		Intent intent = AppHost.nextIntent(5000);
		assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private ActivityController<ReaderActivity> controller;

	/** Closes the reader: the app opens no second reader while one is active. */
	@After
	public void close() {
		if (controller != null) {
			controller.get().finish();
			controller.pause().stop().destroy();
		}
	}

	ReaderActivity open() throws Exception {
		return open(readerIntent());
	}

	ReaderActivity open(Intent intent) {
		controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		return shown(controller.get());
	}

	static ReaderActivity shown(final ReaderActivity reader) {
		AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				PageView page = reader.getCurrentPage();
				return page != null && page.getWidth() > 0 && darkPixels(page) > 0;
			}
		}, 10000);
		run(1000);
		return reader;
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

	/** Lets the app's clock and its background work run for a while. */
	static void run(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static int darkPixels(View v) {
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		int dark = 0;
		for (int x = 0; x < bm.getWidth(); x += 2)
			for (int y = 0; y < bm.getHeight(); y += 2)
				if (Color.red(bm.getPixel(x, y)) < 100) dark++;
		return dark;
	}

	/** Taps the top bar's button, showing the bar first. */
	static void topBarButton(ReaderActivity reader, int id) {
		View bar = reader.findViewById(R.id.topBar);
		if (bar == null || bar.getVisibility() != View.VISIBLE) {
			reader.singleTapAction(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 300, 0));
			run(600);
		}
		reader.findViewById(id).performClick();
		run(1000);
	}

	static MotionEvent touch(long down, long at, int action, float[]... points) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(down, at, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {x, y}));
		v.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, new float[] {x, y}));
	}

	@Test
	public void r1PdfAndImagePagesShowAndTurn() throws Exception {
		ReaderActivity reader = open();
		assertEquals(0, reader.getCurrentPage().getPage());
		assertTrue(darkPixels(reader.getCurrentPage()) > 100);
		reader.findViewById(R.id.rightNavigator).performClick();
		run(1500);
		assertEquals(1, reader.getCurrentPage().getPage());
		assertTrue(darkPixels(reader.getCurrentPage()) > 100);
	}

	@Test
	@Config(qualifiers = "land")
	public void r1LandscapeShowsSpreads() throws Exception {
		ReaderActivity reader = open();
		assertEquals(2, reader.getPaginator().getRealPageNumber());
		assertEquals(2, reader.getPaginator().getGroupPageOrdered(1).size());
	}

	@Test
	public void r2PinchZoomsAndDrawsASharpPatch() throws Exception {
		ReaderActivity reader = open();
		View screen = reader.getWindow().getDecorView();
		float x = screen.getWidth() / 2, y = screen.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {x - 60, y}));
		screen.dispatchTouchEvent(touch(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {x - 60, y}, new float[] {x + 60, y}));
		for (int i = 1; i <= 10; i++)
			screen.dispatchTouchEvent(touch(t, t + 5 + i * 16, MotionEvent.ACTION_MOVE, new float[] {x - 60 - i * 8, y}, new float[] {x + 60 + i * 8, y}));
		screen.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {x - 140, y}, new float[] {x + 140, y}));
		screen.dispatchTouchEvent(touch(t, t + 210, MotionEvent.ACTION_UP, new float[] {x - 140, y}));
		run(2000);
		RichContentPageView page = (RichContentPageView) reader.getCurrentPage().getParent();
		assertTrue(page.getScale() > 1.5f);
		assertNotNull(reader.getCurrentPage().getHqFirst());
	}

	@Test
	public void r3ThumbnailGoesToItsPage() throws Exception {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.pagesButton);
		HorizontalListView thumbs = (HorizontalListView) reader.findViewById(R.id.horizontalThumbs);
		View third = thumbs.getChildAt(2);
		tap(thumbs, third.getLeft() + 5, third.getTop() + 5);
		run(1500);
		assertEquals(2, reader.getCurrentPage().getPage());
	}

	@Test
	public void r4IndexEntryGoesToItsPage() throws Exception {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.indexButton);
		ListView index = (ListView) reader.findViewById(R.id.indexListView);
		assertEquals(2, index.getCount());
		index.performItemClick(index.getChildAt(1), 1, 0);
		run(1500);
		assertEquals(2, reader.getCurrentPage().getPage());
	}

	@Test
	public void r5BookmarkListedAndDeleted() throws Exception {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.bookmarkButton);
		assertEquals("[0]", BookmarksManager.getInstance(reader).getPagesBookmarkedSortedList("lv2026n01").toString());
		topBarButton(reader, R.id.bookmarkListButton);
		assertEquals(1, ((ListView) reader.findViewById(R.id.bookmarkListView)).getCount());
		reader.findViewById(R.id.deleteAllBookmarksButton).performClick();
		assertTrue(BookmarksManager.getInstance(reader).getPagesBookmarkedSortedList("lv2026n01").isEmpty());
	}

	@Test
	public void r6SearchResultShowsTheWordHighlighted() throws Exception {
		final ReaderActivity reader = open();
		assertTrue(AppHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !Shared.getTextStore(reader).isBusy();
			}
		}, 20000));
		reader.findViewById(R.id.rightNavigator).performClick();
		run(1500);
		topBarButton(reader, R.id.searchButton);
		((SearchView) reader.findViewById(R.id.search_input)).setQuery("Ticino", true);
		run(3000);
		ListView results = (ListView) reader.findViewById(android.R.id.list);
		assertEquals(1, results.getCount());
		results.performItemClick(results.getChildAt(0), 0, 0);
		run(3000);
		assertEquals(0, reader.getCurrentPage().getPage());
		int highlights = 0;
		for (int i = 0; i < reader.getCurrentPage().getChildCount(); i++)
			if (reader.getCurrentPage().getChildAt(i) instanceof HighLightObject) highlights++;
		assertEquals(1, highlights);
	}

	@Test
	public void r7VideoMenuPlaysInFullScreen() throws Exception {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.videosButton);
		ListView videos = (ListView) reader.findViewById(R.id.videoListView);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		run(500);
		Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals("it.quariza.objects.FullscreenVideoActivity", intent.getComponent().getClassName());
		assertEquals("https://www.youtube.com/watch?v=lvIntro2026", intent.getStringExtra("resourceUri"));
	}

	@Test
	public void r8ShareOffersAPageSnapshot() throws Exception {
		ReaderActivity reader = open();
		topBarButton(reader, R.id.shareButton);
		Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		File snapshot = new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(snapshot.length() > 0);
	}

	@Test
	public void r9ButtonGoesToItsTargetPage() throws Exception {
		ReaderActivity reader = open();
		View button = reader.getCurrentPage().getObjectsDictionary().get("b1");
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		tap(reader.getWindow().getDecorView(), at[0] + button.getWidth() / 2, at[1] + button.getHeight() / 2);
		run(1500);
		assertEquals(1, reader.getCurrentPage().getPage());
	}

	@Test
	public void r10ReopeningResumesAtTheLastPage() throws Exception {
		Intent intent = readerIntent();
		ReaderActivity reader = open(intent);
		reader.findViewById(R.id.rightNavigator).performClick();
		run(1500);
		close();
		reader = open(intent);
		assertEquals(1, reader.getCurrentPage().getPage());
	}

	@Test
	public void r11IssuePreferencesOverrideTheSettings() throws Exception {
		ReaderActivity reader = open();
		// the sample's <preferences> set max_zoom 4; the app's setting is 5
		assertEquals(4f, ReaderViewPager.MAX_ZOOM, 0f);
		assertEquals(4f, ((RichContentPageView) reader.getCurrentPage().getParent()).getMaxScale(), 0f);
	}
}
