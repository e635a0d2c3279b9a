/*
 * Base list adapter for a shelf of magazine issue cells. Subclasses supply the cell contents and
 * shelf background, and this class supplies cell recycling, empty and placeholder cells, read and
 * download click handling, and download progress drawn over a cell. A download runs from
 * setBlockForDownloadWithRet through web-service callbacks: onBegin sizes the overlay, onUpdate
 * moves it, and onFinish extracts the package into the library, then may open the reader. The
 * notifier's download status and the cached downloading cell are set when a download starts and
 * cleared when it ends, so only the cell being downloaded keeps its progress views.
 */
package it.quariza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.services.Analytics;
import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public abstract class IssuesAdapter extends BaseAdapter {


	/**
	 * Weak so the adapter does not keep a destroyed activity alive; getActivity turns a cleared
	 * reference into CallingZombieException.
	 */
	protected WeakReference<Activity> mActivityRef;
	private WeakReference<Context> mApplicationContextRef;


    /**
     * View tag key used to mark what kind of cell a view is; getView compares the tag by identity
     * against the two marker objects below.
     */
    protected static final int CELLTYPE = R.id.issueblock_root;
    protected static final Object CELLTYPE_NOMAGAZINE = "it.quariza.IssuesAdapter.CELLTYPE_NOMAGAZINE";
    protected static final Object CELLTYPE_EMPTY = "it.quariza.IssuesAdapter.CELLTYPE_EMPTY";
    /**
     * Stays 1 unless the bitmap shelf path reads number_of_columns, so color-background adapters
     * always report a single column.
     */
    protected int columnNumber = 1;


	/**
	 * Optional wrapper for a header view; set and cleared through setHeaderView and
	 * removeHeaderView, each of which also refreshes the list.
	 */
	protected FullWidthFixedViewLayout mHeaderView= null;

	/**
	 * With two columns these hold the left and right halves of the shelf image; otherwise both
	 * fields point to the same drawable.
	 */
	protected Drawable drawableCellLeft;
	protected Drawable drawableCellRight;


	protected BitmapDrawable readButtonDrawable_Library;
	protected BitmapDrawable freeButtonDrawable;
	protected BitmapDrawable readButtonDrawable;
	protected BitmapDrawable payButtonDrawable;

	private WeakReference<ActionBar> barRef;

	/**
	 * Position and view of the cell showing the running download, kept so getView returns that
	 * exact view instead of rebinding a recycled one.
	 */
	private Pair<Integer, View> downloadingBlockCache;
	/**
	 * Set by readMagazine and read again after a download finishes, so the reader opens with the
	 * most recent previewer flag.
	 */
	private boolean mFromPreviewer;
	
	public enum ListenerType { ListenerTypeDownload, ListenerTypeRead, ListenerTypeBuy };
	public enum BackgroundType { BITMAP, COLOR };


	public interface IssueBlockDownloadDelegate {
	    void onFinish(IssuesAdapter adapter, String path , Magazine magazine,  boolean error);
	}



	/**
	 * Builds the shelf backgrounds and loads the button graphics once, so every cell can share
	 * them. Because getBackgroundType and the other abstract hooks are called here, a subclass
	 * override runs before the subclass's own fields are initialized.
	 */
	public IssuesAdapter(Activity act, ActionBar bar) {
		
		mActivityRef = new WeakReference<Activity>(act);
		mApplicationContextRef = new WeakReference<Context>(act.getApplicationContext());

        if (getBackgroundType() == BackgroundType.BITMAP) {

            Resources r = act.getResources();
            int dstHeight = r.getDimensionPixelSize(R.dimen.issue_block_height);

            Bitmap shelfBitmap = BitmapFactory.decodeResource(act.getResources(), getBitmapShelfResource());

            // The shelf is stretched to the full display width and the issue_block_height
            // dimension, then split for two columns. For example, with a width of 1081 px, each
            // half is 1081/2 = 540 px wide, so the last pixel column is not used.
            int dstWidth = Utils.Media.getDisplaySizes(act).first;
            columnNumber = act.getResources().getInteger(R.integer.number_of_columns);

            Bitmap shelfScaled = Bitmap.createScaledBitmap(shelfBitmap, dstWidth, dstHeight, true);
            if(columnNumber == 2){
                drawableCellLeft = new BitmapDrawable(Bitmap.createBitmap(shelfScaled, 0, 0, shelfScaled.getWidth() / 2, shelfScaled.getHeight()));
                drawableCellRight = new BitmapDrawable(Bitmap.createBitmap(shelfScaled, shelfScaled.getWidth() / 2,
                        0, shelfScaled.getWidth() / 2, shelfScaled.getHeight()));
            }else{
                drawableCellLeft = drawableCellRight = new BitmapDrawable(shelfScaled);
            }
        } else {
            drawableCellLeft = drawableCellRight = getColorBitmapDrawableForShelf();
        }


		AppSettingsManager sManager = AppSettingsManager.getInstance(act);
		
		// The preference is cast straight to Boolean and unboxed in the if below, so it must be
		// set to a Boolean.
		Boolean dark_tone = (Boolean) sManager.getPreferenceForKey(
				"newsstand_tone_dark");

		readButtonDrawable_Library =  sManager.getCustomGraphicBitmapDrawableForKey("libraryButtonRead");

		// When dark_tone is true, the keys without the "Dark" suffix are used; when it is false,
		// the "Dark" variants are used.
		if (dark_tone){

			freeButtonDrawable = sManager.getCustomGraphicBitmapDrawableForKey("buttonFree");
			readButtonDrawable = sManager.getCustomGraphicBitmapDrawableForKey("buttonRead");
			payButtonDrawable = sManager.getCustomGraphicBitmapDrawableForKey("buttonPay");


		}else{
			freeButtonDrawable = sManager.getCustomGraphicBitmapDrawableForKey("buttonFreeDark");
			readButtonDrawable = sManager.getCustomGraphicBitmapDrawableForKey("buttonReadDark");
			payButtonDrawable= sManager.getCustomGraphicBitmapDrawableForKey("buttonPayDark");

		}
	}

    public int getColumnNumber(){
        return columnNumber;
    }

	/*
	 * ADAPTER METHODS
	 */

    public int getCellLayoutId() {
        return R.layout.issueblock;
    }

    /**
     * No item or stable id is exposed; subclasses bind cells by position in customizeCell.
     */
    @Override
	public Object getItem(int  position) {	
		return null;
	}

	
	@Override
	 public long getItemId(int position) {
	    return 0;
	 }
	
	
	@Override
	public View getView(int  position, View  convertView, ViewGroup  parent) {
		
		// A "no magazines" placeholder is built differently from a normal issue cell, so it is
		// never passed on for reuse.
		if (convertView != null &&
				convertView.getTag(CELLTYPE)
				== CELLTYPE_NOMAGAZINE){
			
			convertView = null;
			
		}
		
		

		// The cached downloading cell is returned for its own position even if the list offers a
		// different convertView, so its progress bar and overlay stay attached to the running
		// download callbacks. Here customizeCell gets isNewView false.
		if(downloadingBlockCache != null && downloadingBlockCache.first != null && downloadingBlockCache.first == position){
			
			
			customizeCell(downloadingBlockCache.second, false, position);

			return downloadingBlockCache.second;
			
		}else{
			
			// never recycle the cell held by the downloading block cache
			if(convertView == null || (downloadingBlockCache != null && downloadingBlockCache.second != null && convertView.equals(downloadingBlockCache.second))){
				convertView = LayoutInflater.from(parent.getContext())
                        .inflate(getCellLayoutId(), parent, false);
			}
			
			customizeCell(convertView, true, position);

			
			return convertView;
			
		}
	}

	protected abstract void customizeCell(View cell, boolean isNewView, int position);



	
	/**
	 * Builds a blank shelf cell and overlays a centered message. No connectivity wins over every
	 * other case. At the root level, normalEmptyMessage picks between "no issues" and "login
	 * required". Inside a folder, the folder-specific text is used.
	 */
	protected View getNoMagazinesCell(ViewGroup parent, boolean fromRoot, boolean normalEmptyMessage) {

        View noMagazinesCell = buildEmptyCell(parent);

        // Replaces the right-hand background that buildEmptyCell set, so the message cell uses the
        // left shelf half.
        noMagazinesCell.setBackgroundDrawable(drawableCellLeft);
		
		RelativeLayout root = (RelativeLayout)noMagazinesCell.findViewById(R.id.issueblock_root);
				
		TextView tView = new TextView(parent.getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		
		tView.setLayoutParams(params);
		
		int text;
		if (!Utils.Device
		.isOnline(parent.getContext())){
			
			text = R.string.no_network_label;
			
		}else if (fromRoot){
			
			if (normalEmptyMessage){
				
				text = R.string.no_issues_label;

				
			}else{
				
				text = R.string.login_required;
			}
			
		}else{
			
			text = R.string.no_issues_in_folder_label;
		}
		
		
		
		tView.setText(text);
		
		int txtcolor = AppSettingsManager.getInstance(parent.getContext()).getColorForKey("newsstand_issue_title_color");
		tView.setTextColor(txtcolor);
		
		tView.setGravity(Gravity.CENTER);
		
		root.addView(tView);
		
		
		return noMagazinesCell;
	}

    /**
     * Inflates the standard issue layout and hides every child of the root with INVISIBLE rather
     * than GONE, so the cell keeps its usual size while showing only the shelf background.
     */
    protected View buildEmptyCell(ViewGroup parent){
        View retVal = LayoutInflater.from(parent.getContext()).inflate(R.layout.issueblock, parent, false);

        RelativeLayout root = (RelativeLayout)retVal.findViewById(R.id.issueblock_root);

        int childcount = root.getChildCount();

        for (int i = 0; i < childcount; i++) {

            root.getChildAt(i).setVisibility(View.INVISIBLE);

        }
        retVal.setBackgroundDrawable(drawableCellRight);

        return retVal;
    }

	protected View getEmptyCell(ViewGroup parent){

        return buildEmptyCell(parent);
	}

	protected boolean shouldShowEmptyMessageIfThereAreNoMagazines() {
		return false;
	}

	protected abstract BackgroundType getBackgroundType();
	protected abstract BitmapDrawable getColorBitmapDrawableForShelf();

	protected abstract int getBitmapShelfResource();

	protected int emptyMessagePosition() {
		return 0;
	}


	/**
	 * Both getters throw instead of returning null, so callers must catch CallingZombieException
	 * when the owner has been collected.
	 */
	protected Context getApplicationContext() throws CallingZombieException{
		if(mApplicationContextRef.get() == null){
			throw new CallingZombieException("getApplicationContext");
		}
		return mApplicationContextRef.get();
	}

	protected Activity getActivity() throws CallingZombieException{
		if(mActivityRef.get() == null){
			throw new CallingZombieException("getActivity()");
		}
		return mActivityRef.get();
	}
	

	
	/**
	 * Does nothing when the subclass turns the cache off, so getView then treats the downloading
	 * cell like any other recyclable view.
	 */
	protected void setDownloadingBlockInCache(int position, View v) {

        if(shouldUseDownloadingBlockCache()) {
            downloadingBlockCache = Pair.create(position, v);
        }
    }

    protected abstract boolean shouldUseDownloadingBlockCache();

    protected void clearCellCache() {

		downloadingBlockCache = null;
	}
	

	
	/**
	 * Reads the selected action bar tab's tag and maps "newsstand_fragment" or "library_fragment"
	 * to a tab value. Any other tag, or a collected activity, gives INVALID_TAB.
	 */
	protected IssuesQuariZaActivity.IssuesQuariZaActivityTabs getCurrentTab() {
		
		IssuesQuariZaActivity.IssuesQuariZaActivityTabs currentTab = IssuesQuariZaActivity.IssuesQuariZaActivityTabs.INVALID_TAB;
		
		
		ActionBar bar;
		try {
			bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ActionBar.Tab sTag = bar.getSelectedTab();
		
		if(sTag.getTag().equals("newsstand_fragment"))
			currentTab = IssuesQuariZaActivity.IssuesQuariZaActivityTabs.NEWSSTAND_TAB;
		else if(sTag.getTag().equals("library_fragment"))
			currentTab =  IssuesQuariZaActivity.IssuesQuariZaActivityTabs.LIBRARY_TAB;
		} catch (CallingZombieException e) {
			Log.d(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
		}
		
		
		
		return currentTab;
		
	}
	
	

	/**
	 * Returns false when the application context is gone, so no download starts without a notifier
	 * to ask.
	 */
	protected boolean canDownload(){

		
		boolean canDownload = false;
		
		try {
			canDownload = IssuesDownloadNotifier.getInstance(getApplicationContext()).canDownload();
		} catch (CallingZombieException e) {
			e.printStackTrace();
		}
		
		return canDownload;
		
	}
	
	
	
	/**
	 * Records the single issue being downloaded in the shared notifier; readMagazine compares
	 * against it to avoid opening an issue mid-download.
	 */
	protected void setDownloadStatus(boolean isDownloading, String issueId){

		
		try {
			IssuesDownloadNotifier.getInstance(getApplicationContext()).setStatus(isDownloading, issueId);
		} catch (CallingZombieException e) {
			e.printStackTrace();
		}

	}
	
	//INNER CLASS EXTRACTING PROGRESS DIALOG
	private static class MyExtractingProgressDialog{
		
		private ProgressDialog progressDialog;
		
		/**
		 * One shared dialog for the whole process, so overlapping extractions reuse a single
		 * "initializing" dialog.
		 */
		private static MyExtractingProgressDialog instance;

		/**
		 * Returns the instance only while its dialog is showing, so a finished extraction gets
		 * null and skips closing.
		 */
		public static MyExtractingProgressDialog getInstance(){
			
		
			
			if(instance != null && instance.getProgressDialog().isShowing()){
				return instance;
			}
							
			return null;
			
		}
		
		/**
		 * Creates the dialog on first use and re-shows it with the new context and message only if
		 * the earlier one is no longer showing. A NullPointerException from a missing dialog is
		 * swallowed, and the instance is returned as is.
		 */
		public static MyExtractingProgressDialog getInstance(Context ctx, String message  ){
			

			if(instance == null){
				
				instance = new MyExtractingProgressDialog();
				instance.init(ctx, message);
			
			}else{
							
					try {
						if(!instance.getProgressDialog().isShowing()){
							
							instance.init(ctx, message);
						}
						
					} catch (NullPointerException e) {
						
					}

			}

			
			return instance;
			
		}
		
		
		
		public ProgressDialog getProgressDialog(){
			return progressDialog;
		}
		
		private void init(Context ctx, String message ){
			
			progressDialog = ProgressDialog.show(ctx,  null, message);
			
		}
		
		public void closeDialog(){
			
			if(progressDialog != null){
				
				progressDialog.cancel();
				
			}
			
		}

	};
	

	/**
	 * Identity mapping; subclasses that insert headers or empty cells can shift view indexes to
	 * magazine indexes here.
	 */
	protected Integer magazineIndexForViewIndex(int viewIndex){
		
		return viewIndex;
	}
	
	/**
	 * Opens the reader unless this issue is the one the notifier reports as downloading. Null
	 * magazines or ids are ignored without opening anything.
	 */
	protected  void readMagazine(Magazine mag, boolean fromPreviewer, 
			Context ctx){
		
		
		
		if (mag != null && mag.getIssueID() != null){
			
			mFromPreviewer = fromPreviewer;
			
			String code = mag.getIssueID();
						
			String downloadingId = IssuesDownloadNotifier.getInstance(ctx).issueDownloading();
			
			if (!code.equals(downloadingId)){
				
				ReaderActivity.openMag(mag, ctx, fromPreviewer);
				
			}
			
			
		}
		
	}
	
	
	
	protected  void setBlockForDownload(final Magazine mag, final int position, 
			final View block, final String baseURL,
			final IssueBlockDownloadDelegate delegate) {
		
		setBlockForDownloadWithRet( mag,  position, block, baseURL, delegate);
	}
	
	/**
	 * Starts downloading the given issue, showing its progress in the block.
	 * Returns the download task, or null when a download can't be started.
	 */
	protected  AsyncTask<?,?,?> setBlockForDownloadWithRet(final Magazine mag, final int position, 
			final View block, final String baseURL,
			final IssueBlockDownloadDelegate delegate) {
		
		

		// Refuses to start when the notifier disallows downloads, for example while another issue
		// is downloading; callers then get null and the block is left as it was.
		if (canDownload() == false)
			return null;

		
		final ProgressBar downloadProgressBar = (ProgressBar) block
				.findViewById(R.id.progressBarDownload);
		final TextView progressTextView = (TextView) block
				.findViewById(R.id.progressTextView);
		final View opaqueView = block.findViewById(R.id.opaqueView);
		final ImageView iconImageView = (ImageView) block.findViewById(R.id.asyncImageView);
        final TextView dataCounterTextView = (TextView) block.findViewById(R.id.dataCounterTextView);


		// Marking the download and caching the block happen before the request starts, so a
		// getView during the first callbacks already returns this block.
		setDownloadStatus(true, mag.getIssueID());

		setDownloadingBlockInCache(position, block);
		
		// The package is written to "<cacheDir>/<packageName>_tmp", e.g.
		// ".../cache/it.quariza_tmp".
		String output = block.getContext().getCacheDir().toString()
				+ "/" + block.getContext().getPackageName() + "_tmp";


		// The returned task is whatever the web service gives back for this request;
		// setBlockForDownload discards it.
		return Shared.getWebServices(block.getContext()).

					downloadPackageForMagazineAsync(block.getContext()
							.getApplicationContext(),
							baseURL, mag, output,
							new WebServicesImpl.DownloadMagazinePackageDelegate() {
								
								
								
								//LOCAL METHOD
								private void hideDownloadViews(){
									
									
									downloadProgressBar.setVisibility(View.GONE);
									downloadProgressBar.setProgress(0);
									opaqueView.setVisibility(View.GONE);
									progressTextView.setVisibility(View.GONE);
                                 	dataCounterTextView.setVisibility(View.GONE);

																		
									setDownloadStatus(false, null);
									
								}
								
								
								@Override
								public void onUpdate(Magazine magazine, Integer totalPerc,  Float blocksDownloaded, Float totalBlocks) {
									
									// totalPerc drives both the bar and the label. The counter
									// formats with one decimal and a rounded total, e.g. 12.34 and
									// 50.6 become "12.3 / 51 MB".
									downloadProgressBar.setProgress(totalPerc);

									progressTextView.setText(totalPerc + "%");

                                    // The counter is updated only if onBegin made it visible from
                                    // the show_download_data_progress_counter preference.
                                    if(dataCounterTextView.getVisibility()==View.VISIBLE)
									{
										dataCounterTextView.setText(String.format("%.1f / %d MB", blocksDownloaded, Math.round(totalBlocks)));
                                        dataCounterTextView.requestLayout();
									}

									progressTextView.requestLayout();
									downloadProgressBar.requestLayout();
									
								}
								
								@Override
								public void onFinish(String filePath,
										Magazine magazine, boolean error) {					
									
	
									
									try {

										// On success the package at filePath is extracted into the
										// library while the shared dialog is shown. The cell stays
										// in its downloading state until the extraction delegate
										// runs.
										if (error ==false){
											
											MyExtractingProgressDialog.getInstance(getActivity(), 
													getApplicationContext().getString(R.string.initializing));
											

											Library library = Library.getInstance(getApplicationContext());

											library.extractAndInsertMagazine(magazine,
													filePath,
													new Library.LibraryExtractionDelegate() {

														
														@Override
														public void operationFinished(
																String file,
																String destinationPath, String issueID) {
															
														
															// Order matters: the overlay is hidden and the
															// download status is cleared before the dialog is
															// closed and the library is refreshed. The reader
															// opens automatically only when the newsstand tab is
															// still selected.
															try {
																
																hideDownloadViews();

																MyExtractingProgressDialog extractingDialog = MyExtractingProgressDialog.getInstance();
																if (extractingDialog != null)
																	extractingDialog.closeDialog();

																Library.getInstance(getApplicationContext()).refresh();
																
																//AUTO READER_OPEN
																
																if (getCurrentTab() == IssuesQuariZaActivity.IssuesQuariZaActivityTabs.NEWSSTAND_TAB)
																	ReaderActivity.openMag(mag, getActivity(), mFromPreviewer);
															} catch (CallingZombieException e) {
																e.printStackTrace();
															}
															

														}
													});
											
											
										}else{

											
											hideDownloadViews();


											// A CallingZombieException here falls to the outer
											// catch, which still resets the block.
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setCancelable(false)
											.setPositiveButton("OK", null);


											builder.setMessage(R.string.download_error_message);
											builder.show();

											
										}
									} catch (CallingZombieException e) {
										e.printStackTrace();
										hideDownloadViews();
									}
								
									
									// Runs on every finish path, success or error, before
									// extraction completes, so the cached cell is released as soon
									// as the download itself ends.
									clearCellCache();
									
									
									if (delegate != null)
										delegate.onFinish(IssuesAdapter.this, filePath,
												magazine, error);
									
									
								}
								
								@Override
								public void onBegin(Magazine magazine) {
									
									// Views start INVISIBLE while they are repositioned over the
									// cover frame, then become visible together below.
									try {
										
										downloadProgressBar.setProgress(0);
										downloadProgressBar.setVisibility(View.INVISIBLE);
										progressTextView.setText("");
										opaqueView.setVisibility(View.INVISIBLE);
                                        dataCounterTextView.setVisibility(View.INVISIBLE);

										
										// The overlay is laid out over the cover's displayed image
										// frame, not the whole ImageView. If no frame is found,
										// the views keep their current layout.
										Rect rect = Utils.ImageViewUtils.getImageFrame(iconImageView);
										
										if (rect != null) {
											
											// Set opaqueView bounds and layout
											RelativeLayout.LayoutParams opaqueParams = new RelativeLayout.LayoutParams(
													rect.width(), rect.height());
											opaqueParams.setMargins(rect.left, rect.top, 0, 0);
											opaqueView.setLayoutParams(opaqueParams);
											opaqueView.requestLayout();

											
											int padding = Utils.Device.getPixelFromDpi(getApplicationContext(), 20);
                                    	    int padding_vertical = Utils.Device.getPixelFromDpi(getApplicationContext(), 15);
                                            // The bar is inset by half the horizontal padding on
                                            // each side and placed above the frame's bottom. For
                                            // example, with a 300 px wide frame at left 20 and
                                            // padding of 40 px, it is 260 px wide with a left
                                            // margin of 40.
                                            RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(
                                                    rect.width() - padding, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            barParams.setMargins(rect.left + (padding/2), rect.bottom - padding_vertical, 0, 0);
											downloadProgressBar.setLayoutParams(barParams);

                                            // Set text counter Download
                                            int mypadding = Utils.Device.getPixelFromDpi(getApplicationContext(), 12);
                                            RelativeLayout.LayoutParams dctvParams = new RelativeLayout.LayoutParams(
													rect.width() - padding, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            // The counter sits one extra padding step above the
                                            // bar, using the same width and left inset.
                                            dctvParams.topMargin = rect.bottom - padding_vertical - mypadding;
                                            dctvParams.leftMargin =  rect.left + (padding/2);
                                            DLog.d("----", ""+(rect.left + (padding/2))+", "+(rect.bottom - padding_vertical - mypadding)+", ");
											dataCounterTextView.setLayoutParams(dctvParams);
                                            dataCounterTextView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                                            downloadProgressBar.requestLayout();


											// Set textProgress bounds and layout
											RelativeLayout.LayoutParams labelParams = 
													new RelativeLayout.LayoutParams(rect.width(), rect.height()-downloadProgressBar.getHeight());
											labelParams.setMargins(rect.left, rect.top, 0, 0);
											progressTextView.setGravity(Gravity.CENTER);


                                            progressTextView.setLayoutParams(labelParams);
											progressTextView.requestLayout();

										}
										 
										progressTextView.setVisibility(View.INVISIBLE);

										// Always true here because the bar was just set INVISIBLE,
										// so this block shows the bar, overlay and label each time
										// onBegin runs.
										if(downloadProgressBar.getVisibility()!=ProgressBar.VISIBLE){

											downloadProgressBar.setVisibility(ProgressBar.VISIBLE);
											opaqueView.setVisibility(View.VISIBLE);
											progressTextView.setVisibility(View.VISIBLE);

                                            Object showCounterObj = AppSettingsManager.getInstance(getApplicationContext()).getPreferenceForKey("show_download_data_progress_counter");

                                            // The counter appears only when the preference holds
                                            // Boolean true; a missing or non-Boolean value leaves
                                            // it hidden.
                                            if(showCounterObj!=null && showCounterObj instanceof Boolean && (Boolean)showCounterObj)
                                            {
                                                dataCounterTextView.setVisibility(View.VISIBLE);

                                            }
										}

									} catch (CallingZombieException e) {
										e.printStackTrace();
									}

									
								}
							});

		

	}
	
	/**
	 * Hands the runnable to the activity to run on its next resume, reached by reflection. It is
	 * dropped without notice if the method lookup or invoke fails, or if the activity has been
	 * collected.
	 */
	protected void submitWork(Runnable _runnable){
		try {
			Activity _activity = getActivity();
			try {
				// Looked up reflectively on BaseQuariZaActivity. If the activity is not one,
				// invoke fails and the runnable is dropped.
				Method m = BaseQuariZaActivity.class.getMethod("submitWorkToDoOnResume", Runnable.class);
				m.invoke(_activity,_runnable);
			} catch (Exception e) {
				// ignored: the activity can't take deferred work
			}
		} catch (CallingZombieException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the header in a FullWidthFixedViewLayout so its width follows the list, then refreshes
	 * the list so the header is shown.
	 */
	public void setHeaderView (View headerView){

		FullWidthFixedViewLayout parent =new FullWidthFixedViewLayout(headerView.getContext());
		parent.addView(headerView);
		mHeaderView =parent;
		notifyDataSetChanged();
	}

	public void removeHeaderView (){
		mHeaderView = null;
		notifyDataSetChanged();
	}




//INNER CLASSES


	public class DownloadListener implements View.OnClickListener{

		
		private Magazine mag;
		private View block;
		private int position;

		
		public DownloadListener(Magazine magazine, int position, View block){
			
			mag = magazine;
			this.block = block;
			this.position = position;
			
		}
		
		@Override
		public void onClick(View v) {
			
			// Analytics are sent only in non-debug builds and only when an analytics instance
			// exists. The event uses the issue title as label and -1 as value.
			if(!Utils.App.isInDebug()) {
                Analytics analytics = QuariZaApplication.teldeViaApplication().getAnalytics();
                if(analytics != null)
                    analytics.trackEvent("android", "download_issue", mag.getTitle(), -1);
            }
			// Starts the download with the shared web-service URL and no delegate, so only this
			// adapter's own callbacks run on completion.
			setBlockForDownload(mag, position, block, Parameters.getPXBWSURL(
					QuariZaApplication.teldeViaApplication().getApplicationContext()), null);
			
			
		}
		
		
	}
	
	
	
	/**
	 * Captures the previewer flag when the listener is built; readMagazine then stores it for any
	 * later automatic reader open.
	 */
	public class ReadListener implements View.OnClickListener{

		

		private Magazine mag;
		private boolean fromPreviewer;
		
		
		

		public ReadListener(Magazine mag, boolean fromPreviewer){
			
			this.mag = mag;
			this.fromPreviewer = fromPreviewer;
			
	
		}
		
		@Override
		public void onClick(View v) {
			
	     readMagazine(mag, isFromPreviewer(), v.getContext());
			
		}

		public boolean isFromPreviewer(){
			return fromPreviewer;
		}
		
	}

	/**
	 * Forces its measured width to the parent's inner width, ignoring the width the list offers,
	 * while keeping the measure mode and height spec.
	 */
	public class FullWidthFixedViewLayout extends FrameLayout {

		private ViewGroup parentView=null;

		public FullWidthFixedViewLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// parentView is dereferenced here, so setParentView must have been called before the
			// first measure pass. For example, a 1080 px parent with 16 px padding on each side
			// gives 1048 px.
			int targetWidth = parentView.getMeasuredWidth() -parentView.getPaddingLeft()-parentView.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
		}

		public void setParentView (ViewGroup  parent){
			parentView =parent;

		}
	}

}
