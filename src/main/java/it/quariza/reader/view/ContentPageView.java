/*
 * Renders one view page made of a group of document pages laid side by side, either as one whole
 * bitmap or as a requested rectangular patch. drawEntirePage renders each page of the group and
 * joins them, noting each page's share of the total width. drawPage uses getListofPagesInfo to map
 * the patch onto the strip of scaled pages, renders only the overlapping part of each page, pads
 * pages shorter than the view with blank bands, and joins the pieces. Both methods read the group
 * for mPageNumber from the paginator.
 */
package it.quariza.reader.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;

import it.quariza.R;
import it.quariza.pages.PageElement;
import it.quariza.pages.PageManager;
import it.quariza.reader.PageRenderer;
import it.quariza.reader.activity.PageSource;
import it.quariza.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentPageView extends PageView {

	/**
	 * Maps a page index to that page's width as a fraction of the combined bitmap from
	 * drawEntirePage; the first value stored for a page is kept.
	 */
	public Map<Integer, Float> initialSinglePagePercent = new HashMap<Integer, Float>();

	private Point mOriginalSize;

	// per la pop-up
	private AlertDialog mDialog;
	/**
	 * Set when the dialog opens and cleared by its Ok button; the runnable reads it so that it
	 * does not open a second dialog.
	 */
	private boolean mPopUpIsOpened = false;

	public Point getOriginalSize() {
		return mOriginalSize;
	}
	
	
	public void destroy() {
		if (mHandler != null) {
			// Drops pending posts so that the dialog cannot open after teardown; mHandler stays
			// null afterwards.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}		
	}


	public void setOriginalSize(Point originalSize) {
		this.mOriginalSize = originalSize;
	}
	
	
	public ContentPageView(Context c, Point parentSize) {
		super(c, parentSize);		
	}


	/**
	 * PDF pages keep the requested size; other pages get their longer side set to the largest
	 * display dimension, keeping the aspect ratio. With a 1920 display, 800x400 (ratio 2) gives
	 * 1920x960 and 400x800 gives 960x1920.
	 */
	private Point getBestQualitySizeForEntirePageBitmap(int page, int sizeX, int sizeY) {
		PageManager pm = (mContext instanceof PageSource) ? ((PageSource) mContext).getPageManager() : null;
		
		Point finalSize = null;
				
		if (getPageSourceDelegate().getPageManager() != null && getPageSourceDelegate().getPageManager().getPageTypeForPageIndex(page) == PageManager.PageType.PageTypePDF) {
			finalSize = new Point(sizeX, sizeY);
		}
		else {
			
			float displaySize = Utils.Media.getBiggestDisplaySize(getContext());
					
			float bitmapRatio = (((float)sizeX) / sizeY);
		
			if (bitmapRatio > 1) { 
				finalSize = new Point(Math.round(displaySize), Math.round(displaySize / bitmapRatio));
			}
			else {
				finalSize = new Point(Math.round(displaySize * bitmapRatio), Math.round(displaySize));
			}
		}	
		
		return finalSize;
	}


	// compute the entire page bitmap
	@Override
	protected Bitmap drawEntirePage(Bitmap bm, int sizeX, int sizeY, AsyncTask<?, ?, ?> task) {

		// Pages are rendered in paginator order; the cancellation checks make a cancelled task
		// return null instead of a partial image.
		List<PageElement> elements = getPageSourceDelegate().getPaginator().getGroupPageOrdered(mPageNumber);

		List<Bitmap> l = new ArrayList<Bitmap>();

		Map<PageElement, Integer> pp = new HashMap<PageElement, Integer>();

		for (PageElement element : elements) {
			if (task.isCancelled()) {
				return null;
			}			

			Point sizeForQuality = getSizeFromSinglePage(element.getPage(), elements.size());
			int width = sizeForQuality.x;

			pp.put(element, width);
			Bitmap bm1 = Bitmap.createBitmap(width, sizeForQuality.y, Bitmap.Config.ARGB_8888);
			l.add(PageRenderer.getInstance().drawPageWithCache(element.getPage(), bm1, width, sizeForQuality.y));
		}

		Bitmap bitmap = Utils.Media.combineImages(l);

		for (Map.Entry<PageElement, Integer> entry : pp.entrySet()) {
			if (task.isCancelled()) {
				return null;
			}

			// If the combined bitmap is null, the exception from getWidth is caught and nothing is
			// stored; two 500-wide pages would each store 0.5.
			if (!initialSinglePagePercent.containsKey(entry.getKey().getPage())) {
				try {
					initialSinglePagePercent.put(entry.getKey().getPage(), ((float)entry.getValue())/bitmap.getWidth());
				}
				catch (NullPointerException e) {
					// Do nothing
				}
			}
		}

		pp.clear();
		l.clear();

		return bitmap;
	}	
	
	
	
	/**
	 * width and height are the scaled page size, the patch fields are the part of the requested
	 * patch falling on this page in page-local pixels, and topMargin centres the page vertically.
	 */
	private class MyPageInfo {
		public MyPageInfo(int pageNumber) {
			this.pNumber = pageNumber;
		}
		
		public int pNumber;
		public int patchWidth = 0;
		public int patchHeight = 0;
		public int topMargin = 0;
		public int patchX = 0;
		public int width = 0;
		public int height = 0;
		public int patchY = 0;
		
		public String toString() {
			return String.format("pNumber: %d, patchWidth: %d, patchHeight: %d, topMargin: %d, patchX: %d, patchY: %d, width: %d, height: %d", pNumber, patchWidth, patchHeight, topMargin, patchX, patchY, width, height);
		}		
	}
	
	
	private int totalWidthFromPagesList(List<MyPageInfo> list) {
		int w = 0;
		
		for (MyPageInfo p : list) {
			w += p.width;
		}
		
		return w;
	}
	
	private int totalPathWidthFromPagesList(List<MyPageInfo> list) {
		int w = 0;
		
		for (MyPageInfo p : list) {
			w += p.patchWidth;
		}
		
		return w;
	}
	
	/**
	 * A result of zero means pageInfo is the only page the patch touches.
	 */
	private int getWidthOtherPatch(List<MyPageInfo> pagesInfo, MyPageInfo pageInfo) {
		int width = 0;
		
		for (MyPageInfo p : pagesInfo) {
			width += p.patchWidth;
		}
		
		return width - pageInfo.patchWidth;
	}
	
	
	private List<MyPageInfo> getListofPagesInfo(List<PageElement> elements, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {		
		float sc = 1f;
		
		// A non-positive scale factor falls back to 1.
		if (getMyScaleFactor() > 0) {
			sc = getMyScaleFactor();
		}
		
		List<MyPageInfo> pagesInfo = new ArrayList<ContentPageView.MyPageInfo>();
		List<MyPageInfo> pagesForDimension = new ArrayList<ContentPageView.MyPageInfo>();

		for (PageElement element : elements) {
			MyPageInfo pageInfo = new MyPageInfo(element.getPage());
			
			Point sizeForQuality = getSizeFromSinglePage(element.getPage(), elements.size());
			pageInfo.width = (int) (sizeForQuality.x * sc);
			pageInfo.height = (int) (sizeForQuality.y * sc);
			
			// Pages sit left to right, so this page starts at the summed width of the pages before
			// it.
			int previousPagesWidth = totalWidthFromPagesList(pagesForDimension);
			
			pagesForDimension.add(pageInfo);
			
			if (patchX >= 0 && patchX + patchWidth > previousPagesWidth && // ultimo punto a dx guarda oltre il punto iniziale del rettangolo
				patchX < pageInfo.width + previousPagesWidth) { // punto iniziale a sx guarda prima del punto finale del rettangolo
		
					// la patch inizia in una pagina precedente
					if (patchX < previousPagesWidth) {
						pageInfo.patchX = 0;
					}
					else {
						pageInfo.patchX = patchX - previousPagesWidth;
					}
					
					int pezza_disponibile = patchWidth - totalPathWidthFromPagesList(pagesInfo);			
					int pagina_da_coprire = pageInfo.width - pageInfo.patchX;
					// Equals min(unassigned patch width, page width right of patchX). With
					// 500-wide pages, patchX 400 and patchWidth 300, page one gets patchX 400 and
					// width 100, and page two gets patchX 0 and width 200.
					pageInfo.patchWidth = pezza_disponibile - (pezza_disponibile - pagina_da_coprire > 0 ? Math.abs(pezza_disponibile - pagina_da_coprire) : 0);
					
					// margine sopra
					pageInfo.topMargin = (sizeY - pageInfo.height)/2;
			} 
			else {
				pageInfo.patchWidth = 0;
			}
					
			// Only pages the patch touches are kept, in strip order; a negative patchX yields an
			// empty list.
			if (pageInfo.patchWidth > 0) {
				pagesInfo.add(pageInfo);
			}
		}
		
		return pagesInfo;
	}	
	
	
	private Bitmap getBitmapFromPageRenderer(MyPageInfo pageInfo) {
		Bitmap bm;
		Bitmap bmFinal = null;
		
		// The renderer draws the patch region of the page, scaled to width x height, into the
		// patch-sized bitmap.
		if (pageInfo.patchWidth <= 0 || pageInfo.patchHeight <= 0) return bmFinal;
		
		bm = Bitmap.createBitmap(pageInfo.patchWidth, pageInfo.patchHeight, Bitmap.Config.ARGB_8888);
		
		if (pageInfo.width > 0 && pageInfo.height > 0) {
			bmFinal = PageRenderer.getInstance().renderPage(pageInfo.pNumber, bm, pageInfo.width, pageInfo.height, pageInfo.patchX, pageInfo.patchY, pageInfo.patchWidth, pageInfo.patchHeight);
		}
		
		return bmFinal;
	}
	
	
	@Override
	protected Bitmap drawPage(Bitmap bm, int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {	
		List<PageElement> elements = getPageSourceDelegate().getPaginator().getGroupPageOrdered(mPageNumber);
		
		List<MyPageInfo> pagesInfo = getListofPagesInfo(elements, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
		List<Bitmap> l = new ArrayList<Bitmap>();
		

		for (MyPageInfo pageInfo : pagesInfo) {
			// significa che esiste un margine superiore
			if (pageInfo.topMargin > 0) {
				// These are the patch rows above the page top and below its bottom, which lies at
				// sizeY - topMargin; a non-positive value means no band. With sizeY 1000, page
				// height 600, topMargin 200, patchY 100 and patchHeight 400, this gives 100 blank
				// rows on top and 300 rendered rows from page y 0.
				int altezzaTop = Math.min(pageInfo.topMargin - patchY, patchHeight);
				int altezzaBottom =  Math.min((patchHeight + patchY) - (sizeY - pageInfo.topMargin), patchHeight);
				
				int newY = (patchY - pageInfo.topMargin) > 0 ? patchY - pageInfo.topMargin : 0;
				int patchHeightToRender = patchHeight - (altezzaTop > 0 ? altezzaTop : 0) - (altezzaBottom > 0 ? altezzaBottom : 0);				
				
				List<Bitmap> daCombinareInVerticale = new ArrayList<Bitmap>();
				
				// Bands span the full patch width when this is the only page in the patch.
				int i = getWidthOtherPatch(pagesInfo, pageInfo) <= 0 ? patchWidth : pageInfo.patchWidth;
				
				if (altezzaTop > 0) {
					daCombinareInVerticale.add(Bitmap.createBitmap(i,altezzaTop, Bitmap.Config.ARGB_8888));
				}
				
				if (newY >= 0) {
					pageInfo.patchHeight = 	patchHeightToRender;
					pageInfo.patchY = newY;
					daCombinareInVerticale.add(getBitmapFromPageRenderer(pageInfo));
				}
				
				if (altezzaBottom > 0) {
					daCombinareInVerticale.add(Bitmap.createBitmap(i,altezzaBottom, Bitmap.Config.ARGB_8888));
				}
				
				l.add(Utils.Media.combineImagesVertical(daCombinareInVerticale));
			}
			else {
				pageInfo.patchY = patchY;
				pageInfo.patchHeight = patchHeight;
				pageInfo.patchWidth = getWidthOtherPatch(pagesInfo, pageInfo) <= 0 ? patchWidth : pageInfo.patchWidth;
				
				l.add(getBitmapFromPageRenderer(pageInfo));
			}
		};		
		
		return Utils.Media.combineImages(l);		
	}			
	
	

	// GESTIONE LONG POP-UP FORMAT
	private Handler mHandler = new Handler();
	
	private Runnable runnable = new Runnable() {
	    public void run() {
	    	if (!mPopUpIsOpened) {
	    		showFormatDialog();
	    	}
	    }
	};
	
	public void showFormatDialog() {
		
		mPopUpIsOpened = true;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
 		alertDialogBuilder.setTitle(getResources().getString(R.string.format_title));
		String message = getResources().getString(R.string.format_message);
		// The dialog is not cancelable, so only Ok closes it and clears the flag.
		alertDialogBuilder.setMessage(message).setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface xdialog, int id) {
						xdialog.cancel();
						mPopUpIsOpened = false;
					}
				});

		mDialog = alertDialogBuilder.create();
		mDialog.show();
	}	
}
