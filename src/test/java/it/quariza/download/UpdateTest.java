package it.quariza.download;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Update fetches the list again and offers the library issues the server has newer; ticking one downloads it again. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/** The server's data after the publisher republished the bundled n.0: stubs/server/republished laid over stubs/server/data. */
	@BeforeClass
	public static void host() throws IOException {
		// Working on a temporary copy leaves stubs/server/data as it is; the second copy runs
		// after the first, so a file in both folders ends up as its republished version.
		Path data = Files.createTempDirectory("publisher");
		copy(Paths.get("stubs/server/data"), data);
		copy(Paths.get("stubs/server/republished"), data);
		// The property is set before AppHost.server(), because that call starts the server only
		// while none is running yet.
		System.setProperty("publisher.data", data.toString());
		AppHost.server();
	}

	/**
	 * Files.walk gives each directory before its contents, so the target folder exists before a
	 * file is copied into it. The root itself relativizes to an empty path and maps to the target
	 * folder. REPLACE_EXISTING lets a later copy overwrite an earlier one.
	 */
	static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			// The cast turns the stream's iterator method into an Iterable for the for-each loop;
			// try-with-resources closes the walk's open directories.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(target);
				else
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Formats the insert date of the owned issue with this id, or gives null when the library
	 * doesn't hold it.
	 */
	static String pubdate(TreeIssuesQuariZaActivity a, String issueId) {
		for (Magazine m : Library.getInstance(a).getOwnedMagazines())
			if (m.getIssueID().equals(issueId))
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(m.getInsertDate());
		return null;
	}

	@Test
	public void offersAndDownloadsNewerIssues() {
		final TreeIssuesQuariZaActivity a = newsstand();
		// Kept as a reference: the wait compares identity, so it ends when a new list object is
		// stored, even one with the same issues.
		final List<Magazine> listed = Shared.getNewsstand(a).getOnlineMagazines();
		choose(a, R.id.update);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return Shared.getNewsstand(a).getOnlineMagazines() != listed;
			}
		}));

		// The library holds only the bundled n.0 of 2026-09-01; the server lists it of 2026-09-15.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Null here means the dialog shown last is not the update dialog.
		ListView list = (ListView) dialog.findViewById(R.id.update_all_list);
		assertNotNull("no update dialog", list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Lombardia Verde n.0", ((TextView) row.findViewById(R.id.issue_title_view)).getText().toString());

		// A check box has no click listener of its own: the tap only ticks it.
		row.findViewById(R.id.checkBox).performClick();
		// Both must hold: the dialog closes and the library's date of n.0 becomes the server's
		// 2026-09-15 08:00:00, which only a fresh download brings.
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				return !dialog.isShowing() && "2026-09-15 08:00:00".equals(pubdate(a, "lv2026n00"));
			}
		}));
		assertTrue(Library.getInstance(a).isMagazineWithCodeInDBAndOnFS("lv2026n00"));
	}
}
