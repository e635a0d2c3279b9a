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
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.objects.BaseObject;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderExplore2Test {
	@BeforeClass
	public static void host() { ReaderJobsTest.host(); }

	static final String PXB = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<book version=\"1\"><pages>"
		+ "<page id=\"p1\" prev=\"\" next=\"p2\" root=\"true\"><props><prop name=\"name\" value=\"Copertina\"/></props><objects>"
		+ "<object id=\"m1\" main=\"true\"><props><prop name=\"type\" value=\"pdf\"/><prop name=\"src\" value=\"issue.pdf\"/><prop name=\"pdfpage\" value=\"1\"/><prop name=\"area\"><frame x=\"0\" y=\"0\" w=\"768\" h=\"1024\"/></prop></props></object>"
		+ btn("b1", 534, 860, "", "<target id=\"p2\"/>")
		+ btn("b2", 40, 40, "", "<target id=\"http://localhost:8089/info.html\"/>")
		+ btn("b3", 40, 140, "", "<target id=\"h1\"><props><prop name=\"hidden\" value=\"$toggle\"/></props></target>")
		+ btn("h1", 300, 140, "<prop name=\"hidden\" value=\"1\"/>", "")
		+ btn("b4", 40, 340, "", "<target id=\"fs1\"><props><prop name=\"hidden\" value=\"false\"/></props></target>")
		+ "<object id=\"fs1\"><props><prop name=\"type\" value=\"slideshow\"/><prop name=\"name\" value=\"galleria\"/><prop name=\"fullScreen\" value=\"1\"/><prop name=\"hidden\" value=\"1\"/><prop name=\"image\" values=\"s1.png;s2.png\"/><prop name=\"area\"><frame x=\"300\" y=\"340\" w=\"200\" h=\"80\"/></prop></props></object>"
		+ "<object id=\"f1\"><props><prop name=\"type\" value=\"movie\"/><prop name=\"name\" value=\"filmato\"/><prop name=\"fullScreen\" value=\"1\"/><prop name=\"src\" value=\"suono.wav\"/><prop name=\"image\" values=\"video.png\"/><prop name=\"area\"><frame x=\"40\" y=\"240\" w=\"200\" h=\"80\"/></prop></props></object>"
		+ btn("scr", 300, 600, "<prop name=\"hidden\" value=\"1\"/>", "").replace("value=\"scr\"", "value=\"scrsaver\"")
		+ "</objects></page>"
		+ "<page id=\"p2\" prev=\"p1\" next=\"p3\"><props><prop name=\"name\" value=\"Foto\"/></props><objects>"
		+ "<object id=\"m2\" main=\"true\"><props><prop name=\"type\" value=\"image\"/><prop name=\"src\" value=\"p2.png\"/><prop name=\"area\"><frame x=\"0\" y=\"0\" w=\"768\" h=\"1024\"/></prop></props></object>"
		+ "<object id=\"s1\"><props><prop name=\"type\" value=\"slideshow\"/><prop name=\"name\" value=\"galleria2\"/><prop name=\"image\" values=\"s1.png;s2.png\"/><prop name=\"swipeToChange\" value=\"1\"/><prop name=\"area\"><frame x=\"84\" y=\"620\" w=\"600\" h=\"400\"/></prop></props></object>"
		+ "<object id=\"a1\"><props><prop name=\"type\" value=\"audio\"/><prop name=\"name\" value=\"suono\"/><prop name=\"src\" value=\"suono.wav\"/><prop name=\"image\" values=\"audio.png\"/><prop name=\"area\"><frame x=\"40\" y=\"40\" w=\"160\" h=\"80\"/></prop></props></object>"
		+ "</objects></page>"
		+ "<page id=\"p3\" prev=\"p2\" next=\"\"><props><prop name=\"name\" value=\"Itinerari\"/></props><objects>"
		+ "<object id=\"m3\" main=\"true\"><props><prop name=\"type\" value=\"pdf\"/><prop name=\"src\" value=\"issue.pdf\"/><prop name=\"pdfpage\" value=\"3\"/><prop name=\"area\"><frame x=\"0\" y=\"0\" w=\"768\" h=\"1024\"/></prop></props></object>"
		+ "<object id=\"v1\"><props><prop name=\"type\" value=\"movie\"/><prop name=\"name\" value=\"video_lombardia\"/><prop name=\"src\" value=\"https://www.youtube.com/watch?v=lvIntro2026\"/><prop name=\"image\" values=\"video.png\"/><prop name=\"area\"><frame x=\"64\" y=\"300\" w=\"640\" h=\"360\"/></prop></props></object>"
		+ "<object id=\"w1\"><props><prop name=\"type\" value=\"html\"/><prop name=\"name\" value=\"scheda\"/><prop name=\"src\" value=\"info.html\"/><prop name=\"area\"><frame x=\"64\" y=\"700\" w=\"640\" h=\"280\"/></prop></props></object>"
		+ "</objects></page>"
		+ "</pages><preferences><![CDATA[<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>hide_search</key><true/><key>screensaver</key><true/><key>screensaver_time</key><string>2000</string></dict></plist>]]></preferences></book>";

	static String btn(String id, int x, int y, String extra, String targets) {
		return "<object id=\"" + id + "\"><props><prop name=\"type\" value=\"button\"/><prop name=\"name\" value=\"" + id + "\"/><prop name=\"image\" values=\"btn.png\"/>" + extra
			+ "<prop name=\"area\"><frame x=\"" + x + "\" y=\"" + y + "\" w=\"200\" h=\"80\"/></prop></props>"
			+ (targets.isEmpty() ? "" : "<actions><action event=\"onClick\"><targets>" + targets + "</targets></action></actions>") + "</object>";
	}

	static void pause(long ms) { ReaderExploreTest.pause(ms); }
	static void log(String s) { System.out.println("EXPLORE2 " + s); }
	static void tapArea(Activity a, int ax, int ay) {
		float x = (ax + 100) * 320f / 768, y = 21 + (ay + 40) * 320f / 768;
		View v = a.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
	static String next() {
		Intent i = shadowOf(AppHost.app()).getNextStartedActivity();
		return i == null ? null : i.getComponent() + " " + i.getExtras();
	}

	@Test
	public void explore() throws Exception {
		Activity activity = AppHost.launch();
		while (activity != null && !(activity instanceof TreeIssuesQuariZaActivity))
			activity = AppHost.next(10000);
		Context ctx = activity;
		final Magazine mag = new Magazine();
		mag.setIssueID("rdtest");
		mag.setTitle("Test");
		final Library library = Library.getInstance(ctx);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File f : new File("stubs/server/data/issues/lv2026n01/package").listFiles()) {
			zip.putNextEntry(new ZipEntry(f.getName()));
			zip.write(f.getName().endsWith(".pxb") ? PXB.getBytes("UTF-8") : Files.readAllBytes(f.toPath()));
			zip.closeEntry();
		}
		zip.close();
		library.extractAndInsertMagazine(mag, new ByteArrayInputStream(bytes.toByteArray()), null);
		AppHost.waitFor(new Callable<Boolean>() { public Boolean call() { return library.isMagazineInDBAndOnFS(mag); } }, 10000);
		ReaderActivity.openMag(mag, ctx, false);
		final ReaderActivity r = (ReaderActivity) AppHost.next(5000);
		ReaderJobsTest.waitForPage(r);
		pause(1500);
		ReaderExploreTest.bar(r);
		log("search button vis " + r.findViewById(R.id.searchButton).getVisibility());
		r.singleTapAction(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 300, 0));
		pause(800);
		AppHost.screenshot(r, "y1");
		BaseObject h1 = r.getCurrentPage().getObjectsDictionary().get("h1");
		log("objects " + r.getCurrentPage().getObjectsDictionary().keySet() + " h1 shown " + h1.isShown() + " vis " + h1.getVisibility());
		tapArea(r, 40, 140);
		pause(1000);
		log("after toggle h1 vis " + h1.getVisibility() + " shown " + h1.isShown());
		AppHost.screenshot(r, "y2");
		tapArea(r, 40, 40);
		pause(800);
		log("web " + next());
		tapArea(r, 40, 340);
		pause(800);
		log("fullscreen slideshow " + next());
		tapArea(r, 40, 240);
		pause(800);
		log("fullscreen video " + next());
		BaseObject scr = r.getCurrentPage().getObjectsDictionary().get("scr");
		log("scr vis before " + scr.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500));
		pause(500);
		log("scr vis after " + scr.getVisibility());
		tapArea(r, 534, 860);
		pause(1500);
		log("after b1 page " + r.getCurrentPage().getPage());
		AppHost.screenshot(r, "y3");
		tapArea(r, 40, 40);
		pause(1500);
		log("page now " + r.getCurrentPage().getPage() + " objs " + r.getCurrentPage().getObjectsDictionary());
		if (r.getCurrentPage().getObjectsDictionary().get("a1") != null) log("audio playing? " + r.getCurrentPage().getObjectsDictionary().get("a1").playing());
		r.findViewById(R.id.rightNavigator).performClick();
		pause(2000);
		log("page " + r.getCurrentPage().getPage() + " objs " + r.getCurrentPage().getObjectsDictionary());
		AppHost.screenshot(r, "y4");
		tapArea(r, 64 + 220, 300 + 140);
		pause(3000);
		if (r.getCurrentPage().getObjectsDictionary().get("v1") != null) log("video playing? " + r.getCurrentPage().getObjectsDictionary().get("v1").playing());
		AppHost.screenshot(r, "y5");
		r.finish();
		pause(1000);
		ReaderActivity.openMag(mag, ctx, false);
		Activity again = AppHost.next(5000);
		log("reopened " + again);
		if (again != null) {
			ReaderJobsTest.waitForPage((ReaderActivity) again);
			log("resumed page " + ((ReaderActivity) again).getCurrentPage().getPage());
		}
	}
}
