/*
 * Holds one rendered patch with its area, view size and time; the bitmap waits in tmpBm until
 * loadOk.
 */
package it.quariza.reader.view;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

class PatchInfo {

	public Bitmap bm;
	protected Bitmap tmpBm;
	
	public Rect patchArea;
	public Point patchViewSize;
	public int time;
	
	public PatchInfo(Bitmap aBm, Point aPatchViewSize, Rect aPatchArea, int aTime) {
		tmpBm = aBm;
		patchViewSize = aPatchViewSize;
		patchArea = aPatchArea;
		time = aTime;
	}
	
	/**
	 * Moves the pending bitmap into bm through Bitmap.createBitmap; later calls do nothing.
	 */
	public void loadOk() {
	
		if (tmpBm != null) {
			bm = Bitmap.createBitmap(tmpBm,0,0,tmpBm.getWidth(),tmpBm.getHeight());
			tmpBm = null;
		}
	}
	
}
