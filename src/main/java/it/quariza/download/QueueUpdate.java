/*
 * Runs update jobs one at a time. Magazines wait in mags, and a runnable posted to a Handler asks
 * the delegate to start the head and keeps the returned task. current_job holds the running issue
 * ID, or "None" when idle, and start_queue posts only when idle. current_finished, or popItem on
 * the running magazine, resets current_job and posts the runnable again for the next head.
 */
package it.quariza.download;

import android.os.AsyncTask;
import android.os.Handler;

import it.quariza.entities.Magazine;
import it.quariza.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class QueueUpdate {
	
	private static final String TAG = QueueUpdate.class.getSimpleName();
	private String current_job = "None";
	private Handler handler;
	private Runnable runnable = new Runnable() {

		public void run() {
			try {
				if (mags.size() > 0){
					
					Magazine job = mags.get(0);
					current_job = job.getIssueID();
					// The head stays in mags while it runs, and current_finished or popItem
					// removes it.
					my_cat = adapterDelegate.triggerAction(job);
				} else
					adapterDelegate.no_other_update();
				
			} catch (Exception e) {
				DLog.d(TAG, "eccezione nel runnable");
				// If starting the head throws, that head is dropped and the queue tries the next
				// one.
				if (queue_is_running()) {
					current_job = "None";
					if (mags.size() > 0) mags.remove(0);
					start_queue();
				}
			}
		}
		
	};
	private AsyncTask my_cat;
	
	public interface QueueDelegate {
		AsyncTask triggerAction(Object... obj);
		void finishTask(Magazine mag);
		void no_other_update();
	} QueueDelegate adapterDelegate;

	public QueueUpdate(QueueDelegate delegate){ adapterDelegate = delegate; }
	
	private List<Magazine> mags = new ArrayList<Magazine>();
	
	public void addItem(Magazine mag){
		if(!mags.contains(mag)) {
			mags.add(mag);
			start_queue();
		}
	}
	
	public void popItem(Magazine mag){
		if (mags.contains(mag)){
			// IDs are compared here without regard to letter case.
			if(mag.getIssueID().equalsIgnoreCase(current_job))
			{
				flushHandler();
				mags.remove(mag);
				start_queue();
			} else mags.remove(mag);
		}
	}
	
	private void flushHandler(){
		// handler stays null until start_queue has run, and the catch absorbs that case.
		try{
			if(my_cat != null) my_cat.cancel(true);
			handler.removeCallbacksAndMessages(null);
			handler = null;
			current_job = "None";
		} catch(Exception e) {}
	}
	
	private boolean queue_is_running(){
		return !current_job.equalsIgnoreCase("None");
	}
	
	private void start_queue(){
		if(!queue_is_running()){
			handler = new Handler();
			handler.post(runnable);
		}
	}
	
	public void kill_me(){
		flushHandler();
		mags.clear();
	}
	
	public void current_finished(Magazine magazine) {
		current_job = "None";
		if(mags.contains(magazine)) mags.remove(magazine);
		adapterDelegate.finishTask(magazine);
		start_queue();
	}
}
