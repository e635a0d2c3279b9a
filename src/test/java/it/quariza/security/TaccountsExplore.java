package it.quariza.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Screen;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

@RunWith(RobolectricTestRunner.class)
public class TaccountsExplore {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void explore() {
		final TreeIssuesQuariZaActivity a = AppHost.startTo(TreeIssuesQuariZaActivity.class);
		Screen.pause(3000);
		a.getSupportActionBar().getTabAt(0).select();
		AppHost.idle();
		Screen.choose(a, R.id.login_subscription);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.username)).setText("mario.rossi@example.com");
		((EditText) d.findViewById(R.id.password)).setText("abbonato");
		d.findViewById(R.id.ok).performClick();
		System.out.println("ALERT " + Screen.alerted("You are logged in.", 5000));
		Screen.pause(3000);
		System.out.println("TEXTS " + Screen.texts(a.getWindow().getDecorView()));
		AppHost.screenshot(a, "taccounts-x3");
		View folder = a.findViewById(R.id.folderButton);
		System.out.println("FOLDER " + folder);
		folder.performClick();
		Screen.pause(2000);
		System.out.println("TEXTS " + Screen.texts(a.getWindow().getDecorView()));
		AppHost.screenshot(a, "taccounts-x4");
	}
}
