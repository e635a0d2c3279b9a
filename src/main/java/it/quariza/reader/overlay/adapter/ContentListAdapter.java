/*
 * Supplies the page thumbnail cells for a vertical or horizontal strip. The constructor reads
 * padding dimensions and calls loadBestDimension, which precomputes one thumbnail size per page
 * for each orientation. getView builds a new cell with an ImageView and one number label per page
 * in the group, then runs an AsyncTask on the activity's page executor that renders, scales and
 * combines the group's thumbs into the ImageView. The hosting activity must implement PageSource
 * and ExecutorsSource, and the offset helpers reuse the precomputed sizes to center a position in
 * its list.
 */
package it.quariza.reader.overlay.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quariza.R;
import it.quariza.pages.PageElement;
import it.quariza.reader.PageRenderer;
import it.quariza.reader.activity.ExecutorsSource;
import it.quariza.reader.activity.PageSource;
import it.quariza.reader.overlay.view.HorizontalListView;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ContentListAdapter extends BaseAdapter {	
	private final Activity mActivity;

	/**
	 * The activity is used as the PageSource when loadBestDimension runs here, so construction
	 * throws IllegalStateException if it does not implement that interface.
	 */
	public ContentListAdapter(Activity activity, AdapterType type,
			Point parentSize) {
		super();
		this.mActivity = activity;
		mType = type;
		verticalPaddingLeft = mActivity.getResources().getDimensionPixelSize(
				R.dimen.vertical_thumbs_left_padding);
		verticalPaddingTopBottom = mActivity.getResources().getDimensionPixelSize(
				R.dimen.vertical_thumbs_updown_padding);
		horizontalPaddingTop = mActivity.getResources().getDimensionPixelSize(
				R.dimen.horizontal_thumbs_top_padding);
		horizontalPaddingLeftRight = mActivity.getResources().getDimensionPixelSize(
						R.dimen.horizontal_thumbs_leftright_padding);

		loadBestDimension();
	}

	/**
	 * Picks which size list getView uses and whether padding is applied around the thumb.
	 */
	private AdapterType mType;
	private int verticalPaddingLeft = 0;
	private int verticalPaddingTopBottom = 0;
	private int horizontalPaddingTop = 0;
	private int horizontalPaddingLeftRight = 0;
	private Point mParentSize;
	/**
	 * Reference cell: the screen scaled down to the horizontal strip height, set by
	 * loadBestDimension and read by getSizeFromSinglePage.
	 */
	private PointF cellSize;

	public static enum AdapterType {VERTICAL, HORIZONTAL}

	public AdapterType getAdapterType() {
		return mType;
	}

	/**
	 * Every page and paginator query in this adapter goes through this cast.
	 */
	private PageSource getPageSourceDelegate() {
		if (!(mActivity instanceof PageSource))
			throw new IllegalStateException("Contesto non valido");

		return (PageSource) mActivity;
	}

	/**
	 * Fits the page into the reference cell, with the cell width shared by pc pages. Example: cell
	 * 67.5x120, pc 2, page 600x800 gives scale min(33.75/600, 120/800) = 0.05625, so 33x45 after
	 * truncation. cellSize must already be set by loadBestDimension.
	 */
	public Point getSizeFromSinglePage(int position, int pc) {
		PointF page_size = getPageSourceDelegate().getPageManager().getPageSize(position);

		float scale = Math.min((cellSize.x / pc) / page_size.x, cellSize.y
				/ page_size.y);

		return new Point((int) (page_size.x * scale),
				(int) (page_size.y * scale));
	}

	/**
	 * Per-page thumbnail sizes indexed by position: the horizontal list here, the vertical list on
	 * the next line.
	 */
	private ArrayList<PointF> bestDimensionH=new ArrayList<PointF>();
	private ArrayList<PointF> bestDimensionV=new ArrayList<PointF>();
	/**
	 * Keeps the screen aspect ratio at the strip height: a 1080x1920 screen with a 120 px strip
	 * gives sc 0.0625 and a 67.5x120 cell. Both lists are cleared and rebuilt, so they hold
	 * exactly one entry per page at call time.
	 */
	public void loadBestDimension() {
		mParentSize = Utils.Device.getScreenSize(mActivity);
		float hPH = mActivity.getResources().getDimensionPixelSize(R.dimen.horizontal_thumbs_viewer_height);
		float sc = hPH / mParentSize.y;

		cellSize = new PointF((mParentSize.x * sc), (mParentSize.y * sc)
				);// here calculate scale to resize!

		// Every page gets the fixed strip height and a width that keeps its aspect ratio. Example:
		// a 600x800 page at height 120 is 90 wide. In the vertical strip it gets the fixed strip
		// width instead, and the height that keeps its aspect ratio.
		bestDimensionH.clear();
		bestDimensionV.clear();
		float vPageWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.vertical_thumbs_viewer_width);
		for (int i = 0; i < getPageSourceDelegate().getPaginator()
				.getRealPageNumber(); i++) {
			PointF realDimension = getPageDimension(i);
			float hPageHeight = mActivity.getResources().getDimensionPixelSize(
					R.dimen.horizontal_thumbs_viewer_height);
			float hPageWidth = (realDimension.x * hPageHeight / realDimension.y);
			bestDimensionH.add(i, new PointF(hPageWidth, hPageHeight));
			bestDimensionV.add(i, new PointF(vPageWidth, realDimension.y * vPageWidth / realDimension.x));
		}
	}

	@Deprecated
	public int getHorizontalCellWidth(int position) {
		return (int) (bestDimensionH.get(position).x + horizontalPaddingLeftRight * 2);
	}
	
	/**
	 * Sums thumbnail widths only; padding is not included.
	 */
	public int getTotHorizontalCellsWidth() {
		float totWidth = 0;
		
		int i=1;
		for(PointF dim : bestDimensionH) {
			 DLog.d("SPAZIATURA", i+") dim: "+dim.x);
			totWidth+=dim.x;
			i++;
		}
		
		return (int)totWidth;
	}
	@Override
	public int getCount() {
		return getPageSourceDelegate().getPaginator().getRealPageNumber();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private PointF getPageDimension(int position) {
		return getPageSourceDelegate().getPaginator().getPageSize(position);
	}

	/**
	 * Sums each cell's width plus one padding for the cells before limit. With last set this
	 * covers cells 0..endPos-1, otherwise 0..endPos-2. Example: widths 90, 100, 80, padding 5,
	 * endPos 2 gives 200 with last and 95 without.
	 */
	public int getHorizontalCellsWidth(int endPos, boolean last) {
		float totWidth = 0;
		final int limit;
		if (last)
			limit = endPos;
		else if (endPos > 0)
			limit = endPos - 1;
		else
			limit = endPos;
		for (int i = 0; i < limit; i++) {
			totWidth += (bestDimensionH.get(i).x + horizontalPaddingLeftRight);
		}

		return (int) totWidth;
	}

	/**
	 * convertView is ignored, so each call builds and returns a brand new cell.
	 */
	public View getView(final int position, View convertView,
			ViewGroup viewGroup) {
		List<TextView> listTextView=new ArrayList<TextView>();
		final PointF dim;
		if(mType==AdapterType.VERTICAL){
			dim=bestDimensionV.get(position);
		}
		else{
			dim=bestDimensionH.get(position);
		}
		final PointF cellDim=dim;
		final RelativeLayout cellParent=new RelativeLayout(mActivity);
		final ImageView imView = new ImageView(mActivity);
		imView.setTag("cellImageView");
		cellParent.addView(imView);
		// Only one label per page is created here; sizing and placement wait for onPreExecute.
		List<PageElement> lpages = getPageSourceDelegate().getPaginator().getGroupPageOrdered(position);
		int pagCount = getPageSourceDelegate().getPaginator().getPagePerGroup();
		for(PageElement page : lpages) {
			final TextView tv = new TextView(mActivity);
			
			// Groups of several pages use 60% of the cell height and single pages use half the
			// smaller side, then divide by the page count. Example: a single 90x120 thumb gives 45
			// px, converted to the value passed to setTextSize.
			int i = pagCount > 1 
					? Math.round(((dim.y) * .6f)) 
					: Math.round((Math.min(dim.x, dim.y) * .5f));
			tv.setTextSize(Utils.Device.getDpiFromPixel(mActivity, i) / pagCount);
			tv.setShadowLayer(3, 1f, 1f, Color.BLACK);
			// Page indexes are zero-based, and the label shows them one-based.
			tv.setText("" + (page.getPage() + 1));
			tv.setTag("cellTextView");
			listTextView.add(tv);
		}
		// inseriscilo nel cell se non è stato inserito
		// setta i params

		imView.setTag(R.id.thumbs_tag1, position);
		// The image stays empty until the background render posts its bitmap.
		imView.setImageBitmap(null);

		AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {

				// Runs on the UI thread before doInBackground, so the layout exists before the
				// bitmap arrives.
				if (((Integer) imView.getTag(R.id.thumbs_tag1)) == position) {
					if (mType == AdapterType.VERTICAL) {

						// Vertical cells add the left padding to the width and top and bottom
						// padding to the height; the image fills the cell and is inset by the same
						// padding.
						cellParent
								.setLayoutParams(
									new AbsListView.LayoutParams((int) (cellDim.x  + verticalPaddingLeft),
										(int) (cellDim.y  + verticalPaddingTopBottom * 2
												)));

						imView.setLayoutParams(new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT));

						imView.setPadding(verticalPaddingLeft, verticalPaddingTopBottom, 0, verticalPaddingTopBottom);

					} else {

						// Horizontal cells are exactly the thumbnail size; the left and right
						// padding only enters the width sums used for scrolling.
						cellParent
								.setLayoutParams(new AbsListView.LayoutParams(
										(int) cellDim.x,
										(int) cellDim.y
										));

						imView.setLayoutParams(new RelativeLayout.LayoutParams(
												(int) cellDim.x,
												(int) cellDim.y));
						imView.setPadding(1, 3, 1, 0);
					}
					// The labels are added only if the cell has none yet.
					if (cellParent.findViewWithTag("cellTextView") == null) {
						// allora le text view non sono ancora stati inseriti
						RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);

						// The cell width is split evenly, and each label sits centered in its own
						// slot offset by cellW times its index. Example: width 90 and 2 pages give
						// slots at 0 and 45.
						int single_cell_width = (int) (cellDim.x / listTextView
								.size());
						int time = 0;

						final int cellW = single_cell_width;
						for (TextView tView : listTextView) {
							textLP.addRule(RelativeLayout.CENTER_IN_PARENT);
							tView.setLayoutParams(textLP);
							RelativeLayout v = new RelativeLayout(mActivity);
							v.setLayoutParams(new RelativeLayout.LayoutParams(
									cellW, (int) cellDim.y));
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v
									.getLayoutParams();
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							lp.leftMargin = cellW * time;
							v.addView(tView);
							cellParent.addView(v);
							time++;
						}
					}
				}
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				// On the executor thread, each page of the group is rendered at its share of the
				// cell, with pc equal to the group size, and the results are joined into one
				// bitmap.
				if (((Integer) imView.getTag(R.id.thumbs_tag1)) == position) {
					List<Bitmap> bmList = new ArrayList<Bitmap>();

					for (PageElement pe : getPageSourceDelegate()
							.getPaginator().getGroupPageOrdered(position)) {
						Point myDim = getSizeFromSinglePage(pe.getPage(),
								getPageSourceDelegate().getPaginator()
										.getGroupPageOrdered(position).size()
								);
						Bitmap bb = PageRenderer.getInstance()
								.requestThumbWithCache(pe.getPage(), myDim.x,
										myDim.y);

						// Rescaling forces each bitmap to the requested size, whatever size the
						// cache returns.
						bmList.add(Bitmap.createScaledBitmap(bb, myDim.x,
								myDim.y, true));
					}
					return Utils.Media.combineImages(bmList);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Runs on the UI thread; the bitmap is set only if the cell is still tagged with
				// this position.
				if (((Integer) imView.getTag(R.id.thumbs_tag1)) == position) {
					imView.setImageBitmap(result);
				}
			}

		};
		// Throws UnsupportedOperationException if the activity does not implement ExecutorsSource.
		asyncTask.executeOnExecutor(getExecutorsSourceDelegate()
				.getPageExec(), new Void[0]);
		return cellParent;
	}

	public ExecutorsSource getExecutorsSourceDelegate() {
		if (! (mActivity instanceof ExecutorsSource)) {
			throw new UnsupportedOperationException();
		}

		return (ExecutorsSource) mActivity;
	}
	
	/**
	 * Half the list height minus half the cell height, with the thumb plus twice the vertical
	 * padding, rounded by adding .5. Example: list 1000, thumb 160, padding 10 gives 410.
	 */
	public int getVerticalOffsetToCenterPosition(int position, ListView view) {
		PointF pageDimension = bestDimensionV.get(position);
		
		return (int) (view.getHeight() / 2 - ((pageDimension.y + verticalPaddingTopBottom * 2) /2)+.5f);
	}
	
	/**
	 * Width of the cells before position, minus half the view width, plus half this thumb.
	 * Example: widths 90 and 100, padding 5, position 1, view width 400 gives 95 - 200 + 50 = -55.
	 */
	public int getHorizontalOffsetToCenterPosition(int position, HorizontalListView view) {
		float centerOffset = (getHorizontalCellsWidth(position, true) - (view.getWidth() / 2));
		return (int) (bestDimensionH.get(position).x / 2 + centerOffset);
	}

}
