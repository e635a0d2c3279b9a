/*
 * Renders page content into bitmaps for full pages and thumbnails, choosing image decoding or PDF
 * drawing from the page type reported by the hosting PageSource's PageManager. The most recently
 * constructed instance becomes the shared singleton, and the Context is held weakly. The delegate
 * lookup throws UnsupportedOperationException when that context is gone or is not a PageSource.
 * drawPageWithCache and drawThumbWithCache consult the ThumbsManager cache first, render through
 * renderPage on a miss and store the result; without a ThumbsManager they render directly. Image
 * decoding failures set a flag that getFormatErrorState reports.
 */
package it.quariza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.Surface;

import it.quariza.R;
import it.quariza.ThumbsManager;
import it.quariza.pages.PageManager;
import it.quariza.pdf.PdfCore;
import it.quariza.reader.activity.PageSource;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PageRenderer {
	/**
	 * Assigned by every constructor call, so the last constructed renderer is the one returned.
	 */
	private static PageRenderer instance;
	
	private WeakReference<Context> context;
	private boolean mFormatError = false;
	private ThumbsManager mThumbsManager;

    public static PageRenderer getInstance() {
        // Only debug builds throw on a missing instance; other builds return null to the caller.
        if (Utils.App.isInDebug() && instance == null) {
            throw new RuntimeException("singleton null");
        } else {
            return instance;
        }
    }

    public PointF getThumbSize(Context ctx, int newPageNumber) {
            if (ctx == null){
                return null;
            } else {
                // Fits the page into a box whose width comes from the vertical thumbs viewer and
                // height from the horizontal one, keeping the page's aspect ratio. Example: a
                // 600x800 page (ratio 0.75) in a 200x100 box (ratio 2) takes the else branch and
                // gives 75x100.
                float tWidth = ctx.getResources().getDimensionPixelSize(R.dimen.vertical_thumbs_viewer_width);
                float tHeight = ctx.getResources().getDimensionPixelSize(R.dimen.horizontal_thumbs_viewer_height);

                PointF size = getPageSourceDelegate().getPageManager().getPageSize(newPageNumber);
                float bRatio = size.x / size.y;
                float tRatio = tWidth / tHeight;

                PointF ret;

                if (bRatio >= tRatio) {
                    ret = new PointF(tWidth, tWidth / bRatio);
                } else {
                    ret = new PointF(tHeight * bRatio, tHeight);
                }

                return ret;
            }
    }

    public PointF getThumbSizeNew(Context ctx, int newPageNumber) {
        if (ctx == null){
            return null;
        } else {
            // Returns the PageManager's page size unchanged, without fitting it to any box.
            return getPageSourceDelegate().getPageManager().getPageSize(newPageNumber);
            // TODO serve scalare l'altezza?
        }
    }

    private PageSource getPageSourceDelegate(){
        // instanceof is also false for a collected context, so a null context throws here as well.
        if(!(context.get() instanceof PageSource)){
            throw new UnsupportedOperationException();
        }
        return (PageSource)context.get();
    }

    public PageRenderer(ThumbsManager thumbsManager, Context c) {
		context = new WeakReference<Context>(c);
		mThumbsManager = thumbsManager;
        instance = this;
	}
	
	public boolean hasThumb(int pageNumber) {
		int orientation;
		try {
			orientation = Utils.Device.getOrientation(context.get());
		} catch(Exception e) {
			// Falls back to ROTATION_90 when the orientation can't be read, so a cache key is
			// still available.
			orientation = Surface.ROTATION_90;
		}
		
		boolean hasThumb = false;
		
		// A cached original counts as a thumb. Failing that, image pages count, while PDF pages
		// and any lookup failure leave false.
		if(mThumbsManager.isOriginalForPositionAvailable(pageNumber, orientation)) {
			hasThumb = true;
		} else {
			try {
				PageManager.PageType pageType = getPageSourceDelegate().getPageManager().getPageTypeForPageIndex(pageNumber);
				
				switch (pageType) {
					// handled immediately
					case PageTypeImage:
						hasThumb = true;
						break;
					
					case PageTypePDF:
						break;
					}
			} catch(Exception e) {
			}
		}
		
		return hasThumb;
	}
	
	/**
	 * maxDim and currentW act as target width and height: renderPage gets them as the whole-page
	 * patch (0, 0, maxDim, currentW), and the cache is queried with the larger of the two.
	 */
	public Bitmap drawPageWithCache(int pageNumber, Bitmap bm, int maxDim, int currentW) {
		int orientation;
        try {
            orientation = Utils.Device.getOrientation(context.get());
        } catch(Exception e) {
            orientation = Surface.ROTATION_90;
        }
		
		Bitmap result = null;

		if(mThumbsManager != null) {
			// Image pages skip the cache and are rendered on every call. Only other page types are
			// read from or saved to the ThumbsManager, keyed by page and orientation.
			PageManager.PageType pageType = getPageSourceDelegate().getPageManager().getPageTypeForPageIndex(pageNumber);
			if (pageType == PageManager.PageType.PageTypeImage) {
					// handled immediately
					if(bm != null) {
						result = renderPage(pageNumber, bm, maxDim, currentW, 0, 0, maxDim, currentW);
					}
			} else {
					//controllo se ho l'immagine nella cache
					if(mThumbsManager.isOriginalForPositionAvailable(pageNumber, orientation)) {
						// one exists, return it
						result = mThumbsManager.requestOriginalForPositionSync(pageNumber, Math.max(maxDim, currentW), orientation);
					} else {
						// one doesn't exist
						if(bm != null) {
							// if a bitmap is provided
							result = renderPage(pageNumber, bm, maxDim, currentW, 0, 0, maxDim, currentW);
							// Whatever renderPage returned is saved, so the next call for the same
							// page and orientation is answered from the cache.
							mThumbsManager.saveOriginalForPositionSync(pageNumber, result, orientation);
						}
					}
			}
		} else {
			if(bm != null) {
				result = renderPage(pageNumber, bm, maxDim, currentW, 0, 0, maxDim, currentW);
			}
		}
		
		return result;
	}

	public Bitmap drawThumbWithCache(int pageNumber, Bitmap bm, int maxDim, int currentW) {
		Bitmap result = null;
		if(mThumbsManager != null) {
			// Thumbs are cached per page only, with no orientation in the key, unlike full pages.
			if(mThumbsManager.isThumbForPositionAvailable(pageNumber)) {
				// one exists, return it
				result = mThumbsManager.requestThumbForPositionSync(pageNumber, Math.max(maxDim, currentW));
			} else {
				// one doesn't exist
				if(bm != null) {
					// if a bitmap is provided
					result = renderThumb(pageNumber, bm, maxDim, currentW);
					mThumbsManager.saveThumbForPositionSync(pageNumber, result);
				}
			}
		} else {
			if(bm != null) {
				result = renderThumb(pageNumber, bm, maxDim, currentW);
			}
		}
		
		return result;
	}
	
	//implementation to be used directly without a Destination bitmap, overhead.
	public Bitmap requestThumbWithCache(int pageNumber, int maxDim, int currentW){
		
		// Allocates an ARGB_8888 target maxDim wide and currentW high. On a cache hit the cached
		// bitmap is returned instead, and this one goes unused.
		Bitmap returnValue = Bitmap.createBitmap(maxDim, currentW, Bitmap.Config.ARGB_8888);
		return drawThumbWithCache(pageNumber, returnValue, maxDim, currentW);
	}
	
	public Bitmap renderPage(int pageIndex, Bitmap bm, int maxDim, int currentW, int patchX, int patchY,
			int patchWidth, int patchHeight) {

		// Reset on each call so getFormatErrorState reflects only the latest render.
		mFormatError = false;

        // A missing PageManager yields null before the page type is read.
        if (getPageSourceDelegate().getPageManager() == null) {
            return null;
        } else {
            PageManager.PageType pageType = getPageSourceDelegate().getPageManager().getPageTypeForPageIndex(pageIndex);

            DLog.d("PageRenderer" , "Identificazione tipo pagina");

                    Bitmap finalBitmap;
                    switch (pageType) {
                        // handled immediately
                        case PageTypeImage: {
                            DLog.d("PageRenderer", "IMMAGINE");
                            finalBitmap = renderImage(pageIndex, bm, maxDim, currentW, patchX, patchY, patchWidth, patchHeight);
                            // renderImage draws into bm, and overlay then copies it onto white, so
                            // the bitmap returned is a new one rather than bm.
                            finalBitmap = overlay(finalBitmap);
                            break;
                        }

                        case PageTypePDF:
                            DLog.d("PageRenderer", "PDF");
                            PdfCore core = getPageSourceDelegate().getPageManager().getPDFCore(pageIndex);
                            if (core == null) {
                                return null;
                            } else {
                                // When the index has no PDF page number, nothing is drawn, but bm
                                // is still overlaid and returned.
                                Integer pagN = getPageSourceDelegate().getPageManager().getPdfPageNumberFromPageIndex(pageIndex);
                                if (pagN != null) {
                                    DLog.d("PageRenderer", "PDF DISEGNO");
                                    core.drawPage(pagN, bm, maxDim, currentW, patchX, patchY, patchWidth, patchHeight);
                                }
                                finalBitmap = overlay(bm);
                            }
                            break;

                        default:
                            // Any other page type produces null.
                            finalBitmap = null;
                    }
                    return finalBitmap;
        }
	}

    private Bitmap overlay(Bitmap bmp1) {
        // Copies bmp1 onto a new white bitmap of the same size and config, so transparent areas
        // come out white.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        return bmOverlay;
    }
	
	public Bitmap renderThumb(int position, Bitmap bm, float width, float height) {
		// Width and height are truncated to int and passed as a whole-page patch.
		Bitmap bitmap = renderPage(position, bm, (int)width, (int)height, 0, 0, (int)width, (int)height);

		if(bitmap != null) {
			if(bitmap == null) {
				bitmap = null;
			}
		}
		
		return bitmap;
	}

	private Bitmap renderImage(int pagenumber, Bitmap bm, int maxDim, int currentW, int patchX, int patchY,
			int patchWidth, int patchHeight) {
		try {
			String imgPath = getPageSourceDelegate().getPageManager().getImagePathForPageNumber(pagenumber);
			Bitmap bitmap;
			
			Matrix m = new Matrix();
			
			// A patch equal to (0, 0, maxDim, currentW) is the whole page; any other patch goes
			// through decodeImgPatch.
			if(patchX == 0 && patchY == 0 && patchWidth == maxDim && patchHeight == currentW) {
				// not a patch
				bitmap = Utils.Media.decodeFile(imgPath, Math.max(maxDim, currentW));
				// The width ratio is used on both axes to keep proportions. For example, a
				// 500-pixel-wide decode drawn into a 1000-pixel-wide bm is scaled by 2.
				m.setScale((float) bm.getWidth() / bitmap.getWidth(),
						(float) bm.getWidth() / bitmap.getWidth());
			} else {
				// patch
				bitmap = decodeImgPatch(imgPath, maxDim, currentW, patchX, patchY, patchWidth, patchHeight);
				// decodeImgPatch has already scaled the patch to page size, so it is drawn 1:1.
				m.setScale(1, 1);
			}

			Canvas bitmapC = new Canvas(bm);
			bitmapC.drawBitmap(bitmap, m, null);

		} catch (Exception e) {
			// Any failure, including a null decode that fails on getWidth, sets the error flag and
			// leaves bm painted white.
			mFormatError = true;
			Canvas bitmapC = new Canvas(bm);
			bitmapC.drawColor(Color.WHITE);
		}

		return bm;
	}
	
	public static Bitmap decodeImgPatch(String path, int w, int h, int x, int y, int pw, int ph) throws IOException {
		try {
			Bitmap mBitmap = null;
			// Decodes with the larger of w and h as the size hint, scales so the width becomes w,
			// and then cuts the pw by ph patch at (x, y).
			Bitmap bmp = Utils.Media.decodeFile(path, Math.max(w, h));

			if (bmp != null) {
				// Get the width and height of the bitmap
				int width = bmp.getWidth();
				int height = bmp.getHeight();

				// Calculate the scale, keys on width...
				float scale = (float) w / width;

				// Matrix for scaling
				Matrix matrix = new Matrix();
				matrix.setScale(scale, scale);
				// Scale
				mBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);

				// Create a bitmap with the patch in it, again calling
				// createBitmap with less dimension is optimal
				if (height * scale >= y + ph)
					mBitmap = Bitmap.createBitmap(mBitmap, x, y, pw, ph);
				else
					mBitmap = Bitmap.createBitmap(mBitmap, x, (int) (height * scale - ph), pw, ph);

			}
			// Null when the file could not be decoded.
			return mBitmap;

		} catch (IOException e) {
			throw e;
		}
	}
	
	public boolean getFormatErrorState() {
		return mFormatError;
	}
}
