/*
 * Sends raw touch events to the reader's decor view and reads the resulting page scale and
 * position. First a double tap must zoom to exactly 2.5 and a second must return to exactly 1,
 * four times over. Then a pinch must pass 1.5 and leave a sharp patch on the current page. Finally
 * a drag of five moves must change the zoomed page's left margin. doubleTap is the shared gesture
 * helper.
 */
package it.quariza.reader;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.RichContentPageView;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A double tap zooms in and back out; a pinch zooms in and a sharp patch is drawn; a drag pans the zoomed page. */
@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

	@Test
	public void doubleTapPinchAndPan() {
		ReaderActivity reader = open();
		View screen = reader.getWindow().getDecorView();
		float x = screen.getWidth() / 2, y = screen.getHeight() / 3;
		// every time on the scale asked for, not a float step short of it
		for (int i = 0; i < 4; i++) {
			// Four round trips: a drift that only appears after several zoom cycles would break
			// the zero-tolerance checks.
			doubleTap(screen, x, y);
			assertEquals("zoomed in to halfway to the issue's max_zoom of 4", 2.5f, scale(reader), 0f);
			doubleTap(screen, x, y);
			assertEquals(1f, scale(reader), 0f);
		}

		pinch(reader, 100);
		assertTrue(scale(reader) > 1.5f);
		assertNotNull("a sharp patch is drawn over the zoomed page", reader.getCurrentPage().getHqFirst());

		RichContentPageView page = (RichContentPageView) reader.getCurrentPage().getParent();
		// The page's left margin is read before the drag and compared after it to tell whether the
		// page moved.
		int left = page.getParams().leftMargin;
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {x, y}));
		// Five moves 40 ms apart, each 10 px further right and down, end at (x + 50, y + 50),
		// where the up event lands at t + 240.
		for (int i = 1; i <= 5; i++)
			screen.dispatchTouchEvent(touch(t, t + i * 40, MotionEvent.ACTION_MOVE, new float[] {x + i * 10, y + i * 10}));
		screen.dispatchTouchEvent(touch(t, t + 240, MotionEvent.ACTION_UP, new float[] {x + 50, y + 50}));
		run(1000);
		assertNotEquals("the zoomed page moved with the finger", left, page.getParams().leftMargin);
	}

	/**
	 * Sends two down/up pairs at one point, each press lasting 50 ms, with the second down 150 ms
	 * after the first. The second pair takes t + 150 as its own down time, so it is a new gesture.
	 * run(1500) follows before the caller reads the scale.
	 */
	static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {x, y}));
		v.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, new float[] {x, y}));
		v.dispatchTouchEvent(touch(t + 150, t + 150, MotionEvent.ACTION_DOWN, new float[] {x, y}));
		v.dispatchTouchEvent(touch(t + 150, t + 200, MotionEvent.ACTION_UP, new float[] {x, y}));
		run(1500);
	}
}
