/*
 * Shows magazines that can be downloaded, one row each with a cover and a title. startDownload
 * finds or builds the row for a magazine and records it in cmd as the current download. It then
 * starts a package download whose delegate moves that row's progress bar. On success the package
 * is extracted into the Library and the temporary file is deleted in the background. After that,
 * flushList drops finished magazines and the caller's runnable is posted on the shared Handler.
 * getView hands back the recorded row while its magazine is current, so the progress widgets
 * survive a redraw.
 */
package it.quariza.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.services.Analytics;
import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;
import it.quariza.utils.Utils;

import java.util.List;

public class MyDownloadAdapter extends MyAdapter{

	/**
	 * Holds the task of the latest download, which is the one flushHandler cancels.
	 */
	private AsyncTask cat;
	private CurrentMagDownload cmd = new CurrentMagDownload();
	/**
	 * Pairs the magazine being downloaded with its row. A fresh instance, with both fields null,
	 * means no download is current.
	 */
	private class CurrentMagDownload{
		public View cur_view = null;
		public Magazine cur_mag = null;
		public CurrentMagDownload() { cur_view = null; cur_mag = null; };
	};
	
	public MyDownloadAdapter(Context context, List<Magazine> mags) {
		super(context, mags, R.layout.download_all_block);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Magazine mag = getMagazineFromItemPosition(position);
		LayoutInflater li=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = null;
		try{
			// Before any download, cur_mag is null, so equals throws and the empty catch lets a
			// new row be inflated.
			if(cmd.cur_mag.equals(mag)) return cmd.cur_view; // se ho già un oggetto lo ridisegno con la stessa vista
			// che avevo prima per ongiunzioni con l'oggetto
		} catch(Exception e){}
		// A new row is inflated on every call, and convertView is not reused.
		v = li.inflate(R.layout.download_all_block, parent, false);
		
		TextView title_view = (TextView) v.findViewById(R.id.issue_title_view);
		
		v.setTag(mag);
		final ImageView image_view = (ImageView) v.findViewById(R.id.issue_image_view);
		
		title_view.setText(mag.getTitle());
		
		// A cached icon is shown directly. Otherwise it is fetched asynchronously and stored on
		// the magazine, so later calls skip the fetch.
		if(mag.getIconBitmap() != null) {
			
			Bitmap cellBitmap = mag.getIconBitmap();
			if(cellBitmap == null)
				BitmapFactory.decodeResource(getContext().getResources(),R.drawable.default_cover);
			image_view.setImageBitmap(mag.getIconBitmap());
			image_view.requestLayout();
		}
		else{
			
			Magazine m = mag;

			Shared.getWebServices(getContext()).
			downloadImageForMagazineAsync(
					getContext(),
					WebServicesImpl.ImageMagazine.ICON,
					m, new WebServicesImpl.OnImageDownloaded() {

						public void imageDownloaded(
								WebServicesImpl.ImageMagazine object,
								Bitmap image, Magazine magazine) {
							

							mag.setIconBitmap(image);
							
							Bitmap cellBitmap = mag.getIconBitmap();
							// If the fetch gave no image, the row falls back to the bundled
							// default cover.
							if(cellBitmap == null)
								cellBitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.default_cover);
							image_view.setImageBitmap(cellBitmap);

							image_view.requestLayout();
						}

					});
		}
		
