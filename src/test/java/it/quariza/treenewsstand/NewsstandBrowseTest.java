package it.quariza.treenewsstand;

import android.database.Observable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The newsstand lists the server's folders and issues; a folder opens; Back goes up and closes it. */
@RunWith(RobolectricTestRunner.class)
public class NewsstandBrowseTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	static boolean shows(final ImageView image, final String tint) {
		return until(new Callable<Boolean>() {
			public Boolean call() {
				return tint.equals(tint(image));
			}
		});
	}

	@Test
	public void browsesFoldersAndIssues() {
		TreeIssuesQuariZaActivity a = newsstand();
		// The root shows the open folder with its icon; the folder with an ACL stays hidden.
		View folder = cell(a, "Numeri 2026");
		assertTrue(shows((ImageView) folder.findViewById(R.id.folderButton), "green"));
		assertNull(find(a, "Area riservata"));

		// Tapping the folder shows its issues, each with icon, title, description and button.
		int listening = listeningToNewsstand();
		tap(folder.findViewById(R.id.folderButton));
		View free = cell(a, "Lombardia Verde n.1");
		View paid = cell(a, "Lombardia Verde n.2");
		assertEquals("Free", button(free));
		assertEquals("€2.99", button(paid));
		assertEquals("Il parco verde del Ticino", ((TextView) free.findViewById(R.id.descriptionTextView)).getText().toString());
		assertTrue(shows((ImageView) free.findViewById(R.id.asyncImageView), "green"));
		assertTrue(shows((ImageView) paid.findViewById(R.id.asyncImageView), "blue"));

		// Back goes up to the root.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
		assertNotNull(find(a, "Numeri 2026"));
		assertNull(find(a, "Lombardia Verde n.1"));
		assertEquals("the closed folder still follows the newsstand", listening, listeningToNewsstand());
	}

	/** How many observers the shared newsstand list has, one for each folder page built. */
	static int listeningToNewsstand() {
		try {
			Field observable = BaseAdapter.class.getDeclaredField("mDataSetObservable");
			observable.setAccessible(true);
			Field observers = Observable.class.getDeclaredField("mObservers");
			observers.setAccessible(true);
			return ((List<?>) observers.get(observable.get(TreeNewsstandAdapter.SingleNewsAdapter.SHAREDINSTANCE.getAdapter()))).size();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
