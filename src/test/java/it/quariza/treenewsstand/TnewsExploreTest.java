package it.quariza.treenewsstand;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.app.AlertDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import static it.quariza.treenewsstand.NewsstandScreen.*;

@RunWith(RobolectricTestRunner.class)
public class TnewsExploreTest {
	@BeforeClass
	public static void host() { AppHost.server(); }

	@Test
	public void explore() throws Exception {
		long t0 = System.currentTimeMillis();
		TreeIssuesQuariZaActivity a = start();
		System.out.println("started in " + (System.currentTimeMillis() - t0));
		System.out.println("root: " + texts(grid(a)));
		tap(find(a, "Numeri 2026").findViewById(R.id.folderButton));
		View c1 = cell(a, "Lombardia Verde n.1");
		View c2 = cell(a, "Lombardia Verde n.2");
		AppHost.waitFor(new java.util.concurrent.Callable<Boolean>() { public Boolean call() { return false; } }, 2000);
		System.out.println("folder: " + texts(grid(a)));
		AppHost.screenshot(a, "tnews-folder");
		tap(c2.findViewById(R.id.imageButton));
		Intent i = AppHost.nextIntent(3000);
		System.out.println("cover intent " + i);
		menu(a, R.id.use_promocode);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.promocode_edit)).setText("NOPE");
		press(DialogInterface.BUTTON_POSITIVE);
		until(new java.util.concurrent.Callable<Boolean>() { public Boolean call() { return alert() != null && alert().contains("valid"); } });
		System.out.println("alert: " + alert());
		press(DialogInterface.BUTTON_POSITIVE);
		menu(a, R.id.use_promocode);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.promocode_edit)).setText("VERDE2");
		press(DialogInterface.BUTTON_POSITIVE);
		until(new java.util.concurrent.Callable<Boolean>() { public Boolean call() { return alert() != null && alert().contains("Unlocked"); } });
		System.out.println("alert: " + alert());
		press(DialogInterface.BUTTON_POSITIVE);
		AppHost.waitFor(new java.util.concurrent.Callable<Boolean>() { public Boolean call() { return false; } }, 2000);
		System.out.println("folder: " + texts(grid(a)));
		c1 = cell(a, "Lombardia Verde n.1");
		tap(c1.findViewById(R.id.firstButton));
		Intent r = AppHost.nextIntent(20000);
		System.out.println("reader intent " + r + " after " + (System.currentTimeMillis() - t0));
		tab(a, TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG);
		AppHost.waitFor(new java.util.concurrent.Callable<Boolean>() { public Boolean call() { return false; } }, 1000);
		System.out.println("library: " + texts(grid(a)));
		System.out.println("done " + (System.currentTimeMillis() - t0));
	}
}
