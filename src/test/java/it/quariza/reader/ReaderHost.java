package it.quariza.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.objects.FullscreenVideoActivity;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.RichContentPageView;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The reader as a user reaches it: the app started, the free sample issue got from the newsstand, the reader shown. */
class ReaderHost {

	static TreeIssuesQuariZaActivity newsstand;
	static ActivityController<ReaderActivity> controller;

	/** Starts the app and taps Free on the sample issue: the app downloads it and opens the reader. */
	static ReaderActivity open() {
		AppHost.server();
		// the device plays any media it is given, ten minutes long
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(600000, 0);
			}
		});
		newsstand = Screen.numeri2026();
		return read();
	}

	/** Taps the sample issue's first button (Free, then Read) and shows the reader it opens. */
	static ReaderActivity read() {
		Screen.tapButton(newsstand, "Lombardia Verde n.1");
		Intent intent = AppHost.nextIntent(20000);
		assertNotNull("the reader did not open", intent);
		assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		ReaderActivity reader = controller.get();
		for (int i = 0; i < 600 && !(reader.getCurrentPage() != null && reader.getCurrentPage().getWidth() > 0
				&& darkPixels(reader.getCurrentPage()) > 0); i++)
			step();
		run(1000);
		return reader;
	}

	/** Leaves the reader with Back. */
	static void back() {
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		run(500);
	}

	/** Moves the app's clock on by this many milliseconds, a frame at a time. */
	static void run(long millis) {
		for (long t = 0; t < millis; t += FRAME.toMillis())
			step();
		settle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static final Duration FRAME = Duration.ofMillis(16);

	/** One frame: the background work done, the app's clock moved on a frame, the screen drawing the reader. */
	static void step() {
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(FRAME);
		if (controller != null && !controller.get().isFinishing())
			frame(controller.get().getWindow().getDecorView());
	}

	/** Waits, ten seconds at the most, until no pool thread but this one runs a task (page drawing, search, image loading). */
	static void settle() {
		long end = System.currentTimeMillis() + 10000;
		for (int idle = 0; idle < 2 && System.currentTimeMillis() < end; idle = busy() ? 0 : idle + 1) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			boolean worker = false, waiting = false;
			for (StackTraceElement f : t.getValue()) {
				if (f.getClassName().equals(ThreadPoolExecutor.class.getName())) {
					worker |= f.getMethodName().equals("runWorker");
					waiting |= f.getMethodName().equals("getTask");
				}
			}
			if (worker && !waiting && t.getKey() != Thread.currentThread())
				return true;
		}
		return false;
	}

	/** Draws the view as the screen does each frame (scrolls and animations move on in draw). */
	static Bitmap frame(View v) {
		Bitmap bm = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		return bm;
	}

	static int darkPixels(View v) {
		Bitmap bm = frame(v);
		int dark = 0;
		for (int x = 0; x < bm.getWidth(); x += 2)
			for (int y = 0; y < bm.getHeight(); y += 2)
				if (Color.red(bm.getPixel(x, y)) < 100) dark++;
		return dark;
	}

	/** Taps an arrow beside the page (R.id.rightNavigator or R.id.leftNavigator) and lets the page turn. */
	static void tapArrow(ReaderActivity reader, int arrow) {
		reader.findViewById(arrow).performClick();
		run(1500);
	}

	/** Taps a button of the top bar, showing the bar first with a tap on the page. */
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

	/** Drags a finger across the view a third of the way down (above the arrows), from and to these fractions of its width. */
	static void swipe(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 3, w = v.getWidth();
		v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {w * from, y}));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(touch(t, t + i * 10, MotionEvent.ACTION_MOVE, new float[] {w * (from + (to - from) * i / 10), y}));
		v.dispatchTouchEvent(touch(t, t + 110, MotionEvent.ACTION_UP, new float[] {w * to, y}));
		run(1500);
	}

	/** Pinches up and down the screen, the fingers starting a scaling span apart and going apart by this many pixels each. */
	static void pinch(ReaderActivity reader, int apart) {
		View screen = reader.getWindow().getDecorView();
		float x = screen.getWidth() / 3, y = screen.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, new float[] {x, y - 90}));
		screen.dispatchTouchEvent(touch(t, t + 5, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {x, y - 90}, new float[] {x, y + 90}));
		for (int i = 1; i <= 10; i++)
			screen.dispatchTouchEvent(touch(t, t + 5 + i * 16, MotionEvent.ACTION_MOVE,
					new float[] {x, y - 90 - i * apart / 10}, new float[] {x, y + 90 + i * apart / 10}));
		screen.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] {x, y - 90 - apart}, new float[] {x, y + 90 + apart}));
		screen.dispatchTouchEvent(touch(t, t + 210, MotionEvent.ACTION_UP, new float[] {x, y - 90 - apart}));
		run(2000);
	}

	/** The zoom of the page on screen. */
	static float scale(ReaderActivity reader) {
		return ((RichContentPageView) reader.getCurrentPage().getParent()).getScale();
	}

	/** Starts the full-screen player the reader asked for, lets the device get the video ready, and returns the player's view. */
	static VideoView fullscreenVideo() {
		Intent intent = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		Activity player = AppHost.start(intent);
		return ready(Screen.find(player.getWindow().getDecorView(), VideoView.class));
	}

	/** The device has the video view's source ready to play (the platform's view then holds its player). */
	static VideoView ready(VideoView video) {
		MediaPlayer player = new MediaPlayer();
		ReflectionHelpers.setField(video, "mMediaPlayer", player);
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		run(500);
		return video;
	}

	/** Taps the middle of the page object with this id, where the screen shows it. */
	static void tapObject(ReaderActivity reader, String id) {
		View object = reader.getCurrentPage().getObjectsDictionary().get(id);
		int[] at = new int[2];
		object.getLocationOnScreen(at);
		tap(reader.getWindow().getDecorView(), at[0] + object.getWidth() / 2, at[1] + object.getHeight() / 2);
		run(1000);
	}
}
