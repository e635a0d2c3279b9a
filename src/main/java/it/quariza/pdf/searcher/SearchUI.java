/*
 * Runs a typed query against the text store off the main thread and lists the index pages it
 * matches. SearchFragment listens to its SearchView through an anonymous SearchBean. A submitted
 * query starts an AsyncTask whose results and query are stored in that bean. The host activity's
 * full page index is then filtered by the bean and handed to an adapter that the activity builds.
 * The host activity must implement SearchController, because the fragment forwards every
 * controller call to it. SearchPageDialogFragment places a dialog just below a given view, and
 * stripAccents keeps only a small set of characters after decomposing accents.
 */
package it.quariza.pdf.searcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.pages.PageManager;
import it.quariza.pages.PageManager.PageIndexEntry;
import it.quariza.reader.activity.ActionSource;
import it.quariza.searcher.TextStore;
import it.quariza.searcher.TextStore.BookResult;
import it.quariza.subscriptions.MyAlertUtils.MyProgressDialog;
import it.quariza.utils.DLog;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class SearchUI {
	
	@SuppressWarnings("deprecation")
	public static class SearchFragment
		extends ListFragment
		implements SearchController {
		private static final String TAG = "SearchFragment";
		private static final String SEARCH_BEAN = "SearchBean";
		
		/**
		 * A submit notifies an ActionSource host with event "search", starts the background search
		 * and hides the keyboard. Returning false leaves the SearchView's default handling in
		 * place. Clearing the text resets the bean, the empty message and the list, then asks the
		 * host to clear its own results.
		 */
		private SearchBean searchBean = new SearchBean() {
			public boolean onQueryTextSubmit(String query) {
				DLog.d(TAG, String.format("querying(issueId:%s; keywords:%s)", getIssueId(), query));
				
				if (getActivity() instanceof ActionSource) {
					((ActionSource) getActivity()).didFireEvent("search", query);
				}
				
				// The search is asynchronous: the bean's result and query change later, in
				// onPostExecute, not before this method returns.
				findPages(query);
				dismissKeyboard();
				return false;
			}
		
			public boolean onQueryTextChange(String newText) {
				if (TextUtils.isEmpty(newText)) {
					Log.d(TAG, "SearchView cleared!!!");
					cleanUp();
					clearResults();
				}
				return false;
			}
		
			public boolean onClose() {
				Log.d(TAG, String.format("searcher closed"));
				return false;
			}
		
		};
		
		protected SearchBean getSearchBean() {
			return searchBean;
		}

		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
		}
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.search_fragment, container, false);
	
			SearchView sv = ((SearchView)v.findViewById(R.id.search_input));
			sv.setOnQueryTextListener(searchBean);
			sv.setOnCloseListener(searchBean);
			sv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			
			return v;
		}
	
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
	
		@Override
		public void onStart() {
			// Runs on every start, before super.onStart. It needs the view from onCreateView and
			// an activity that implements SearchController, because setupAdapter goes through the
			// host.
			cleanUp();
			super.onStart();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
		}
		
		@Override
		public void onHiddenChanged(boolean hidden) {
			super.onHiddenChanged(hidden);
			if (!hidden) {
				// The keyboard pops up only when the box is empty, so coming back to an earlier
				// query does not cover its results.
				if (TextUtils.isEmpty(getSearchView().getQuery())) { 
					showKeyboard();
				}
			}
		}
	
		@Override
		public void onPause() {
			super.onPause();
		}
		
		@Override
		public void onStop() {
			super.onStop();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
		}
	
		@Override
		public void onDetach() {
			super.onDetach();
			
		}
		
	
		private void findPages(String keywords) {
			// The keywords field is written in doInBackground and read in onPostExecute, so the
			// logged query is the one this task actually searched.
			AsyncTask<String, Void, List<TextStore.BookResult>> at = 
					new AsyncTask<String, Void, List<TextStore.BookResult>>() {

				private String keywords; 
						
				@Override
				protected void onPostExecute(List<BookResult> bookResult) {
					// If the fragment was detached or lost its view while searching, the results
					// are dropped and only the progress dialog is closed. Errors from closing are
					// swallowed.
					if (!SearchFragment.this.isAdded() || SearchFragment.this.getView() == null) {
						try {
							MyProgressDialog.getInstance().closeDialog();
						} catch ( Exception e ) {
						}
						return;
					}
					DLog.d("RICERCA", "step 2");
					// The result must be stored before setupAdapter, because getIndexedPages
					// filters the host index against this bean's result.
					SearchFragment.this.getSearchBean().setResult(bookResult);
					DLog.d("RICERCA", "step 3");
					SearchFragment.this.getSearchBean().setQuery(keywords);
					DLog.d("RICERCA", "step 4");
					if (bookResult.isEmpty()) {
						DLog.d(TAG, String.format("findPages(keywords=%s, args)=> NOT FOUND", keywords));
					} else {
						DLog.d(TAG, String.format("findPages(keywords=%s, args)=> %d pages match", keywords, SearchFragment.this.getSearchBean().getResultPageCount()));
					}
					SearchFragment.this.setupAdapter();
					if (SearchFragment.this.searchBean.getResult().isEmpty()) {
						SearchFragment.this.showNoResults();
					}
					// hide Progress Dialog
					try {
						MyProgressDialog.getInstance().closeDialog();
					} catch ( Exception e ) {
					}
				}
				
				@Override
				protected List<BookResult> doInBackground(final String... params) {
					this.keywords = params[0];
					// Called on the worker thread. It throws UnsupportedOperationException if the
					// activity is gone or is not a SearchController.
					final String issueId = getDelegateSearchController().getIssueId();
					DLog.d("RICERCA", "step 1");
					return Shared.getTextStore(getActivity())
							.searchIssueBooks(keywords, issueId);
				}
				
				
			};
			// show Progress Dialog
			MyProgressDialog.getInstance(getActivity(), getActivity().getString(R.string.searching_progress_text));
			// The progress dialog is opened before execute, so the closeDialog calls in
			// onPostExecute always have a dialog to close.
			at.execute(keywords);
		}	
		
		
		
		
		
		
		/**
		 * Filtered pages go to the host's adapter factory and then into the list. An empty result
		 * gives an empty list.
		 */
		private void setupAdapter() {
			List<PageIndexEntry> results = getIndexedPages();
			@SuppressWarnings("rawtypes")
			BaseAdapter adapter = createAdapter(results);
			Log.d(TAG, String.format("setupAdapter(%d entries)", results.size()));
			setListAdapter(adapter);
		}
	
	
		/**
		 * Throws IllegalStateException before onCreateView or after the view is destroyed. The
		 * assert only runs when assertions are enabled.
		 */
		private SearchView getSearchView() {
			View v = getView();
			if (v == null) {
				throw new IllegalStateException("Fragment view is null. This method MUST be called after onCreateView");
			}
			SearchView searchView = (SearchView)getView().findViewById(R.id.search_input);
			assert searchView != null : "searchView not found!";
			return searchView;
		}
	
		private void cleanUp() {
			// clean() sets the query to "", so the empty-text check below always passes here and
			// any "NO RESULTS" text is blanked.
			getSearchBean().clean();
			
			// Clear the "NO RESULTS" message until a new search is submitted.
			if (TextUtils.isEmpty(getSearchBean().getQuery())) {
				// clear empty message
				((TextView)getView().findViewById(android.R.id.empty)).setText("");
			}
			
			// rebuild the ListView Adapter from the (now empty) results
			setupAdapter();
		}
		
		/**
		 * The text goes into the view with id android.R.id.empty, which ListFragment shows in
		 * place of an empty list.
		 */
		private void showNoResults() {
			((TextView)getView().findViewById(android.R.id.empty)).setText("NO RESULTS");
		}
	
	
	
	
	
	
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Assumes the host adapter returns PageIndexEntry items. The host gets the current
			// query and the full result list along with the tapped entry.
			PageManager.PageIndexEntry indexEntry = (PageManager.PageIndexEntry) getListAdapter().getItem(position);
			getDelegateSearchController().showResultOnPage(indexEntry, getSearchBean().getQuery(), getSearchBean().getResult());
					
			super.onListItemClick(l, v, position, id);
		}
	
		
		
		private void showKeyboard() {
			SearchView sv = getSearchView();
			sv.setFocusableInTouchMode(true);
			sv.requestFocus();
			((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
			    .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			// This focus check only logs and does not change behaviour.
			if (getSearchView().isFocused()) {
				Log.d(TAG, "SearchView focused");
			} else {
				Log.d(TAG, "SearchView not focused");
			}
		}
		
		private void dismissKeyboard() {
			// Focus is cleared first, then the keyboard is hidden using the SearchView's window
			// token.
			getSearchView().clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getSearchView().getWindowToken(), 0);
		}
	
	
		/**
		 * getActivity() is null when the fragment is detached, so this also throws in that case.
		 */
		private SearchController getDelegateSearchController() {
			if (!(getActivity() instanceof SearchController)) {
				throw new UnsupportedOperationException("Wrong Activity concrete implementation!");
			}
			return (SearchController)getActivity();
		}

		
		
		@Override
		public String getIssueId() {
			return getDelegateSearchController().getIssueId();
		}
	
		@Override
		public List<PageIndexEntry> getIndexedPages() {
			// Unlike the other controller methods, which only forward to the host, this narrows
			// the host's full index to pages listed in the bean's result. After clean() it returns
			// an empty list.
			List<PageIndexEntry> fullIndex = getDelegateSearchController().getIndexedPages();
			
			return getSearchBean().filterWithResults(fullIndex);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public BaseAdapter createAdapter(List<PageIndexEntry> entries) {
			return getDelegateSearchController().createAdapter(entries);
		}
	
		@Override
		public void showResultOnPage(it.quariza.pages.PageManager.PageIndexEntry indexEntry,
				String query, List<BookResult> result) {
			getDelegateSearchController().showResultOnPage(indexEntry, query, result);
		}
	
		@Override
		public void clearResults() {
			getDelegateSearchController().clearResults();
		}






		
	
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Implemented both by the host activity and by SearchFragment, which delegates each call to
	 * the host.
	 */
	public interface SearchController {
		abstract String getIssueId();
		
		abstract List<PageIndexEntry> getIndexedPages();
		@SuppressWarnings("rawtypes")
		abstract BaseAdapter createAdapter(List<PageIndexEntry> entries);
		abstract void showResultOnPage(PageIndexEntry indexEntry, String query, List<BookResult> result);
		abstract void clearResults();
	}
	
	
	
	
	
	/**
	 *  Reusable SearchView event listener for on-the-fly search
	 */
	public static abstract class SearchBean
		implements OnQueryTextListener, OnCloseListener {
		/**
		 * Null until setQuery or clean is first called. It is read when a list item is tapped.
		 */
		String query;
		/**
		 * setResult stores the given list itself, so later changes to that list show up here.
		 */
		private List<TextStore.BookResult> result = new ArrayList<TextStore.BookResult>();
		
		public List<TextStore.BookResult> getResult() {
			return result;
		}
	
		public void setResult(List<TextStore.BookResult> result) {
			this.result = result;
		}
	
		/**
		 * Keeps an entry when its PDF source equals a book's file name, ignoring case, and that
		 * book lists its PDF page number. Order follows fullIndex, and an entry matching two
		 * BookResults is added twice. Example: results {a.pdf: [3, 5]} keep ("A.PDF", 3) and drop
		 * ("a.pdf", 4).
		 */
		public List<PageIndexEntry> filterWithResults(
				List<PageIndexEntry> fullIndex) {
			List<PageIndexEntry> filteredIndex = new ArrayList<PageIndexEntry>();
			for (PageIndexEntry indexEntry : fullIndex) {
				
				for (BookResult bookResult : this.result) {
					String bookFileName = bookResult.getBook().getFileName();
					boolean found = indexEntry.getPdfSource().equalsIgnoreCase(bookFileName);
					if (found && bookResult.getPageNumbers().contains(indexEntry.getPdfPageNumber())) {
						found = true;
					} else {
						found = false;
					}
					if (found) {
						filteredIndex.add(indexEntry);
					}
				}
			}
			return filteredIndex;
		}
	
		/**
		 * Sums the page-number list sizes across books, for example {a.pdf: [3, 5], b.pdf: [1]}
		 * gives 3. It only feeds a log message.
		 */
		public int getResultPageCount() {
			int count = 0;
			for (BookResult bookResult : this.result) {
				int bookPageHits = bookResult.getPageNumbers().size(); 
				count += bookPageHits;
			}
			return count;
		}
		
		public String getQuery() {
			return query;
		}
	
		public void setQuery(String query) {
			this.query = query;
		}

		/**
		 * A new list replaces the old one rather than clearing it, so lists already handed to
		 * showResultOnPage keep their contents.
		 */
		public void clean() {
			this.query = "";
			this.result = new ArrayList<TextStore.BookResult>();
		}
	}
	
	
	/**
	 * The position set in onCreateView (100, 100) is overwritten in onStart by origin, which
	 * moveNear derives from a view. origin is not saved in any Bundle, so an instance made without
	 * create() starts at (0, 0).
	 */
	@SuppressLint("NewApi") 
	public static class SearchPageDialogFragment extends DialogFragment {
	
	    public static final String FRAGMENT_TAG = "SearchPageFragment";
	    
	    private Point origin = new Point(0, 0);
	
	    /**
	     * The view should already be laid out, because its height is read. Example: a view at
	     * window position (40, 200) with height 50 gives origin (40, 250).
	     */
	    public static SearchPageDialogFragment create(View v) {
	        SearchPageDialogFragment searchDialogFragment = new SearchPageDialogFragment();
	        searchDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	        searchDialogFragment.moveNear(v);
	        return searchDialogFragment;
	    }
	
		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = inflater.inflate(R.layout.search_dialog, container, false);
	        Window window = getDialog().getWindow();
	        
	        window.setGravity(Gravity.TOP|Gravity.LEFT); // hard-coded.
	        LayoutParams params = window.getAttributes();
	        params.x = 100; // 0 is at the left
	        params.y = 100; // 0 is at the top
	    	window.setAttributes(params);
	    	
	    	Log.d(FRAGMENT_TAG, String.format("Positioning DialogFragment to: x %d; y %d", params.x, params.y));
	    	
	        return v;
	    }
	
		public void moveNear(View v) {
			int[] location = new int[2];
			v.getLocationInWindow(location);
			origin.x = location[0];
			origin.y = location[1] + v.getHeight();
		}
	
		@Override
		public void onStart() {
			// The origin is applied before super.onStart, so it is in place when the dialog shows.
			Dialog dialog = getDialog();
			Window window = dialog.getWindow();
			window.setGravity(Gravity.TOP|Gravity.LEFT); // hard-coded.
			LayoutParams params = window.getAttributes();
			params.x = origin.x; 
			params.y = origin.y;
			window.setAttributes(params);
			Log.d(FRAGMENT_TAG, String.format("Positioning DialogFragment to: x %d; y %d", params.x, params.y));
			super.onStart();
		}
	}	
	
	
	
	
	
	
	
	/**
	 * NFD splits an accented letter into its base letter plus a combining mark, which the regex
	 * then drops, along with every other character that is not an ASCII letter, digit, underscore,
	 * space or one of . , ! ; : / -. Example: "Città?" becomes "Citta". Tabs, newlines and
	 * non-Latin letters are removed too.
	 */
	public static String stripAccents(String input) {
		String normalised = Normalizer.normalize(input, Normalizer.Form.NFD);
		return normalised.replaceAll("[^\\w \\.,!;:/\\-]", "");
	}
}
