package com.teldevia.market.google;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	static void dump(View v, String indent) {
		String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + text + " vis=" + v.getVisibility() + " shown=" + v.isShown());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}
	static void click(Activity act, String title, int id) {
		View t = find(act.getWindow().getDecorView(), title);
		((View) t.getParent()).findViewById(id).performClick();
	}

	@Test
	public void explore() {
		final TreeIssuesQuariZaActivity act = AppHost.startTo(TreeIssuesQuariZaActivity.class);
		act.getSupportActionBar().getTabAt(0).select();
		AppHost.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 3000);
		dump(act.getWindow().getDecorView(), "");
		AppHost.screenshot(act, "C-explore1");
		android.support.v7.widget.Toolbar tb = (android.support.v7.widget.Toolbar) act.findViewById(android.support.v7.appcompat.R.id.action_bar);
		Menu menu = tb.getMenu();
		System.out.println("MENU " + menu + " " + menu.findItem(it.quariza.R.id.restore_purchases));
		click(act, "Numeri 2026", it.quariza.R.id.folderButton);
		AppHost.waitFor(new Callable<Boolean>() { public Boolean call() { return false; } }, 5000);
		dump(act.getWindow().getDecorView(), "");
		AppHost.screenshot(act, "C-explore2");
	}
}
