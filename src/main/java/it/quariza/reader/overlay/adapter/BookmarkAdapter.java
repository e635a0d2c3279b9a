/*
 * Lists the bookmarked pages of one issue as rows with a title, a page label and a thumbnail. The
 * sorted bookmark list comes from BookmarksManager at construction and is replaced whenever
 * onBookmarksChanged is called, which also refreshes the list. Each thumbnail is rendered on the
 * context's page executor, and the ImageView tag is used to drop results for rows that were
 * recycled to another page in the meantime. The context must implement PageSource, and
 * ExecutorsSource for thumbnails to load.
 */
package it.quariza.reader.overlay.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.quariza.R;
import it.quariza.pages.PageElement;
import it.quariza.persistence.BookmarksManager;
import it.quariza.reader.PageRenderer;
import it.quariza.reader.activity.ExecutorsSource;
import it.quariza.reader.activity.PageSource;
import it.quariza.utils.DLog;

import java.util.List;

public class BookmarkAdapter extends BaseAdapter implements BookmarksManager.BookmarksChangedListener{

	LayoutInflater inflater;
    List<Integer> bookmarkedPages;
    String issueID;

	Context myContext;
	Context appContext;

	List<PageElement> pagesOrdered;


    public Integer getPageNumberForPosition( int position ){
        // Returns null for a position past the end, a null list or a null entry, rather than
        // throwing.
        if(bookmarkedPages != null && position < bookmarkedPages.size()) {
            Integer pageNumber = bookmarkedPages.get(position);
            if (pageNumber != null)
                return pageNumber;
        }

        return null;
    }

	public BookmarkAdapter(Context context, String issueID){
		inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		this.issueID = issueID;

		bookmarkedPages = BookmarksManager.getInstance(context).getPagesBookmarkedSortedList( issueID );

		// The cast fails with ClassCastException if the context is not a PageSource.
		pagesOrdered = ((PageSource)context).getPageManager().getPagesOrdered();
		myContext = context;
		appContext = context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return bookmarkedPages == null ? 0 : bookmarkedPages.size();
	}

	@Override
	public Object getItem(int position) {
		return (bookmarkedPages != null && bookmarkedPages.size() != 0) ? bookmarkedPages.get( position ) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
		if(view == null)
			view = inflater.inflate( R.layout.menu_cell, null );

		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.thumbProgressCell);
		progressBar.setVisibility(View.VISIBLE);


		TextView title = (TextView)view.findViewById(R.id.titleTextCell);
		TextView pageNumberTextView = (TextView)view.findViewById(R.id.pageTextCell);
		title.setText("");

		final ImageView image = (ImageView)view.findViewById(R.id.thumbImageCell);

		image.setImageBitmap(null);
		// -1 marks the cell as not yet bound, so a task still running for the page this recycled
		// view showed before sees a mismatch and drops its bitmap.
		image.setTag(-1);
		final int pageNum = bookmarkedPages.get(i);
		final PageElement page;
		try {
			page = pagesOrdered.get(pageNum);
		} catch (Exception e) {
			// A bookmark beyond the ordered page list leaves the cell blank with its progress bar
			// still spinning.
			return view;
		}

		if( page != null  && title != null && pageNumberTextView != null) {
			String titleString= page.getTitle();

			Resources res = appContext.getResources();
			String prefix = res.getString(R.string.bookmarks_page_prefix);

			try {
				// A numeric title is shown only as the page label; otherwise the title gets its
				// own text and the label uses the zero-based pageNum plus one, so pageNum 4 shows
				// the prefix followed by 5.
				Integer.valueOf(titleString);
				pageNumberTextView.setText(prefix + " " + titleString);
			} catch (NumberFormatException e) {
				title.setText(titleString);
				int pageNumToShow = pageNum + 1;
				pageNumberTextView.setText(prefix + " " + pageNumToShow);
			}
		}



		if(image != null) {


			image.setTag(pageNum);


			final int thumbWidth = (int) PageRenderer.getInstance().getThumbSize(appContext, pageNum).x;
			final int thumbHeight = (int) PageRenderer.getInstance().getThumbSize(appContext, pageNum).y;


			AsyncTask<Void,Void, Bitmap> asyncTask = new AsyncTask<Void,Void, Bitmap>(){

				@Override
				protected void onPreExecute() {


					// Keeps the thumbnail's aspect ratio at the cell's fixed width: a width of 100
					// and a 200x300 thumb give scale 0.5 and height 150.
					float scale = (float) image.getLayoutParams().width / thumbWidth;
					image.getLayoutParams().height = (int) (thumbHeight * scale);

					super.onPreExecute();
				}

				@Override
				protected Bitmap doInBackground(Void... params) {
					// Skips rendering if the cell was rebound to another page before the task ran.
					return (Integer)image.getTag() == pageNum ? PageRenderer.getInstance().requestThumbWithCache(pageNum,thumbWidth,thumbHeight) : null;
				}

				@Override
				protected void onPostExecute(Bitmap result) {

					if((Integer)image.getTag() == pageNum){
						image.setImageBitmap(result);
						progressBar.setVisibility(View.GONE);
					}
				}
			};

			try {
				// A context without ExecutorsSource throws here; the error is logged and the cell
				// keeps its progress bar.
				asyncTask.executeOnExecutor(getExecutorsSourceDelegate().getPageExec());
			} catch(Exception e) {
				DLog.e(BookmarkAdapter.class.getName(), e.getMessage());
			}

		}else{
			view = null;
		}
        return view;
    }


	public ExecutorsSource getExecutorsSourceDelegate(){
		if( !(myContext instanceof ExecutorsSource))
			throw new UnsupportedOperationException("operazione non supportata con questo contesto!");
		else
			return (ExecutorsSource) myContext;
	}



	@Override
	public void onBookmarksChanged(BookmarksManager bookmarkManager, List<Integer> orderedBookmarks) {
        bookmarkedPages = orderedBookmarks;

		notifyDataSetChanged();
	}
}
