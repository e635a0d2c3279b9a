/*
 * Supplies the rows of the table-of-contents list. The constructor keeps only the first entry per
 * page and reads the cell type and colour preferences, falling back to defaults. getView fills one
 * of two layouts. Type 2 splits each title into a number and a text. Any other type shows a title,
 * a page label and a thumbnail rendered by an AsyncTask on the context's page executor, with the
 * image tag keeping stale tasks from writing into reused rows.
 */
package it.quariza.reader.overlay.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import it.quariza.pages.PageManager.PageIndexEntry;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.PageRenderer;
import it.quariza.reader.activity.ExecutorsSource;

import java.util.ArrayList;
import java.util.List;

public class IndexAdapter extends BaseAdapter {
	
	LayoutInflater inflater;
	Context mContext;
	/**
	 * The original context is kept for the ExecutorsSource lookup; the application context above
	 * serves resources and thumb sizes.
	 */
	Context myContext;
	List<PageIndexEntry> indexOrdered;
	
	/**
	 * Only 2 selects the two-text layout; any other value selects the thumbnail layout.
	 */
	int indexCellTypePreference = 1;
	ColorDrawable titleColorDrawablePreference;
	ColorDrawable pageNumberColorDrawablePreference;
	private boolean hideIndexPageNum = false;

	public IndexAdapter(Context context, List<PageIndexEntry> list, PageRenderer pageRenderer ) {
		super();
		indexOrdered = deleteDuplicate(list);
		
		myContext = context;
		mContext = context.getApplicationContext();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//read preferences for index cell type:
		AppSettingsManager sMan = AppSettingsManager.getInstance(context);
		// The preference is applied only when stored as an Integer; otherwise the default 1 stays.
		Object cellTypePref = sMan.getPreferenceForKey("index_cell_type");
		if(cellTypePref!=null && (cellTypePref instanceof Integer))
		{
			indexCellTypePreference = (Integer) cellTypePref;
		}

		ColorDrawable titleColorPref =sMan.getColorDrawableForKey("menu_title_color");
		if(titleColorPref!=null && (titleColorPref instanceof ColorDrawable))
		{
			titleColorDrawablePreference = titleColorPref;
		}
		else{
			titleColorDrawablePreference = new ColorDrawable(Color.WHITE);
		}

		ColorDrawable pageNumberColorPref =sMan.getColorDrawableForKey("page_number_index_color");
		if(pageNumberColorPref!=null && (pageNumberColorPref instanceof ColorDrawable))
		{
			pageNumberColorDrawablePreference = pageNumberColorPref;
		}
		else{
			pageNumberColorDrawablePreference = new ColorDrawable(Color.WHITE);
		}

		Object hideIndexPageNumPref = sMan.getPreferenceForKey("hide_index_page_number");
		if(hideIndexPageNumPref != null && hideIndexPageNumPref instanceof Boolean)
		{
			this.hideIndexPageNum = (Boolean) hideIndexPageNumPref;
		}

	}
	
	/**
	 * Returns null when the list is null, the position is at or beyond its size, or the entry or
	 * its page number is null.
	 */
	public Integer getPageNumberForPosition (int position ) {

		if((this.indexOrdered != null) && (position < indexOrdered.size()) ) {

			PageIndexEntry index = indexOrdered.get(position);
			if(index!=null) {
				Integer pageNumber = index.getPageNumber();
				if(pageNumber!=null)
					return pageNumber;
			}
		}
	
		return null;
	}
	
	/**
	 * Keeps the first entry for each page, in the original order; pages 3, 5, 3 keep the first
	 * two. Any exception, such as a null list or page element, returns the input unchanged.
	 */
	private List <PageIndexEntry> deleteDuplicate(List<PageIndexEntry> list) {
			List <PageIndexEntry> unique ;
			try {
				unique = new ArrayList <PageIndexEntry> ();
				List <Integer> pagesAdded = new ArrayList <Integer> ();
				for(PageIndexEntry element : list){
					if(!pagesAdded.contains(element.getPageElement().getPage())){
						unique.add(element);
						pagesAdded.add(element.getPageElement().getPage());
					}
				}
			}
			catch (Exception e) {
				unique = list;
			}
		return unique;
	}

