/*
 * Caches page images on disk as JPEG files under mainFolder/thumbs/subFolder/, one file per
 * position: thumbnails at quality 60, and originals at quality 80 with a separate file per
 * orientation. The synchronous methods do the disk work. The async ones wrap them in WriterTask or
 * DiskLoaderTask and hand the outcome, in onPostExecute, to a weakly held callback that is skipped
 * if it has been collected. Each constructor call creates its folder and replaces the static
 * instance that getInstance returns, so the manager built last is the one shared.
 */
package it.quariza;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.quariza.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * class who saves/deletes/manages thumbs of articles to save on disk
 */
public class ThumbsManager {

	/**
	 * JPEG quality passed to Bitmap.compress on a 0 to 100 scale; thumbnails are stored smaller
	 * and lossier than originals.
	 */
	private static final int JPEG_COMPRESSION_THUMB = 60;
    private static final int JPEG_COMPRESSION_ORIGINAL = 80;
	public static final String THUMB_SUBFOLDER = "thumbs";
	
    private static final String ORIGINAL_PREFIX = "original_";
	private static final String THUMB_PREFIX = "thumb_";
    
    private static final String PORTRIT_PREFIX = "port_";
    private static final String LANDSCAPE_PREFIX = "land_";
    
	private String mainFolder;
	private String subFolder;
	
	//this folder is /mainfolder/thumbs/subfolder
	private String baseFolder;
    
    /**
     * Set by every constructor call, so it refers to the most recently created manager.
     */
    private static ThumbsManager instance;
    
    /**
     * Outside debug builds this returns null when no manager has been constructed yet; in debug it
     * throws instead.
     */
    public static ThumbsManager getInstance () {
        if (Utils.App.isInDebug()) {
            if (instance == null)
                throw new RuntimeException("singleton null");
        }
        return instance;
    }	
    
    private void makeDirectories() {
    	File dirs = new File(baseFolder);
        dirs.mkdirs();
    }
    
    private boolean directoryExist() {
    	File dirs = new File(baseFolder);
    	return (dirs.exists() && dirs.isDirectory()) ? true : false;
    }
    
    public ThumbsManager(String mainFolder, String subFolder) {
    	if (mainFolder != null && subFolder != null) {
    		this.mainFolder = mainFolder;
    		this.subFolder = subFolder;
    	} else throw new RuntimeException("non posso usare il thumbmanager senza le folders");
    	// Ends with a slash so file names can be appended directly; e.g. main "m" and sub "s" give
    	// "m/thumbs/s/", and the thumbnail for position 3 becomes "m/thumbs/s/thumb_3".
    	this.baseFolder = this.mainFolder+"/" + THUMB_SUBFOLDER + "/" + this.subFolder + "/";
		makeDirectories();
    	instance = this;
    }
	
	/**
	 * A zero-length file counts as missing, so an empty file left by a failed write is replaced by
	 * the next save.
	 */
	public boolean isThumbForPositionAvailable(int position) {
		String completePath = baseFolder+THUMB_PREFIX + position;
		File f = new File(completePath);
		return (f.isFile() && f.length() > 0) ? true : false;
	}

	public boolean isOriginalForPositionAvailable(int position, int orientation) {
		// Any orientation other than ORIENTATION_LANDSCAPE, including -1 from a task built without
		// a context, maps to the portrait name, e.g. "original_port_3".
		String completePath = baseFolder+ORIGINAL_PREFIX +
                (orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_PREFIX : PORTRIT_PREFIX) + position;
		File f = new File(completePath);
		return (f.isFile() && f.length() > 0) ? true : false;
	}
	
	public void saveThumbForPositionAsync(int position, Bitmap thumb, OnThumbSaved callback) {
		WriterTask wt = new WriterTask(FileLevel.THUMB, position, thumb, callback, null, null);
		wt.execute();
	}
    
    /**
     * context is used only to read the orientation when the task is created, which chooses between
     * the landscape and portrait file.
     */
    public void saveOriginalForPositionAsync(int position, Bitmap thumb, OnOriginalSaved callback, Context context) {
        WriterTask wt = new WriterTask(FileLevel.ORIGINAL, position, thumb, null, callback, context);
        wt.execute();
    }
	
