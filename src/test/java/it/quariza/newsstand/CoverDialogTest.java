/*
 * Opens the 2026 folder, taps the cover of issue n.2 and starts the cover dialog activity the tap
 * asks for. It then waits until the dialog's image shows a blue cover and checks the HTML passed
 * to its web view.
 */
package it.quariza.newsstand;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.AppHost;
import it.quariza.R;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

import java.util.concurrent.Callable;

import static it.quariza.Screen.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tapping an issue's cover opens the cover dialog with the server's cover image and cover text. */
@RunWith(RobolectricTestRunner.class)
public class CoverDialogTest {

	@BeforeClass
	public static void host() {
		AppHost.server();
	}

	@Test
	public void showsTheCoverAndItsText() {
		TreeIssuesQuariZaActivity a = numeri2026();
		tap(cell(a, "Lombardia Verde n.2").findViewById(R.id.imageButton));
		// The cast fails when the next started activity is not the cover dialog.
		final CoverDialogActivity dialog = (CoverDialogActivity) AppHost.next(5000);
		assertTrue(until(new Callable<Boolean>() {
			public Boolean call() {
				// The image arrives later, so this is polled; tint gives "blue" only when blue is
				// strictly the largest channel at pixel (2, 2).
				return dialog.coverImageView.getVisibility() == View.VISIBLE && "blue".equals(tint(dialog.coverImageView));
			}
		}));
		// The shadow keeps the data of the last loadDataWithBaseURL call, and that data must hold
		// the cover text.
		assertTrue(shadowOf(dialog.coverTextWebView).getLastLoadDataWithBaseURL().data.contains("Numero 2 - Novembre 2026"));
	}
}