	@Override
	public int getCount() {
		return indexOrdered == null ? 0 :indexOrdered.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null on an empty or null list instead of indexing it.
		return indexOrdered != null && indexOrdered.size() != 0 ? indexOrdered.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View returnedVal;

		if (indexCellTypePreference==2) {
			// Reused rows are cleared and recoloured first, so values from a previous position do
			// not linger.
			returnedVal = convertView == null ? inflater.inflate(R.layout.menu_cell_2, null) : convertView;
			TextView title = (TextView) returnedVal.findViewById(R.id.titleText2Cell);
			TextView pageNumber = (TextView) returnedVal.findViewById(R.id.pageNumber2TextCell);

			title.setText("");
			pageNumber.setText("");

			title.setTextColor(this.titleColorDrawablePreference.getColor());
			pageNumber.setTextColor(this.pageNumberColorDrawablePreference.getColor());

			PageIndexEntry index = indexOrdered.get(position);
			PageElement page = index.getPageElement();

			if ((page != null)) {
				String entireTitle = page.getTitle();
				if (entireTitle != null) {
					// A title shaped like "12;;Intro" fills both fields; anything that does not
					// split into exactly two parts leaves both blank.
					String[] elements = entireTitle.split("\\;\\;");
					if(elements!=null && elements.length==2) {
						String numberString = elements[0];
						String titleString = elements[1];
						title.setText(titleString);
						pageNumber.setText(numberString);
					}
				}
			}

		}
		else {
			returnedVal = convertView == null ? inflater.inflate(
				R.layout.menu_cell, null) : convertView;

			ProgressBar progressBar = (ProgressBar) returnedVal
				.findViewById(R.id.thumbProgressCell);
			progressBar.setVisibility(View.VISIBLE);

			TextView title = (TextView) returnedVal
				.findViewById(R.id.titleTextCell);
			title.setText("");

			TextView pageNo = (TextView) returnedVal
				.findViewById(R.id.pageTextCell);
			pageNo.setText("");

			ImageView image = (ImageView) returnedVal
				.findViewById(R.id.thumbImageCell);
			image.setImageBitmap(null);
			// The -1 reset means a task started for this row's previous page no longer matches the
			// tag.
			image.setTag(-1);

			PageIndexEntry index = indexOrdered.get(position);
			PageElement page = index.getPageElement();

			if ((page != null) && (title != null)
				&& (pageNo != null)) {

				String prefix;

				Resources res = mContext.getResources();

				prefix = res.getString(R.string.index_page_prefix);

				// The title is shown only when the "index" property reads "true", ignoring case.
				Object inIndex = page.getPropNamed("index");
				if ((inIndex != null) && inIndex.toString()
					.equalsIgnoreCase("true")) {

					title.setText(page.getTitle());

				}
				// The label is the prefix resource followed by the one-based page.
				int pNumber = page.getPage() + 1;
				String str = prefix + " " + pNumber;
				pageNo.setText(str);
			}

			// The thumbnail uses the entry's own page number, not the page element's page used for
			// the label.
			final Integer pNum = getPageNumberForPosition(position);

			if ((pNum != null) && (image != null)) {
				final int pageNumber = pNum.intValue();
				image.setTag(pageNumber);
				final int widthX = (int) PageRenderer.getInstance().getThumbSize(mContext, pageNumber).x;
				final int heightX = (int) PageRenderer.getInstance()
					.getThumbSize(mContext, pageNumber).y;

				AsyncTask<Void, Void, Bitmap> asyncTask;

				asyncTask = new AsyncTask<Void, Void, Bitmap>() {

					@Override
					protected void onPreExecute() {

						// Keeps the thumb's aspect ratio at the image's layout width. Example:
						// width 100 and thumb 200x300 give height 150.
						float scale = (float) image.getLayoutParams().width
							/ widthX;
						image.getLayoutParams().height = (int) (heightX
							* scale);
					}

					@Override
					protected Bitmap doInBackground(Void... params) {
						// Rendering is skipped if the row has since been bound to another page.
						if (((Integer) image.getTag()) == pageNumber)
							return PageRenderer

								.getInstance()

								.requestThumbWithCache(
									pageNumber, widthX, heightX);
						return null;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						// The progress bar is hidden only when this task's bitmap is actually
						// shown.
						if (((Integer) image.getTag()) == pageNumber) {
							image.setImageBitmap(result);
							progressBar.setVisibility(View.GONE);
						}
					}
				};
				// If scheduling throws, the error is dropped and the progress bar stays visible.
				try {
					asyncTask
						.executeOnExecutor(getExecutorsSourceDelegate()
							.getPageExec(), new Void[0]);
				} catch (Exception e) {
					// AsyncTask execution error
				}

			} else
				progressBar.setVisibility(View.GONE);
		}

		return returnedVal;
	}

	/**
	 * Throws UnsupportedOperationException if the original context does not implement
	 * ExecutorsSource.
	 */
	public ExecutorsSource getExecutorsSourceDelegate () {
		if (! (myContext instanceof ExecutorsSource)) {
			throw new UnsupportedOperationException();
		}

		return (ExecutorsSource) myContext;
	}

}
