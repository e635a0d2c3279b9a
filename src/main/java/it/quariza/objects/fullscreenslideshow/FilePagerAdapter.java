/*
 * Each page is created when the pager asks for its position: the file at that index is decoded to
 * fit the largest display size, and the view is removed again when the pager destroys it. The
 * returned view doubles as the page key, which is why isViewFromObject compares by identity.
 */
package it.quariza.objects.fullscreenslideshow;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One zoomable page per image file. The page on screen becomes the gallery's current view, which
 * decides whether a swipe turns the page or pans the image.
 */
public class FilePagerAdapter extends PagerAdapter {

	private final Context mContext;
	private final List<String> mPaths;

	public FilePagerAdapter(Context context, ArrayList<String> paths) {
		mContext = context;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		mPaths = paths != null ? paths : new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return mPaths.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView imageView = new TouchImageView(mContext);
		try {
			// If decoding throws IOException the page is still added, just with no bitmap, so the
			// pager keeps one page per path.
			imageView.setImageBitmap(Utils.Media.decodeFile(mPaths.get(position), Utils.Media.getBiggestDisplaySize(mContext)));
		} catch (IOException e) {
			DLog.e(FilePagerAdapter.class.getSimpleName(), "cannot decode " + mPaths.get(position));
		}
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The cast below requires the container to be a GalleryViewPager; any other pager throws
		// ClassCastException here.
		super.setPrimaryItem(container, position, object);
		((GalleryViewPager) container).mCurrentView = (TouchImageView) object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
