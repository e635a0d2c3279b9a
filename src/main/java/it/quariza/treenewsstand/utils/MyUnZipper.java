package it.quariza.treenewsstand.utils;

import android.os.Handler;
import android.os.Looper;

import it.quariza.utils.DLog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Extracts zip archives in the background. Unlike UnZipper, any number of extractions may run at
 * once. Each delegate is called on the UI thread when its extraction ends, whether or not it
 * succeeded.
 */
public class MyUnZipper {

	private static final String TAG = "MyUnZipper";
	private static MyUnZipper instance;

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface MyUnZipperDelegate {
		void unZipperFinishedExtracting(String file, String destPath);
	}

	private MyUnZipper() {
	}

	public static synchronized MyUnZipper getInstance() {
		if (instance == null) {
			instance = new MyUnZipper();
		}
		return instance;
	}

	/**
	 * The stream is read in the background and closed at the end. The delegate gets a null file.
	 */
	public void extractAssetsTo(final InputStream is, final String destPath, final MyUnZipperDelegate delegate) {
		extract(null, is, destPath, delegate);
	}

	public void extractFileTo(final String zip, final String destPath, final MyUnZipperDelegate delegate) {
		extract(zip, null, destPath, delegate);
	}

	private void extract(final String zip, final InputStream stream, final String destPath,
			final MyUnZipperDelegate delegate) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				InputStream is = stream;
				try {
					if (is == null) {
						is = new FileInputStream(zip);
					}
					FileUtils.SimpleUnzipper.unzip(is, destPath);
				} catch (Exception e) {
					DLog.e(TAG, "Extraction to " + destPath + " failed: " + e);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							// already closed
						}
					}
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (delegate != null) {
							delegate.unZipperFinishedExtracting(zip, destPath);
						}
					}
				});
			}
		});
	}
}
