/*
 * Lists magazines that have updates, each row with a checkbox. Checking a row queues its magazine
 * in a QueueUpdate, and unchecking removes it. The queue calls back to run startUpdate for one
 * magazine at a time and to pop each finished row. It also clicks the cancel button once no rows
 * remain. flagged_map remembers each checkbox state by issue ID, because getView builds a new row
 * on every call.
 */
package it.quariza.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;
import it.quariza.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyUpdateAdapter extends MyAdapter{

	/**
	 * This is the list whose visible rows startUpdate searches when the queue triggers a job.
	 */
	ListView parent;
	Button cancel;
	
	public MyUpdateAdapter(Context context, List<Magazine> mags, ListView parent, Button cancel) {
		super(context, mags, R.layout.update_all_block);
		this.parent = parent;
		this.cancel = cancel;
	}
	
	class ListElement{
		public String issue_id;
		public boolean is_checked = false;
	}
	/**
	 * The queue drives this adapter through the delegate below. Whatever triggerAction returns
	 * becomes the queue's cancellable task.
	 */
	private QueueUpdate my_queue = new QueueUpdate(new QueueUpdate.QueueDelegate() {
		
		@SuppressLint("NewApi")
		public void no_other_update() {
			// callOnClick needs a newer API level, which is why the lint check is suppressed. It
			// fires only once every row has been popped and a button was supplied.
			if(getCount() == 0 && cancel != null) cancel.callOnClick();
		}
		
		// Returns null when there are no arguments or the first one is not a Magazine, so the
		// queue then has no task to cancel.
		public AsyncTask triggerAction(Object... obj) {
			if(obj.length == 0) return null;
			if(obj[0] instanceof Magazine)
				return MyUpdateAdapter.this.startUpdate((Magazine)obj[0], MyUpdateAdapter.this.parent);
			else return null;
		}
		
		// Removes the finished magazine's ID from the rows and refreshes the list.
		public void finishTask(Magazine mag) {
			MyUpdateAdapter.this.popItem(mag.getIssueID());
		}
	});

	/**
	 * Maps an issue ID to its checkbox state: true means queued and false means unchecked. An
	 * absent ID keeps the layout's default.
	 */
	Map<String, Boolean> flagged_map = new HashMap<String, Boolean>();
	/**
	 * Uses the same visible-row lookup as a download, falling back to a new row when the
	 * magazine's row is off screen. The returned task lets the queue cancel it.
	 */
	public AsyncTask startUpdate(Magazine mag, ListView lv){
		
		View rowView = null;
		for(int ii = 0; ii < lv.getChildCount(); ii++){
			View vv = lv.getChildAt(ii);
			if(vv.getTag().equals(mag)) rowView = vv;
		}
		// A row scrolled off screen is not among them, so the update gets a row of its own.
		for(int ii = 0; rowView == null && ii < getCount(); ii++)
			if(getItem(ii).equals(mag.getIssueID())) rowView = getView(ii, null, lv);
		
		final ProgressBar downloadProgressBar = (ProgressBar) rowView.findViewById(R.id.issue_progress);
		final TextView waitingText = (TextView) rowView.findViewById(R.id.issue_wait_view);
		
		String baseURL = Parameters
				.getPXBWSURL(QuariZaApplication
						.teldeViaApplication()
						.getApplicationContext());
		
		// This is the same temporary path MyDownloadAdapter uses. The queue runs one update at a
		// time, so updates never share it.
		final String output = getContext().getCacheDir().toString() + "/" + getContext().getPackageName() + "_tmp";
		
		return Shared.getWebServices(getContext()).
				downloadPackageForMagazineAsync(
						getContext(),
						baseURL,
						mag,
						output,
						new WebServicesImpl.DownloadMagazinePackageDelegate() {
							
							@Override
							public void onUpdate(Magazine magazine, Integer progress, Float completed, Float total) {
									downloadProgressBar.setProgress(progress);
									downloadProgressBar.requestLayout();
							}
							
							private void hideDownloadViews(String message){
								
								downloadProgressBar.setVisibility(View.GONE);
								downloadProgressBar.setProgress(0);
								waitingText.setText(message);
								if(!message.isEmpty()) waitingText.setVisibility(TextView.VISIBLE);
								
							}
							
							public void onFinish(String filePath, final Magazine magazine, boolean error) {
								if(!error){
									final Library library = Library.getInstance(getContext());
									
									library.extractAndInsertMagazine(
											magazine,
											filePath,
											new Library.LibraryExtractionDelegate() {

												public void operationFinished(
														String file,
														String destinationPath, String issueID) {
													
													hideDownloadViews(
															"");
													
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
															// The queue advances only after the temporary file
															// is gone. current_finished clears the current job,
															// pops the row and starts the next magazine.
															my_queue.current_finished(magazine);
														};
														
													};
													deleteTask.execute();
													
													Library.getInstance(getContext()).refresh();
												};
												
											});
									
								} else {
									// The row stays in the list showing the error.
									hideDownloadViews(getContext().getString(R.string.download_error_message));
									// Removing the current job cancels its task and lets the queue
									// move on to the next magazine.
									my_queue.popItem(magazine);
								}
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

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		final Magazine mag = getMagazineFromItemPosition(position);
		LayoutInflater li=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so checkbox state has to come from flagged_map.
		final View v = li.inflate(R.layout.update_all_block, viewGroup, false);
		
		TextView title_view = (TextView) v.findViewById(R.id.issue_title_view);
		final TextView waiting_text = (TextView) v.findViewById(R.id.issue_wait_view);
		waiting_text.setVisibility(TextView.INVISIBLE);
		final CheckBox check_box = (CheckBox) v.findViewById(R.id.checkBox);
		final ProgressBar progress = (ProgressBar) v.findViewById(R.id.issue_progress);
		
		// The saved state is restored before the listener is attached, so restoring it does not
		// queue the magazine again.
		if(flagged_map.containsKey(mag.getIssueID())){
			check_box.setChecked(flagged_map.get(mag.getIssueID()).booleanValue());
			}
		check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean is_checked) {
				// Checking shows the waiting text in place of the bar. addItem ignores a magazine
				// that is already queued.
				if(is_checked){
					
					progress.setVisibility(ProgressBar.INVISIBLE);
					waiting_text.setVisibility(TextView.VISIBLE);
					waiting_text.setText(R.string.waiting_queue_download);
					v.requestLayout();
					
					my_queue.addItem(mag);
					
					
					if(flagged_map.containsKey(mag.getIssueID())) flagged_map.remove(mag.getIssueID());
					// Recording true here lets a rebuilt row come back checked.
					flagged_map.put(mag.getIssueID(), true);
				} else{
					progress.setVisibility(ProgressBar.INVISIBLE);
					progress.setProgress(0);
					waiting_text.setVisibility(TextView.INVISIBLE);
					
					// If this magazine is the running job, popItem cancels its task and starts the
					// next one.
					my_queue.popItem(mag);

					if(flagged_map.containsKey(mag.getIssueID())) flagged_map.remove(mag.getIssueID());
					flagged_map.put(mag.getIssueID(), false);
				}
				
			}
		});
		
		v.setTag(mag);
		final ImageView image_view = (ImageView) v.findViewById(R.id.issue_image_view);
		
		// Tapping the cover toggles the checkbox, which runs the same listener as a direct tap.
		image_view.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				check_box.setChecked(!check_box.isChecked());
			}
		});
		
		title_view.setText(mag.getTitle());
		if(mag.getIconBitmap() != null) {
			
			Bitmap cellBitmap = mag.getIconBitmap();
			if(cellBitmap == null)
				BitmapFactory.decodeResource(getContext().getResources(),R.drawable.default_cover);
			image_view.setImageBitmap(mag.getIconBitmap());
			image_view.requestLayout();

		} else{
			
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
	 * Empties the queue and cancels the running task. The adapter's rows are left as they are.
	 */
	@Override
	public void cancelOperation() {my_queue.kill_me();}
};
