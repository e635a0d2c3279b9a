package it.quariza.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderExplore3Test {
	@BeforeClass
	public static void host() { ReaderJobsTest.host(); }
	static void pause(long ms) { ReaderExploreTest.pause(ms); }
	static void log(String s) { System.out.println("EXPLORE3 " + s); }

	static MotionEvent ev(long down, long t, int action, float[][] pts) {
		int n = pts.length;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties(); pp[i].id = i; pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords(); pc[i].x = pts[i][0]; pc[i].y = pts[i][1]; pc[i].pressure = 1; pc[i].size = 1;
		}
		return MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeAndGestures() throws Exception {
		Activity activity = AppHost.launch();
		while (activity != null && !(activity instanceof TreeIssuesQuariZaActivity))
			activity = AppHost.next(10000);
		ReaderActivity r = open(activity);
		log("page per group " + r.getPaginator().getPagePerGroup() + " groups " + r.getPaginator().getRealPageNumber()
			+ " page view " + r.getCurrentPage().getWidth() + "x" + r.getCurrentPage().getHeight());
		AppHost.screenshot(r, "z1-land0");
		r.findViewById(R.id.rightNavigator);
		View decor = r.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		// swipe left
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(ev(t, t, MotionEvent.ACTION_DOWN, new float[][]{{w * 0.9f, h / 2}}));
		for (int i = 1; i <= 10; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			decor.dispatchTouchEvent(ev(t, t + i * 10, MotionEvent.ACTION_MOVE, new float[][]{{w * 0.9f - i * w * 0.08f, h / 2}}));
		}
		decor.dispatchTouchEvent(ev(t, t + 120, MotionEvent.ACTION_UP, new float[][]{{w * 0.1f, h / 2}}));
		pause(2000);
		log("after swipe group " + r.getCurrentPage().getPage());
		AppHost.screenshot(r, "z2-land1");
		// pinch
		RichContentPageView rich = (RichContentPageView) r.getCurrentPage().getParent();
		log("rich " + rich + " parent " + rich.getParent() + " current " + r.getCurrentPage() + " pager cur " + ((android.support.v4.view.ViewPager) rich.getParent()).getCurrentItem());
		int[] loc = new int[2]; rich.getLocationOnScreen(loc); log("rich loc " + loc[0] + "," + loc[1] + " size " + rich.getWidth() + "x" + rich.getHeight());
		float cx = w / 2, cy = h / 2;
		t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(ev(t, t, MotionEvent.ACTION_DOWN, new float[][]{{cx - 50, cy}}));
		decor.dispatchTouchEvent(ev(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - 50, cy}, {cx + 50, cy}}));
		for (int i = 1; i <= 10; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			decor.dispatchTouchEvent(ev(t, t + 5 + i * 16, MotionEvent.ACTION_MOVE, new float[][]{{cx - 50 - i * 10, cy}, {cx + 50 + i * 10, cy}}));
		}
		decor.dispatchTouchEvent(ev(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - 150, cy}, {cx + 150, cy}}));
		decor.dispatchTouchEvent(ev(t, t + 210, MotionEvent.ACTION_UP, new float[][]{{cx - 150, cy}}));
		pause(2000);
 		dump(decor, "");
		log("after decor pinch scale " + rich.getAttacher().getScale());
		// pinch on rich
		
		cx = w / 2; cy = h / 2;
		t = SystemClock.uptimeMillis();
		rich.dispatchTouchEvent(ev(t, t, MotionEvent.ACTION_DOWN, new float[][]{{cx - 50, cy}}));
		rich.dispatchTouchEvent(ev(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - 50, cy}, {cx + 50, cy}}));
		for (int i = 1; i <= 10; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			rich.dispatchTouchEvent(ev(t, t + 5 + i * 16, MotionEvent.ACTION_MOVE, new float[][]{{cx - 50 - i * 10, cy}, {cx + 50 + i * 10, cy}}));
		}
		rich.dispatchTouchEvent(ev(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - 150, cy}, {cx + 150, cy}}));
		rich.dispatchTouchEvent(ev(t, t + 210, MotionEvent.ACTION_UP, new float[][]{{cx - 150, cy}}));
		pause(2000);
		log("after pinch scale " + rich.getAttacher().getScale());
		AppHost.screenshot(r, "z3-pinch");
		// drag
		t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(ev(t, t, MotionEvent.ACTION_DOWN, new float[][]{{cx, cy}}));
		for (int i = 1; i <= 5; i++)
			decor.dispatchTouchEvent(ev(t, t + i * 16, MotionEvent.ACTION_MOVE, new float[][]{{cx + i * 10, cy + i * 10}}));
		decor.dispatchTouchEvent(ev(t, t + 100, MotionEvent.ACTION_UP, new float[][]{{cx + 50, cy + 50}}));
		pause(1500);
		log("after drag margins " + rich.getParams().leftMargin + "," + rich.getParams().topMargin);
		AppHost.screenshot(r, "z4-drag");
	}

	@Test
	public void detector() {
		VersionedGestureDetector d = VersionedGestureDetector.newInstance(AppHost.app(), new VersionedGestureDetector.OnGestureListener() {
			public void onDrag(float dx, float dy) { log("drag " + dx + "," + dy); }
			public void onFling(float sx, float sy, float vx, float vy) { log("fling " + vx + "," + vy); }
			public void onScale(float f, float x, float y) { log("scale " + f); }
		});
		float cx = 200, cy = 200;
		long t = SystemClock.uptimeMillis();
		d.onTouchEvent(ev(t, t, MotionEvent.ACTION_DOWN, new float[][]{{cx - 50, cy}}));
		d.onTouchEvent(ev(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][]{{cx - 50, cy}, {cx + 50, cy}}));
		for (int i = 1; i <= 10; i++)
			d.onTouchEvent(ev(t, t + 5 + i * 16, MotionEvent.ACTION_MOVE, new float[][]{{cx - 50 - i * 10, cy}, {cx + 50 + i * 10, cy}}));
		log("scaling " + d.isScaling());
	}

	@Test
	public void rotateAndSearch() throws Exception {
		Activity activity = AppHost.launch();
		while (activity != null && !(activity instanceof TreeIssuesQuariZaActivity))
			activity = AppHost.next(10000);
		final Magazine mag = new Magazine();
		mag.setIssueID("lv2026n01");
		mag.setTitle("Sample");
		final Library library = Library.getInstance(activity);
		library.getEventNotifier().addListener(it.quariza.Shared.getTextStore(activity));
		library.extractAndInsertMagazine(mag, new java.io.ByteArrayInputStream(ReaderJobsTest.zip(new java.io.File("stubs/server/data/issues/lv2026n01/package"))), null);
		AppHost.waitFor(new Callable<Boolean>() { public Boolean call() { return library.isMagazineInDBAndOnFS(mag); } }, 10000);
		ReaderActivity.openMag(mag, activity, false);
		Intent intent = AppHost.nextIntent(5000);
		ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		ReaderActivity r = c.get();
		ReaderJobsTest.waitForPage(r);
		log("portrait groups " + r.getPaginator().getRealPageNumber());
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(r.getResources().getConfiguration());
		pause(3000);
		log("landscape groups " + r.getPaginator().getRealPageNumber() + " page " + r.getCurrentPage().getPage() + " w " + r.getCurrentPage().getWidth());
		AppHost.screenshot(r, "w1-rotated");
		ReaderExploreTest.bar(r);
		r.findViewById(R.id.searchButton).performClick();
		pause(1000);
		android.support.v7.widget.SearchView sv = (android.support.v7.widget.SearchView) r.findViewById(R.id.search_input);
		sv.setQuery("verde", true);
		pause(3000);
		android.widget.ListView list = (android.widget.ListView) r.findViewById(android.R.id.list);
		log("results verde " + list.getCount());
		AppHost.screenshot(r, "w2-results");
		if (list.getCount() > 1) {
			list.performItemClick(list.getChildAt(1), 1, 0);
			pause(3000);
			log("after result page " + r.getCurrentPage().getPage());
			AppHost.screenshot(r, "w3-hl");
		}
		sv.setQuery("", false);
		pause(1500);
		AppHost.screenshot(r, "w4-cleared");
	}

	static void dump(View v, String ind) {
		log(ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom() + " vis " + v.getVisibility() + " click " + v.isClickable() + " anim " + v.getAnimation());
		if (v instanceof android.view.ViewGroup && ind.length() < 20)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
	}

	static ReaderActivity open(Activity from) throws Exception {
		final Magazine mag = new Magazine();
		mag.setIssueID("lv2026n01");
		mag.setTitle("Sample");
		final Library library = Library.getInstance(from);
		library.extractAndInsertMagazine(mag, new java.io.ByteArrayInputStream(ReaderJobsTest.zip(new java.io.File("stubs/server/data/issues/lv2026n01/package"))), null);
		AppHost.waitFor(new Callable<Boolean>() { public Boolean call() { return library.isMagazineInDBAndOnFS(mag); } }, 10000);
		ReaderActivity.openMag(mag, from, false);
		ReaderActivity r = (ReaderActivity) AppHost.next(5000);
		ReaderJobsTest.waitForPage(r);
		pause(1000);
		return r;
	}

	@Test
	public void resumesAtLastPage() throws Exception {
		Activity activity = AppHost.launch();
		while (activity != null && !(activity instanceof TreeIssuesQuariZaActivity))
			activity = AppHost.next(10000);
		final Magazine mag = new Magazine();
		mag.setIssueID("lv2026n01");
		mag.setTitle("Sample");
		final Library library = Library.getInstance(activity);
		library.extractAndInsertMagazine(mag, new java.io.ByteArrayInputStream(ReaderJobsTest.zip(new java.io.File("stubs/server/data/issues/lv2026n01/package"))), null);
		AppHost.waitFor(new Callable<Boolean>() { public Boolean call() { return library.isMagazineInDBAndOnFS(mag); } }, 10000);
		ReaderActivity.openMag(mag, activity, false);
		Intent intent = AppHost.nextIntent(5000);
		ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		ReaderActivity r = c.get();
		ReaderJobsTest.waitForPage(r);
		r.findViewById(R.id.rightNavigator).performClick();
		pause(1500);
		log("page before close " + r.getCurrentPage().getPage());
		r.finish();
		c.pause().stop().destroy();
		pause(500);
		log("open again " + ReaderActivity.openMag(mag, activity, false));
		intent = AppHost.nextIntent(5000);
		c = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		r = c.get();
		ReaderJobsTest.waitForPage(r);
		pause(1500);
		log("page after reopen " + r.getCurrentPage().getPage());
	}
}
