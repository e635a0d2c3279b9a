/*
 * Shows each video's "name" entry in a video_cell row, reusing convertView when given. Each item
 * is a map, and a null list counts as empty.
 */
package it.quariza.reader.overlay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.quariza.R;

import java.util.List;
import java.util.Map;

public class VideoAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater mLayoutInflater;
	List <Map<String,Object>> mVideosOrdered;
	
	public VideoAdapter(Context context, List <Map<String,Object>> videosOrdered) {
		super();
		mContext = context.getApplicationContext();
		mVideosOrdered = videosOrdered;
		mLayoutInflater = LayoutInflater.from(mContext);
		
	}

	@Override
	public int getCount() {		
		return mVideosOrdered == null ? 0 : mVideosOrdered.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null; otherwise the position must be within the list.
		return mVideosOrdered == null ? null : mVideosOrdered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.video_cell, null);
		}
		
		TextView textView = (TextView) convertView.findViewById(R.id.video_text_cell);
		
		// The "name" value is cast to String, so a value of another type throws
		// ClassCastException.
		Object obj = mVideosOrdered.get(position).get("name");
		textView.setText((String) obj);
		return convertView;
	}

}