	public boolean saveThumbForPositionSync(int position, Bitmap thumb) {
		boolean success = true;
		// Empty or null bitmaps make the save return false; e.g. 100 rows of 400 bytes give 40000
		// and pass, while zero rows or zero row bytes give 0 and fail.
		if (thumb != null && thumb.getWidth() > 0 && thumb.getHeight() > 0
				&& (thumb.getHeight() * thumb.getRowBytes()) > 0) {
			// An existing non-empty file is kept and the call returns true without writing, so a
			// new bitmap for the same position is ignored until that file is deleted.
			if (!isThumbForPositionAvailable(position)) {			
				String completePath = baseFolder+THUMB_PREFIX + position; 
				// The folder is created again in case it was removed after construction.
				if (!directoryExist())
					makeDirectories();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(completePath);
					success = thumb.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_THUMB, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					// Any exception while opening, compressing or flushing reports false; the
					// stream is closed here and a file already created is left in place.
					success = false;
					if (out != null) {
						try {
							out.close();
						} catch (IOException ignored) {
						}
					}
				} 
			}
		} else {
			success = false;
		}
		return success;
	}

	//TODO refactor with generic orientation parameter
	public boolean saveOriginalForPositionSync(int position, Bitmap original, int orientation) {
		boolean success = true;
				
		if (original != null && original.getWidth() > 0 && original.getHeight() > 0
				&& (original.getHeight() * original.getRowBytes()) > 0) {
			// Same rules as the thumbnail save, but the name carries the orientation, so portrait
			// and landscape originals of one position are separate files that are checked and
			// written independently.
			if (!isOriginalForPositionAvailable(position, orientation)) {			
				String completePath = baseFolder+ORIGINAL_PREFIX + (orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_PREFIX : PORTRIT_PREFIX) + position; 
				if (!directoryExist())
					makeDirectories();
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(completePath);
					success = original.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESSION_ORIGINAL, out);
					out.flush();
					out.close();
				} catch (Exception e) {
					success = false;
					if (out != null) {
						try {
							out.close();
						} catch (IOException ignored) {
						}
					}
				} 
			}
		} else {
			success = false;
		}
		return success;
	}
	
	public void requestThumbForPositionAsync(int position, int maxDimension, OnThumbReady callback) {
		DiskLoaderTask dlt = new DiskLoaderTask(FileLevel.THUMB, callback, null, null);
		dlt.execute(position, maxDimension);
	}
	
	public void requestOriginalForPositionAsync(int position, int maxDimension, OnOriginalReady callback, Context context) {
		DiskLoaderTask dlt = new DiskLoaderTask(FileLevel.ORIGINAL, null, callback, context);
		dlt.execute(position, maxDimension);
	}	
	
	/**
	 * Checks only that the file exists, not its size; a missing file or an IOException from
	 * Utils.Media.decodeFile returns null, and maxDimension is passed on to that call unchanged.
	 */
	public Bitmap requestThumbForPositionSync(int position, int maxDimension) {
		String completePath = baseFolder+THUMB_PREFIX + position;
		Bitmap thumb = null;
		File fileThumb = new File(completePath);
		if (fileThumb.exists()) {
			try {
				thumb = Utils.Media.decodeFile(completePath, maxDimension);
			} catch (IOException e) {
			}
		}		
		return thumb;
	}
    
    public Bitmap requestOriginalForPositionSync(int position, int maxDimension, int orientation) {
        String completePath = baseFolder+ORIGINAL_PREFIX+ (orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_PREFIX : PORTRIT_PREFIX) + position;
        Bitmap thumb = null;
        File fileThumb = new File(completePath);
        if (fileThumb.exists()) {
            try {
                thumb = Utils.Media.decodeFile(completePath, maxDimension);
            } catch (IOException e) {
            }
        }		
        return thumb;
    }	
	
	//this must be synchronized, because of eventuals concurrency.
	//if it fails, nothing to care about, again; we can deal with it.
	public synchronized boolean deleteThumbForPosition(int position) {
		// Reports true when no file exists, so false only means a delete that failed.
		String completePath = baseFolder+THUMB_PREFIX + position;
		boolean result = true;
		File fileThumb = new File(completePath);
		if (fileThumb.exists()) {
			result = fileThumb.delete();
		}
		return result;
	}

	/**
	 * delete the original files (plain, landscape and portrait) from disk
	 * @param position 
	 * @return the result of the last deletion attempted, false if no file existed
	 */
	public synchronized boolean deleteOriginalForPosition(int position) {
		//todo refactor this
		String completePath = baseFolder+ORIGINAL_PREFIX + position;
		// Starts false, so unlike deleteThumbForPosition, having nothing to delete reports false;
		// each of the three names is tried in turn and later results overwrite earlier ones.
		boolean result = false;
		File fileThumb = new File(completePath);
		if (fileThumb.exists()) {
			result = fileThumb.delete();
		}
		
		completePath = baseFolder+ORIGINAL_PREFIX + LANDSCAPE_PREFIX + position;
		fileThumb = new File(completePath);
		if (fileThumb.exists()) {
			result = fileThumb.delete();
		}
		
		completePath = baseFolder+ORIGINAL_PREFIX + PORTRIT_PREFIX + position;
		fileThumb = new File(completePath);
		if (fileThumb.exists()) {
			result = fileThumb.delete();
		}
		return result;
	}

	/**
	 * Non-static inner task, so it calls this manager's sync save methods in the background;
	 * orientation is read on the calling thread at construction and stays -1 without a context.
	 */
	class WriterTask extends AsyncTask<Void, Void, Boolean> {
		int position;
		Bitmap bmp;
		FileLevel level;
		WeakReference<OnThumbSaved> thumbCallbackWeak;
		WeakReference<OnOriginalSaved> originalCallbackWeak;
        int orientation = -1;

		public WriterTask(FileLevel fileLevel,int position, Bitmap bmp,
				OnThumbSaved thumbCallback, OnOriginalSaved originalCallback, Context context) {
            if (context != null)
                orientation = Utils.Device.getOrientation(context);
			this.position = position;
			this.bmp = bmp;
			this.level = fileLevel;
			// Only the callback that matches the level is kept, and only weakly, so a pending
			// write does not keep its listener alive.
			if (level == FileLevel.THUMB && thumbCallback != null)
				thumbCallbackWeak = new WeakReference<ThumbsManager.OnThumbSaved>(thumbCallback);			
			if (level == FileLevel.ORIGINAL && originalCallback != null)
				originalCallbackWeak = new WeakReference<ThumbsManager.OnOriginalSaved>(originalCallback);			
			
		}
		
		/**
		 * Runs off the main thread; the boolean reaches the callback through onPostExecute on the
		 * main thread.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (level == FileLevel.THUMB)
				result = saveThumbForPositionSync(position, bmp);
			else if (level == FileLevel.ORIGINAL)
				result = saveOriginalForPositionSync(position, bmp, orientation);
			return result;
		}		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (level == FileLevel.THUMB && thumbCallbackWeak != null) {
				OnThumbSaved mCallback = thumbCallbackWeak.get();
				if (mCallback != null)
					mCallback.onThumbSaved(result);
			}
			else if (level == FileLevel.ORIGINAL && originalCallbackWeak != null) {
				OnOriginalSaved mCallback = originalCallbackWeak.get();
				if (mCallback != null)
					mCallback.onOriginalSaved(result);
			}
		}
		
	}
	
	/**
	 * Loads a bitmap in the background; execute must pass position and then maxDimension, in that
	 * order, as the two Integer params.
	 */
	class DiskLoaderTask extends AsyncTask<Integer, Void, Bitmap> {
		WeakReference<OnThumbReady> thumbCallbackWeak;
		WeakReference<OnOriginalReady> originalCallbackWeak;
		FileLevel level;
        int orientation = -1;
		
		public DiskLoaderTask(FileLevel fileLevel, OnThumbReady thumbCallbackWeak2,
				OnOriginalReady originalCallbackWeak2, Context context) {
            if (context != null)
                orientation = Utils.Device.getOrientation(context);
			this.level = fileLevel;
			if (level == FileLevel.THUMB && thumbCallbackWeak2 != null)
				this.thumbCallbackWeak = new WeakReference<OnThumbReady>(thumbCallbackWeak2);			
			if (level == FileLevel.ORIGINAL && originalCallbackWeak2 != null)
				this.originalCallbackWeak = new WeakReference<ThumbsManager.OnOriginalReady>(originalCallbackWeak2);						
		}
		 @Override
		 protected Bitmap doInBackground(Integer...params) {
	         int position = params[0];
	         int maxDimension = params[1];
	         
	         if (level == FileLevel.THUMB) {
	        	 return requestThumbForPositionSync(position, maxDimension);
	         }
	         else if (level == FileLevel.ORIGINAL) {
	        	 return requestOriginalForPositionSync(position, maxDimension, orientation);
			 }
	         return null;
	     }
		 @Override
		 protected void onPostExecute(Bitmap result) {
			 super.onPostExecute(result);
			// A null bitmap is still delivered when the file was missing or could not be decoded,
			// so callbacks must handle null.
			if (level == FileLevel.THUMB && thumbCallbackWeak != null) {
				OnThumbReady mCallback = thumbCallbackWeak.get();
				if (mCallback != null)
					mCallback.onThumbReady(result);
			}
			else if (level == FileLevel.ORIGINAL && originalCallbackWeak != null) {
				OnOriginalReady mCallback = originalCallbackWeak.get();
				if (mCallback != null)
					mCallback.onOriginalReady(result);
			}
		 }
	} 
	
	public static interface OnThumbSaved {
		public void onThumbSaved(boolean success);
	}
	
	public static interface OnThumbReady {
		public void onThumbReady(Bitmap result);
	}
	
	public static interface OnOriginalSaved {
		public void onOriginalSaved(boolean success);
	}
	
	public static interface OnOriginalReady {
		public void onOriginalReady(Bitmap result);
	}
	
	/**
	 * Chooses which file family, thumbnail or original, a task reads or writes.
	 */
	private static enum FileLevel {
		THUMB, ORIGINAL
	};
}
