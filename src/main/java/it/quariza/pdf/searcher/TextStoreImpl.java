/*
 * Extracts the text of an issue's PDF files, stores it in a local SQLite database through ORMLite,
 * and answers keyword searches against it. Adding a magazine queues an AsyncTask on a one-thread
 * executor: it reads each PDF's pages in the background, then saves the resulting books on the
 * main thread. Removing a magazine queues a task that deletes its stored books and pages. A
 * synchronized count of pending tasks sets the busy state, which fires ON_BUSY and ON_FREE to
 * listeners and makes book searches return an empty list. Per-page searches skip the database and
 * reopen the PDF to match positioned words. At creation the store opens the database and queues
 * imports for owned issues that have no stored books yet.
 */
package it.quariza.pdf.searcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.pdf.PdfCore;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.searcher.PageWord;
import it.quariza.searcher.TextStore;
import it.quariza.treenewsstand.utils.NotifierUtils;
import it.quariza.utils.DLog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextStoreImpl implements TextStore {

	private static final String TAG = "TextStore";

	/**
	 * With one worker thread, the background parts of queued tasks run one at a time, in the order
	 * they were scheduled.
	 */
	private ExecutorService taskExecutorService = Executors.newFixedThreadPool(1);
	/**
	 * Tasks scheduled but not yet finished. It is read and written only inside synchronized
	 * methods: scheduleTask raises it and taskDidEnd lowers it from each task's onPostExecute.
	 */
	private int taskQueueSize = 0;

	private PDFTextStore storage = new PDFTextStore();

	private SearchMachine searchMachine = new SearchMachineImpl();

	private Context context;

	private NotifierUtils.NotifierAdapter<TextStore, TextStoreEvent> adapter = new NotifierUtils.NotifierAdapter<TextStore, TextStore.TextStoreEvent>(
	        this);

	protected ExecutorService getTaskExecutor() {
		return taskExecutorService;
	}

	protected SearchMachine getSearchMachine() {
		return searchMachine;
	}

	protected PDFTextStore getStorage() {
		return storage;
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Synchronized on this store, like cleanUp, so a save and a delete never run at once. Errors
	 * are printed and swallowed, so the calling task still reaches taskDidEnd.
	 */
	private synchronized void save(PDFBook book) {
		try {
			storage.addPDFBook(book);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The constructor must set the context before setup runs, because setup reads the owned
	 * magazines through it.
	 */
	public static TextStore create(Context ctx) {
		TextStoreImpl textStore = new TextStoreImpl(ctx);
		textStore.setup(ctx);
		return textStore;
	}

	private TextStoreImpl(Context ctx) {
		this.context = ctx;
	}

	/**
	 * The order matters: the database is opened and restored before its known issue ids are
	 * queried to decide which owned issues still need importing.
	 */
	private void setup(Context ctx) {
		storage.init(ctx);
		storage.restore(ctx);
		scheduleImportUnknownIssues(Library.getInstance(context).getOwnedMagazinesInStorageAndInDB());
	}

	/**
	 * Opens the PDF at the issue folder plus fileName and reads each page's text in order. The
	 * page texts are joined with no separator to form the full text, and the pages are numbered
	 * from 0. For example, a three-page file yields pages 0, 1 and 2 and fullText =
	 * text0+text1+text2. Nothing is saved here; the import task's onPostExecute saves the book.
	 */
	@Override
	public Book importBook(String issueId, String fileName) {
		Log.d(TAG, String.format("Start importing (issue=%s,pdfFile=%s", issueId, fileName));

		List<PDFPageContents> pages = new ArrayList<TextStoreImpl.PDFPageContents>();

		String issueDirectory = PXBFilesystem.getInstance(getContext()).getMagazineFolderPathForIssueID(issueId);
		String fullFilePath = new String();
		fullFilePath = String.format("%s/%s", issueDirectory, fileName);

		PdfCore engine = PdfCore.Factories.createLighterCoreFactory(fullFilePath);

		StringBuffer fullTextBuffer = new StringBuffer();

		int numPages = engine.getNumPages();

		PDFBook book = new PDFBook(issueId, fileName);

		for (int i = 0; i < numPages; i++) {
			String pageText = engine.getPageText(i);
			fullTextBuffer.append(pageText);

			PDFPageContents page = new PDFPageContents(book, i, pageText);

			pages.add(page);
		}

		book.setFullText(fullTextBuffer.toString());
		book.setPages(pages);

		engine.onDestroy();

		Log.d(TAG, String.format("Did Import (issue=%s,pdfFile=%s", issueId, fileName));

		return book;
	}

	/**
	 * Lists the files in the directory whose names end in ".pdf" in any case, so both "a.pdf" and
	 * "A.PDF" match. importBook resolves each name again against the issue folder for issueId.
	 * File.list returns null when the directory is missing or unreadable, and the result is then
	 * an empty list.
	 */
	@Override
	public List<PDFBook> importDirectory(String issueId, String directory) {
		List<PDFBook> imported = new ArrayList<PDFBook>();
		File issueDir = new File(directory);

		/* find pdf files */
		String[] pdfList = issueDir.list(new FilenameFilter() {

			// toLowerCase here uses the default locale, which is what the lint suppression covers.
			@SuppressLint("DefaultLocale")
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".pdf");
			}
		});

		/* import each pdf file */
		if (pdfList != null) {
			for (int i = 0; i < pdfList.length; i++) {
				String pdfFileName = pdfList[i];
				PDFBook book = (PDFBook) importBook(issueId, pdfFileName);
				imported.add(book);
			}
		}

		return imported;
	}

	@Override
	public void onMagazineDidAdd(Magazine mag) {
		scheduleTextImport(mag);
	}

	@Override
	public void onMagazineDidRemove(Magazine mag) {
		scheduleTextCleanUp(mag);
	}

	/**
	 * delete the stored books of an issue
	 **/
	private synchronized void cleanUp(String issueId) {
		try {
			storage.deleteBooksForIssueId(issueId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized boolean isBusy() {
		return taskQueueSize > 0;
	}

	/**
	 * ON_BUSY fires for every scheduled task, not only the first, so listeners can receive it
	 * several times in a row. onPreExecute runs inside executeOnExecutor, so an import's
	 * WILL_EXTRACT reaches listeners before this ON_BUSY.
	 */
	private synchronized void scheduleTask(AsyncTask<Void, Void, ?> task) {
		task.executeOnExecutor(getTaskExecutor());
		taskQueueSize++;
		fire(ON_BUSY);
	}

	/**
	 * ON_FREE fires only when the count returns to zero. For example, with two tasks queued the
	 * count goes 2 → 1 with no event, then 1 → 0 and ON_FREE fires.
	 */
	private synchronized void taskDidEnd() {
		taskQueueSize--;
		if (!isBusy()) {
			fire(ON_FREE);
		}
	}
	
	/**
	 * schedule an async indexing task for an issue [async]
	 **/
	private void scheduleTextImport(Magazine mag) {

		// The folder path and the magazine are captured on the calling thread before the task is
		// queued.
		final String issueDirectory = PXBFilesystem.getInstance(getContext()).getMagazineFolderPath(mag);

		final Magazine mag2 = mag;

		AsyncTask<Void, Void, List<PDFBook>> importTask = new AsyncTask<Void, Void, List<PDFBook>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				Log.d(TAG, String.format("Will import magazine:%s", mag2.getIssueID()));
				fire(WILL_EXTRACT);
			}

			@Override
			protected List<PDFBook> doInBackground(Void... params) {
				return importDirectory(mag2.getIssueID(), issueDirectory);
			}

			// Runs on the main thread. Each book is saved in its own transaction. The task is then
			// counted as finished, so when it is the last one ON_FREE reaches listeners before
			// DID_EXTRACT.
			@Override
			protected void onPostExecute(List<PDFBook> imported) {

				for (PDFBook b : imported) {
					save(b);
				}

				Log.d(TAG, "all saved");
				taskDidEnd();

				DLog.d(TAG, String.format("Did import magazine:%s", mag2.getIssueID()));

				fire(DID_EXTRACT);
			}
		};

		scheduleTask(importTask);
	}

	/**
	 * for any magazine never indexed before, schedule an issue indexing task..
	 * 
	 * @param ownedIssues
	 */
	@Override
	public void scheduleImportUnknownIssues(List<Magazine> ownedIssues) {
		Log.d(TAG, "ImportUnknownIssues");

		Map<String, Magazine> issueIdMagazineMap = new HashMap<String, Magazine>();

		for (Magazine mag : ownedIssues) {
			issueIdMagazineMap.put(mag.getIssueID(), mag);
		}

		Set<String> ownedIssueIds = issueIdMagazineMap.keySet();

		DLog.d(TAG, String.format("ImportUnknownIssues: owned:%s", ownedIssueIds.toString()));

		Set<String> knownIssueIds = new HashSet<String>(getStorage().getKnownIssueIds());

		DLog.d(TAG, String.format("ImportUnknownIssues: known:%s", knownIssueIds.toString()));

		ownedIssueIds.removeAll(knownIssueIds);

		DLog.d(TAG, String.format("ImportUnknownIssues: unknown:%s", issueIdMagazineMap.keySet().toString()));

		for (String issueId : ownedIssueIds) {
			DLog.d(TAG, "rivista sconosciuta (per indexing): " + issueId);
			scheduleTextImport(issueIdMagazineMap.get(issueId));
		}

	}

	/**
	 * schedule an async local storage cleanup [async]
	 **/
	private void scheduleTextCleanUp(Magazine mag) {

		// Only the issue id is kept, so the task does not hold the magazine.
		final String issueId = mag.getIssueID();

		AsyncTask<Void, Void, Void> cleanUpTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				cleanUp(issueId);
				return null;
			}

			// The delete runs once more on the main thread, and then the task is counted as
			// finished so that ON_FREE can fire.
			@Override
			protected void onPostExecute(Void noResult) {
				cleanUp(issueId);
				Log.d(TAG, "all deleted");
				taskDidEnd();
			}

		};

		scheduleTask(cleanUpTask);

	}

	private void test() {
		Test test = new Test();
		test.test();
	}

	/**
	 * Logs book and page searches for fixed keywords across every stored book, using page 2 of
	 * each book for the page search.
	 */
	private class Test {

		public final String TAG = "TextStoreTEST";

		private List<BookResult> testSearchBooks(String keyword, List<PDFBook> bookList) {

			List<BookResult> result = getSearchMachine().searchBooks(keyword, bookList);

			if (result.isEmpty()) {
				Log.d(TAG, String.format("keywords [%s] not found", keyword));
			} else {
				for (BookResult br : result) {
					Log.d(TAG, String.format("keywords [%s] found in Book [%s] pages[%s] ", keyword, br.getBook()
					        .toString(), br.getPageNumbers().toString()));
				}
			}

			return result;
		}

		public List<TextResult> testSearchText(String issueId, String pdfFileName, int page, String keywords) {
			List<TextResult> result = searchText(issueId, pdfFileName, page, keywords);

			if (result.isEmpty()) {
				Log.d(TAG, String.format("keywords [%s] not found in [issue:%s;file:%s;page:%d", keywords, issueId,
				        pdfFileName, page));
			} else {
				for (TextResult r : result) {
					Log.d(TAG, String.format("keywords [%s] found in [issue:%s;file:%s;page:%d]  at \n%s", keywords,
					        issueId, pdfFileName, page, result.toString()));
				}
			}

			return result;
		}

		public void test() {

			getStorage().getAllPages();

			List<PDFBook> bookList = getStorage().getAllBooks();

			for (Book b : bookList) {
				for (PageContents pageContent : b.getPages()) {
				}
			}

			 testSearchBooks("nespresso", bookList);
			 testSearchBooks("caffe", bookList);
			 testSearchBooks("coffee", bookList);
			 testSearchBooks("pippolandia", bookList);
			 testSearchBooks("ciliegia       sulla \n pianta", bookList);

			for (PDFBook b : bookList) {
				testSearchText(b.getIssueId(), b.getFileName(), 2, "coffee");
				 testSearchText(b.getIssueId(), b.getFileName(), 2,
				 "  molti           anni \n fa");
			}
		}

	}

	/**
	 * Returns an empty list while any task is pending, so callers can tell "no match" from
	 * "indexing in progress" only through isBusy or the busy and free events.
	 */
	@Override
	public List<BookResult> searchAllBooks(String keywords) {
		List<BookResult> list;
		if (isBusy()) {
			list = new ArrayList<BookResult>();
		} else {
			List<PDFBook> allBooks = getStorage().getAllBooks();
			list = getSearchMachine().searchBooks(keywords, allBooks);
		}
		
		return list;
	}

	protected List<BookResult> searchBooks(String keywords, List<? extends Book> bookList) {
		return getSearchMachine().searchBooks(keywords, bookList);
	}

	/**
	 * Reopens the PDF for every call instead of using stored text, reads the word positions of one
	 * page, and matches the keywords against them. Each result gets the page frame with its origin
	 * at (0,0). For example, a 595×842 page gives the frame (0,0,595,842).
	 */
	@Override
	public List<TextResult> searchText(String issueId, String pdfFileName, int page, String keywords) {
		String issueDirectory = PXBFilesystem.getInstance(getContext()).getMagazineFolderPathForIssueID(issueId);

		String fullFilePath = String.format("%s/%s", issueDirectory, pdfFileName);

		PdfCore engine = PdfCore.Factories.createLighterCoreFactory(fullFilePath);

		PointF pageSize = engine.getPageSize(page);
		RectF pageFrame = new RectF(0, 0, pageSize.x, pageSize.y);

		Log.d(TAG, String.format("searching (keywords:%s ;page:%d; pageSize:%s", keywords, page, pageSize.toString()));
		List<PageWord> pageWords = engine.getPageWordsList(page);
		List<TextResult> result = getSearchMachine().searchText(keywords, pageWords);

		for (TextResult tr : result) {
			tr.setPageFrame(pageFrame);
		}

		engine.onDestroy();

		return result;
	}

	/**
	 * Follows the same busy rule as searchAllBooks, but only over the books stored for one issue
	 * id.
	 */
	@Override
	public List<BookResult> searchIssueBooks(String keywords, String issueId) {
		List<BookResult> list;
		if (isBusy()) {
			list = new ArrayList<BookResult>();
		} else {
			List<PDFBook> issueBooks = getStorage().getIssueBooks(issueId);
			list = getSearchMachine().searchBooks(keywords, issueBooks);
		}
		
		return list;
	}

	/**
	 * Database access for books and pages. The books list is filled by restore, while the searches
	 * query the database directly.
	 */
	private static class PDFTextStore {

		private static final String DATABASE_NAME = "pdfTextStoreDB.sqlite";

		private DBStore.DatabaseHelper helper;

		public List<PDFBook> books;

		public PDFTextStore() {
			books = new ArrayList<PDFBook>();
		}

		public void init(Context ctx) {
			helper = new DBStore.DatabaseHelper.Builder().support(new DBStore.DBEntity<PDFBook>(PDFBook.class))
			        .support(new DBStore.DBEntity<PDFPageContents>(PDFPageContents.class)).build(ctx, DATABASE_NAME);
		}

		public DBStore.DatabaseHelper getHelper() {
			return helper;
		}

		public TextStore.Book findBook(String issueId, String fileName) {
			return null;
		}

		public List<PDFBook> getAllBooks() {
			List<PDFBook> list = new ArrayList<PDFBook>();

			DBStore.DatabaseHelper helper = getHelper();

			try {
				list = helper.getEntityDao(PDFBook.class).queryForAll();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return list;
		}

		public List<PDFBook> getIssueBooks(String issueId) {
			List<PDFBook> issueBooks = new ArrayList<PDFBook>();
			getHelper();

			try {
				Dao<PDFBook, String> bookDao = getHelper().getDao(PDFBook.class);
				QueryBuilder<PDFBook, String> bookQb = bookDao.queryBuilder();
				bookQb.where().eq("issueId", issueId);
				List<PDFBook> result = bookQb.query();
				issueBooks.addAll(result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return issueBooks;
		}

		/**
		 * Runs SELECT DISTINCT issueId on pdf_books and takes the first column of each raw row. An
		 * issue counts as known as soon as any of its books is stored.
		 */
		public List<String> getKnownIssueIds() {
			List<String> knownIssueIds = new ArrayList<String>();
			getHelper();

			try {

				Dao<PDFBook, String> bookDao = getHelper().getDao(PDFBook.class);
				QueryBuilder<PDFBook, String> bookQb = bookDao.queryBuilder();
				bookQb.distinct().selectColumns("issueId");

				GenericRawResults<String[]> rawResults = bookQb.queryRaw();
				List<String[]> results = rawResults.getResults();

				for (String[] ss : results) {
					knownIssueIds.add(ss[0]);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return knownIssueIds;
		}

		public List<PDFPageContents> getAllPages() {
			List<PDFPageContents> list = new ArrayList<PDFPageContents>();

			DBStore.DatabaseHelper helper = getHelper();

			try {
				list = helper.getEntityDao(PDFPageContents.class).queryForAll();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return list;
		}

		/**
		 * Opens the helper again and loads every stored book into books. Failures are printed, and
		 * the previous list is kept.
		 */
		public void restore(Context ctx) {
			try {
				this.init(ctx);
				List<PDFBook> list;
				list = this.getAllBooks();
				this.books = list;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * The book row and its page rows commit or roll back together. The book is written first
		 * so that it has its generated id, which each page's foreign book column refers to.
		 */
		public void addPDFBook(final PDFBook book) throws Exception {

			TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					getHelper().getEntityDao(PDFBook.class).createOrUpdate(book);

					for (PageContents p : book.getPages()) {
						getHelper().getEntityDao(PDFPageContents.class).createOrUpdate((PDFPageContents) p);
					}

					return null;
				}
			});

		}

		/**
		 * Pages are deleted first, selected by a subquery of this issue's book ids. If the books
		 * went first, the subquery would match nothing and the pages would remain. The two deletes
		 * are not wrapped in a transaction.
		 */
		public void deleteBooksForIssueId(String issueId) throws Exception {
			Dao<PDFBook, String> bookDao = getHelper().getDao(PDFBook.class);
			Dao<PDFPageContents, String> pageDao = getHelper().getDao(PDFPageContents.class);

			QueryBuilder<PDFBook, String> bookQb = bookDao.queryBuilder();
			bookQb.selectColumns("id").where().eq("issueId", issueId);

			DeleteBuilder<PDFPageContents, String> deletePagesBuilder = pageDao.deleteBuilder();
			deletePagesBuilder.where().in("book_id", bookQb);
			deletePagesBuilder.delete();

			DeleteBuilder<PDFBook, String> deleteBuilder = bookDao.deleteBuilder();
			deleteBuilder.where().eq("issueId", issueId);
			deleteBuilder.delete();
		}

	}

	/**
	 * One row per PDF file of an issue, stored in pdf_books. Several rows can share one issueId.
	 */
	@DatabaseTable(tableName = "pdf_books")
	public static class PDFBook implements Book {

		@DatabaseField(generatedId = true)
		public int id;

		@DatabaseField
		private String issueId;

		@DatabaseField
		private String fileName;

		@DatabaseField
		private String fullText;

		/**
		 * The collection is lazy, so its page rows are read from the database when it is iterated,
		 * ordered by page_number.
		 */
		@ForeignCollectionField(eager = false, orderColumnName = "page_number")
		private Collection<PDFPageContents> pages;

		public PDFBook() {
			// ormlite constructor
		}

		public PDFBook(String issueId, String fileName) {
			this.issueId = issueId;
			this.fileName = fileName;
			this.fullText = fullText;
			this.pages = pages;
		}

		public String getIssueId() {
			return issueId;
		}

		@Override
		public String getFullText() {
			return fullText;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		protected void setFullText(String fullText) {
			this.fullText = fullText;
		}

		protected void setPages(Collection<PDFPageContents> pages) {
			this.pages = pages;
		}

		/**
		 * Returns a copy. For a book built by importBook, it copies the in-memory page list; for a
		 * loaded book, copying iterates the lazy collection and runs the query.
		 */
		@Override
		public List<? extends PageContents> getPages() {
			// NOT THREAD SAFE collection
			return new ArrayList<PageContents>(this.pages);
		}

		@Override
		public String toString() {
			return String.format("[issueId:%s; fileName:%s]", this.getIssueId(), this.getFileName());
		}

	}

	/**
	 * One row per page in pdf_contents. The book field is stored as the book_id column, which
	 * deleteBooksForIssueId filters on. foreignAutoRefresh loads the owning book whenever a page
	 * is read.
	 */
	@DatabaseTable(tableName = "pdf_contents")
	public static class PDFPageContents implements PageContents {

		@DatabaseField(generatedId = true)
		public int id;

		@DatabaseField(columnName = "page_number")
		Integer pageNumber;

		@DatabaseField
		String text;

		@DatabaseField(foreign = true, foreignAutoRefresh = true)
		PDFBook book;

		/**
		 * Has no database annotation, so it is never stored or loaded.
		 */
		List<PageWord> wordList;

		public PDFPageContents() {
			// ormlite constructor
		}

		public PDFPageContents(PDFBook book, int pageNumber, String text) {
			this.book = book;
			this.pageNumber = pageNumber;
			this.text = text;
		}

		@Override
		public Integer getPageNumber() {
			return pageNumber;
		}

		@Override
		public String getText() {
			return text;
		}

	}

	/**
	 * Listener management and firing are handed to the shared adapter, which is created with this
	 * store as the event source.
	 */
	@Override
	public void addNotifierListener(NotifierUtils.NotifierListener<TextStore, TextStoreEvent> listener) {
		adapter.addNotifierListener(listener);
	}

	@Override
	public NotifierUtils.NotifierListener<TextStore, TextStoreEvent> getNotifierListener(int index) {
		return adapter.getNotifierListener(index);
	}

	@Override
	public void removeNotifierListener(NotifierUtils.NotifierListener<TextStore, TextStoreEvent> listener) {
		adapter.removeNotifierListener(listener);
	}

	/**
	 * Called from the synchronized scheduleTask and taskDidEnd while they hold this store's lock,
	 * and from the task callbacks on the main thread.
	 */
	@Override
	public void fire(TextStoreEvent event) {
		adapter.fire(event);
	}

	@Override
	public int numListener() {
		return adapter.numListener();
	}

}
