package it.quariza.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.persistence.BookmarksManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.overlay.view.HorizontalListView;
import it.quariza.reader.view.RichContentPageView;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderExploreTest {
	@BeforeClass
	public static void host() { ReaderJobsTest.host(); }

	static void pause(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
	}
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
	static void log(String s) { System.out.println("EXPLORE " + s); }
	static void bar(ReaderActivity r) {
		View t = r.findViewById(R.id.topBar);
		if (t == null || t.getVisibility() != View.VISIBLE) {
			r.singleTapAction(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 300, 0));
			pause(600);
		}
		t = r.findViewById(R.id.topBar);
		log("bar " + (t == null ? null : t.getVisibility()));
	}

	@Test
	public void explore() throws Exception {
		final ReaderActivity r = ReaderJobsTest.openSample();
		ReaderJobsTest.waitForPage(r);
		View decor = r.getWindow().getDecorView();
		log("page " + r.getCurrentPage().getPage() + " size " + r.getCurrentPage().getWidth() + "x" + r.getCurrentPage().getHeight());
		// tap -> top bar
		r.singleTapAction(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 300, 0));
		pause(800);
		View topBar = r.findViewById(R.id.topBar);
		log("topbar " + (topBar == null ? null : topBar.getVisibility() + " parent " + topBar.getParent()));
		AppHost.screenshot(r, "x1-topbar");
		// thumbs
		r.findViewById(R.id.pagesButton).performClick();
		pause(800);
		HorizontalListView hlv = (HorizontalListView) r.findViewById(R.id.horizontalThumbs);
		log("thumbs children " + hlv.getChildCount() + " w " + hlv.getWidth() + " h " + hlv.getHeight());
		AppHost.screenshot(r, "x2-thumbs");
		if (hlv.getChildCount() > 2) {
			View c = hlv.getChildAt(2);
			tap(hlv, c.getLeft() + 5, c.getTop() + 5);
			pause(1500);
			log("after thumb tap page " + r.getCurrentPage().getPage());
		}
		AppHost.screenshot(r, "x3-afterthumb");
		// index
		bar(r);
		r.findViewById(R.id.indexButton).performClick();
		pause(800);
		ListView idx = (ListView) r.findViewById(R.id.indexListView);
		log("index menu vis " + r.findViewById(R.id.indexMenu).getVisibility() + " items " + idx.getCount() + " children " + idx.getChildCount());
		AppHost.screenshot(r, "x4-index");
		if (idx.getChildCount() > 0) {
			idx.performItemClick(idx.getChildAt(0), 0, 0);
			pause(1500);
			log("after index page " + r.getCurrentPage().getPage() + " menu vis " + r.findViewById(R.id.indexMenu).getVisibility());
		}
		// bookmarks
		bar(r);
		r.findViewById(R.id.bookmarkButton).performClick();
		log("bookmarked " + BookmarksManager.getInstance(r).getPagesBookmarkedSortedList(r.getIssueId()));
		r.findViewById(R.id.bookmarkListButton).performClick();
		pause(800);
		ListView bl = (ListView) r.findViewById(R.id.bookmarkListView);
		log("bookmark list vis " + r.findViewById(R.id.bookmarkListMenu).getVisibility() + " items " + bl.getCount());
		AppHost.screenshot(r, "x5-bookmarks");
		r.findViewById(R.id.deleteAllBookmarksButton).performClick();
		log("after delete " + BookmarksManager.getInstance(r).getPagesBookmarkedSortedList(r.getIssueId()));
		r.findViewById(R.id.bookmarkListButton).performClick();
		pause(500);
		// videos
		View vb = r.findViewById(R.id.videosButton);
		log("video button vis " + vb.getVisibility());
		bar(r);
		vb.performClick();
		pause(800);
		ListView vl = (ListView) r.findViewById(R.id.videoListView);
		log("videos menu " + (vl == null ? null : vl.getCount()));
		AppHost.screenshot(r, "x7-videos");
		if (vl != null && vl.getChildCount() > 0) {
			vl.performItemClick(vl.getChildAt(0), 0, 0);
			pause(500);
			Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
			log("video intent " + next);
		}
		// share
		bar(r);
		r.findViewById(R.id.shareButton).performClick();
		pause(500);
		log("share intent " + shadowOf(AppHost.app()).getNextStartedActivity());
		log("share intent r " + shadowOf(r).getNextStartedActivity());
		// search
		bar(r);
		r.findViewById(R.id.searchButton).performClick();
		pause(1000);
		android.support.v7.widget.SearchView sv = (android.support.v7.widget.SearchView) r.findViewById(R.id.search_input);
		log("search view " + sv + " shown " + (sv != null && sv.isShown()));
		AppHost.screenshot(r, "x8-search");
		if (sv != null) {
			sv.setQuery("Ticino", true);
			pause(3000);
			ListView list = (ListView) r.findViewById(android.R.id.list);
			log("results " + list.getCount());
			AppHost.screenshot(r, "x9-results");
			if (list.getChildCount() > 0) {
				list.performItemClick(list.getChildAt(0), 0, 0);
				pause(3000);
				log("after result page " + r.getCurrentPage().getPage() + " children " + r.getCurrentPage().getChildCount());
				AppHost.screenshot(r, "x10-highlight");
			}
		}
		// zoom
		RichContentPageView rich = (RichContentPageView) r.getCurrentPage().getParent();
		rich.getAttacher().zoomTo(3f, 100, 100);
		pause(2000);
		log("scale " + rich.getAttacher().getScale() + " page w " + r.getCurrentPage().getWidth());
		AppHost.screenshot(r, "x6-zoom");
		rich.getAttacher().zoomTo(1f, 100, 100);
		pause(1500);
	}
}
