package it.quariza.searcher;

import android.graphics.RectF;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.utils.NotifierUtils;

import java.util.List;

/**
 * Interface for something that stores the text of issues and allows
 * searching through them.
 */
public interface TextStore extends Library.LibraryEventListener, NotifierUtils.Notifier<TextStore, TextStore.TextStoreEvent> {
	public static class TextStoreEvent {

	}

	public static final TextStoreEvent WILL_EXTRACT = new TextStoreEvent();

	public static final TextStoreEvent DID_EXTRACT = new TextStoreEvent();

	public static final TextStoreEvent ON_BUSY = new TextStoreEvent();

	public static final TextStoreEvent ON_FREE = new TextStoreEvent();

	boolean isBusy();
		
	void scheduleImportUnknownIssues(List<Magazine> onLibrary);

	List<BookResult> searchAllBooks(String query);

	List<BookResult> searchIssueBooks(String query, String fileName);

	/**
	 * Search in the book of the given issue file.
	 * 
	 * @param query
	 * @param issueFileName
	 * @param maxResults
	 *            How much should searching return
	 * @param label
	 * @return The results found.
	 */
	List<TextResult> searchText(String query, String issueFileName, int maxResults, String label);

	Book importBook(String issueFileName, String pdfFileName);

	List<? extends Book> importDirectory(String issueFileName, String baseDir);

	public static interface QueryFindTerms<T, W> {
		List<? extends TextResult> find(T query, W pageContents);
	}

	public static interface QueryMatchTerms<T, W> {
		boolean matches(T query, W pageContents);
	}

	public static interface TextResult {
		RectF getPageFrame();

		void setPageFrame(RectF pageFrame);

		List<RectF> getHighlightResult();

	}

	public static interface BookResult {
		Book getBook();

		List<Integer> getPageNumbers();

	}

	public static interface PageContents {
		Integer getPageNumber();

		String getText();
	}

	public static interface Book {
		List<? extends PageContents> getPages();

		String getFullText();

		String getFileName();
	}


}
