package it.quariza;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.text.SimpleDateFormat;

import static it.quariza.Screen.button;
import static it.quariza.Screen.cell;
import static org.junit.Assert.assertEquals;

/** At first start the bundled issue (assets/Archive) is extracted into the library, then the issue list shows. */
@RunWith(RobolectricTestRunner.class)
public class BundledIssueTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void extractsTheBundledIssueAtFirstStart() throws Exception {
		TreeIssuesQuariZaActivity a = AppHost.startTo(TreeIssuesQuariZaActivity.class);
		// The library tab opens on the bundled issue, ready to read (its files are on disk).
		assertEquals(TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG, a.getSupportActionBar().getSelectedTab().getTag());
		assertEquals("Read", button(cell(a, "lv2026n00")));
		// The library keeps the date of its date file, which later update checks compare.
		Magazine bundled = Library.getInstance(a).getOwnedMagazines().get(0);
		assertEquals("2026-09-01 08:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(bundled.getInsertDate()));
	}
}
