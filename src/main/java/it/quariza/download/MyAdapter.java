/*
 * Keeps two lists for the rows: the Magazine objects and their issue IDs. The row count and items
 * come from the ID list, and a position is mapped back to its Magazine by matching the ID.
 * Removing a row drops only its ID, so mags keeps every magazine it started with. A Handler is
 * created on first use and can be dropped again.
 */
package it.quariza.download;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import it.quariza.entities.Magazine;

import java.util.ArrayList;
import java.util.List;

public abstract class MyAdapter extends ArrayAdapter<String>{

	private final List<Magazine> mags = new ArrayList<Magazine>();
	private final List<String> refs = new ArrayList<String>();
	LayoutInflater inflater = null;
	private Handler mHandler; 
	
	public MyAdapter(Context context, List<Magazine> mags, int res_layout) {
		// The superclass gets its own ID list; the overridden getCount and getItem read refs
		// instead.
		super(context, res_layout, getListString((mags)));
		this.mags.clear(); refs.clear();
		for(Magazine mag: mags) refs.add(mag.getIssueID());
		this.mags.addAll(mags);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return refs.size();
	};

	public String getItem(int position) {
		return refs.get(position);
	}

	/**
	 * This is a linear search that returns the first magazine with the row's ID, or null if none
	 * matches.
	 */
	public Magazine getMagazineFromItemPosition(int position) {
		String issue_id = getItem(position);
		for (Magazine magazine : mags) {
			if(magazine.getIssueID().equals(issue_id))
				return magazine;
		}
		return null;
	}
	
	private static List<String> getListString(List<Magazine> ms) {
		List<String> refs = new ArrayList<String>();
		for (Magazine mag : ms) {
			refs.add(mag.getIssueID());
		};
		return refs;
	}
	
	protected List<Magazine> getMags(){
		return mags;
	};
	
	public Handler getHandler(){
		if(mHandler == null){ mHandler = new Handler(); }
		return mHandler;
	};
	
	public void unset_handler(){
		mHandler = null;
	}
	
	/**
	 * This removes only the first matching ID and leaves mags as it is, so the remaining rows
	 * still resolve to their Magazine.
	 */
	protected boolean popItem(String m_id){
		if(refs.remove(m_id)){ notifyDataSetChanged(); return true;};
		return false;
	};
	
	public abstract void cancelOperation();
};
