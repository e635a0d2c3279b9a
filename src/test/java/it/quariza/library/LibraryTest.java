/*
 * Runs two tests in name order, so the database test runs before the library test. The first test
 * writes a version 1 database without the receipt and extTokens columns, reads it back through
 * DatabaseHelper and deletes it. The second test downloads n.1 and opens it from the Library tab,
 * catching the reader's intent without starting it. It then enters edit mode and deletes n.1,
 * leaving the bundled n.0.
 */
package it.quariza.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.persistence.DatabaseHelper;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Library tab lists the issues on the device; Read opens one; in edit mode one is deleted from disk and database. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void keepsIssuesStoredByAnOlderVersion() throws Exception {
		// A database of the first version has neither the receipt nor the extTokens column.
		File path = AppHost.app().getDatabasePath("quariza.db");
		// The app's database folder need not exist yet, and openOrCreateDatabase does not create
		// it.
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE issues (id INTEGER PRIMARY KEY AUTOINCREMENT, issueID TEXT, title TEXT, coverText TEXT, "
				+ "description TEXT, icon TEXT, cover TEXT, ord INTEGER, issuePackage TEXT, groupID TEXT, iconBitmap BLOB, "
				+ "coverBitmap BLOB, insertDate TIMESTAMP, preview INTEGER)");
		// Only issueID, title, ord and preview are set; the other columns stay null.
		old.execSQL("INSERT INTO issues (issueID, title, ord, preview) VALUES ('lv2025n12', 'Lombardia Verde n.12', 1, 0)");
		// The stored version is 1, so DatabaseHelper finds a database older than its own.
		old.setVersion(1);
		old.close();

		DatabaseHelper helper = DatabaseHelper.getInstance(AppHost.app());
		List<Magazine> stored;
		try {
			stored = helper.getMagazinesFromDatabase(AppHost.app(), false);
		} finally {
			// The helper is closed and the file deleted even when the read fails, so no database
			// of this test stays behind on disk.
			helper.close();
			AppHost.app().deleteDatabase("quariza.db");
		}
		assertEquals(1, stored.size());
		assertEquals("lv2025n12", stored.get(0).getIssueID());
	}

	@Test
	public void readsAndDeletesIssues() {
		// Beside the bundled issue, the library gets n.1 from the newsstand, which opens it in the reader.
		final TreeIssuesQuariZaActivity a = numeri2026();
		tapButton(a, "Lombardia Verde n.1");
		// nextIntent takes the reader's intent off the queue without starting it, so the newsstand
		// activity stays the current one. The 20 seconds leave time for the download that comes
		// before it.
		assertNotNull(AppHost.nextIntent(20000));
		tab(a, TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG);
		assertEquals("Read", button(cell(a, "lv2026n00")));
		View issue = cell(a, "Lombardia Verde n.1");

		tap(issue.findViewById(R.id.firstButton));
		// This is the intent the library's Read asks for; its extra names the issue to open.
		Intent reader = AppHost.nextIntent(5000);
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("lv2026n01", reader.getStringExtra(ReaderActivity.READERACTIVITY_ISSUE_ID_KEY));

		// Edit mode shows the delete buttons; deleting asks first, then removes that issue only.
		choose(a, R.id.edit_menu);
		// The view is looked up once and polled afterwards, so the wait below follows this same
		// button until it shows.
		final View delete = cell(a, "Lombardia Verde n.1").findViewById(R.id.deleteButton);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return delete.getVisibility() == View.VISIBLE;
			}
		}));
		tap(delete);
		// alert() gives a message only while an alert dialog is showing, so the confirmation must
		// be open at this point.
		assertEquals("Delete \"Lombardia Verde n.1\" from this device?", alert());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				// find does not wait, so the loop goes on until the deleted cell leaves the grid.
				return find(a, "Lombardia Verde n.1") == null;
			}
		}));
		// The bundled issue must still be there; only the chosen issue is deleted.
		assertNotNull(find(a, "lv2026n00"));
		assertFalse(Library.getInstance(a).isMagazineWithCodeOnFS("lv2026n01"));
		assertFalse(Library.getInstance(a).isMagazineWithCodeInDBAndOnFS("lv2026n01"));
	}
}
