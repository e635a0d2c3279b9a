package it.quariza.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** S9: the Library tab lists the issues on the device; Read opens one; in edit mode one is deleted from disk and database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void readsAndDeletesIssues() {
		// Beside the bundled issue, the library gets n.1 from the newsstand, which opens it in the reader.
		final TreeIssuesQuariZaActivity a = numeri2026();
		tapButton(a, "Lombardia Verde n.1");
		assertNotNull(AppHost.nextIntent(20000));
		tab(a, TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG);
		assertEquals("Read", button(cell(a, "lv2026n00")));
		View issue = cell(a, "Lombardia Verde n.1");

		tap(issue.findViewById(R.id.firstButton));
		Intent reader = AppHost.nextIntent(5000);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("lv2026n01", reader.getStringExtra(ReaderActivity.READERACTIVITY_ISSUE_ID_KEY));

		// Edit mode shows the delete buttons; deleting asks first, then removes that issue only.
		choose(a, R.id.edit_menu);
		final View delete = cell(a, "Lombardia Verde n.1").findViewById(R.id.deleteButton);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return delete.getVisibility() == View.VISIBLE;
			}
		}));
		tap(delete);
		assertEquals("Delete \"Lombardia Verde n.1\" from this device?", alert());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return find(a, "Lombardia Verde n.1") == null;
			}
		}));
		assertNotNull(find(a, "lv2026n00"));
		assertFalse(Library.getInstance(a).isMagazineWithCodeOnFS("lv2026n01"));
		assertFalse(Library.getInstance(a).isMagazineWithCodeInDBAndOnFS("lv2026n01"));
	}
}
