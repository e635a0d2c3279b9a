package it.quariza.reader;

import android.support.v7.widget.SearchView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.quariza.R;
import it.quariza.objects.HighLightObject;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.reader.view.PageView;

import static it.quariza.reader.ReaderHost.*;
import static org.junit.Assert.assertEquals;

/** A query lists the pages that hold it; a result shows its page with the words highlighted; clearing the query removes them. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void resultShowsTheWordsHighlighted() {
		ReaderActivity reader = open();
		tapArrow(reader, R.id.rightNavigator);
		topBarButton(reader, R.id.searchButton);
		SearchView query = (SearchView) reader.findViewById(R.id.search_input);
		// on PDF pages 1 and 2, which are reader pages 1 and 3 (page 2 is an image page)
		query.setQuery("pagina", true);
		run(3000);
		ListView results = (ListView) reader.findViewById(android.R.id.list);
		assertEquals(2, results.getCount());
		results.performItemClick(results.getChildAt(1), 1, 0);
		run(3000);
		assertEquals(2, reader.getCurrentPage().getPage());
		assertEquals(1, highlights(reader.getCurrentPage()));

		query.setQuery("", false);
		run(1500);
		assertEquals(0, highlights(reader.getCurrentPage()));
	}

	static int highlights(PageView page) {
		int n = 0;
		for (int i = 0; i < page.getChildCount(); i++)
			if (page.getChildAt(i) instanceof HighLightObject && page.getChildAt(i).isShown()) n++;
		return n;
	}
}