		return v;
	}
	
	/**
	 * Visible rows are searched first, and the last child whose tag equals v wins. When v is off
	 * screen, a new row is made for it.
	 */
	public void startDownload(Magazine v, final Runnable runnable, final ListView lv){
		
		View rowView = null;
		int ii = 0;
		for(; ii<lv.getChildCount();ii++) {
			View vv = lv.getChildAt(ii);
			if(vv.getTag().equals(v)) rowView = vv;
		}
		// A row scrolled off screen is not among them, so the download gets a row of its own.
		for(ii = 0; rowView == null && ii < getCount(); ii++)
			if(getItem(ii).equals(v.getIssueID())) rowView = getView(ii, null, lv);
		
		final Magazine mag = v;
		// This is set before the download starts, so any getView call during the download returns
		// this same row with its live progress bar.
		cmd.cur_mag = mag;
		cmd.cur_view = rowView;
		
		final ProgressBar downloadProgressBar = (ProgressBar) rowView.findViewById(R.id.issue_progress);
		final TextView waitingText = (TextView) rowView.findViewById(R.id.issue_wait_view);
		
		String baseURL = Parameters
				.getPXBWSURL(QuariZaApplication
						.teldeViaApplication()
						.getApplicationContext());
		
		Analytics analytics = QuariZaApplication.teldeViaApplication().getAnalytics();
		if(analytics != null)
			analytics.trackEvent("android", "download_issue", mag.getTitle(), -1L);
		
		// The package goes to a fixed path of the form cache dir, slash, package name plus "_tmp".
		// It is the same path MyUpdateAdapter uses.
		final String output = getContext().getCacheDir().toString() + "/" + getContext().getPackageName() + "_tmp";
		
		cat = Shared.getWebServices(getContext()).
				downloadPackageForMagazineAsync(
						getContext(),
						baseURL,
						mag,
						output,
						new WebServicesImpl.DownloadMagazinePackageDelegate() {
							
							public void onUpdate(Magazine magazine, Integer progress, Float completed, Float total) {
									downloadProgressBar.setProgress(progress);
									downloadProgressBar.requestLayout();
							}
							
							// Hides the bar and resets it to zero. An empty message leaves the
							// text's visibility unchanged, while a non-empty one makes it visible.
							private void hideDownloadViews(String message){
								
								downloadProgressBar.setVisibility(View.GONE);
								downloadProgressBar.setProgress(0);
								waitingText.setText(message);
								if(!message.isEmpty()) waitingText.setVisibility(TextView.VISIBLE);
								
							}
							
							public void onFinish(String filePath, Magazine magazine, boolean error) {
								if(!error){
									final Library library = Library.getInstance(getContext());
									
									// Extraction reports back through operationFinished, and only
									// success reaches it.
									library.extractAndInsertMagazine(
											magazine,
											filePath,
											new Library.LibraryExtractionDelegate() {

												public void operationFinished(
														String file,
														String destinationPath, String issueID) {
													
													hideDownloadViews(
															"");
													
													// The temporary package is deleted off the main
													// thread. onPostExecute then runs on the main
													// thread, so it runs strictly after the deletion.
													AsyncTask<Void, Void, Void> deleteTask = new AsyncTask<Void, Void, Void>(){

														@Override
														protected Void doInBackground(
																Void... params) {
															Utils.IO
																	.deleteFile(
																			output,
																			null);
															return null;
														};
														
														@Override
														protected void onPostExecute(Void result) {
															// Rows already in the database and on the file
															// system are dropped first, and then the caller's
															// runnable runs 10 ms later.
															flushList();
															getHandler().postDelayed(runnable, 10);
														};
														
													};
													deleteTask.execute();
													
													// The library refresh starts right after deletion is
													// scheduled; it does not wait for the deletion to
													// finish.
													Library.getInstance(getContext()).refresh();
												};
												
											});
									
								} else hideDownloadViews(getContext().getString(R.string.download_error_message));
							}
							
							@Override
							public void onBegin(Magazine magazine) {
									downloadProgressBar.setProgress(0);
									downloadProgressBar.setVisibility(ProgressBar.INVISIBLE);
									waitingText.setText("");
									waitingText.setVisibility(TextView.INVISIBLE);
									downloadProgressBar.requestLayout();
									
									if (downloadProgressBar.getVisibility() != ProgressBar.VISIBLE)
										downloadProgressBar.setVisibility(ProgressBar.VISIBLE);
								
							}
						});
	}

	public void flushHandler(){
		try{
			cat.cancel(true);
		getHandler().removeCallbacksAndMessages(null);
		unset_handler();
		} catch(Exception e) {} // cat is null until a download has been started
	};

	/**
	 * Calls popItem for each magazine already stored. mags is never shortened, so later calls for
	 * the same magazine just return false.
	 */
	protected void flushList(){
			for(Magazine mag: getMags()){
				if(Library.getInstance(getContext()).isMagazineInDBAndOnFS(mag))
					popItem(mag.getIssueID());
			}
			// Clearing cmd stops getView from returning the finished download's row.
			cmd = new CurrentMagDownload();
	}

	@Override
	public void cancelOperation() {flushHandler();}
};
