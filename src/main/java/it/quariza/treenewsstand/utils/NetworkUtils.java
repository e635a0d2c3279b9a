package it.quariza.treenewsstand.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import it.quariza.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

public class NetworkUtils {

	private static final String TAG = "NetworkUtils";
	private static final int BUFFER_SIZE = 1024 * 4;

	private NetworkUtils() {
	}

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Opens the URL and returns the body. A failed connection or an HTTP error status gives an
	 * empty stream, never null.
	 */
	public static InputStream getInputStreamOrEmpty(Context context, String urlPath) {
		try {
			URLConnection connection = new URL(urlPath).openConnection();
			if (connection instanceof HttpURLConnection) {
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					DLog.e(TAG, "HTTP " + status + " for " + urlPath);
					((HttpURLConnection) connection).disconnect();
					return emptyStream();
				}
			}
			return connection.getInputStream();
		} catch (Exception e) {
			DLog.e(TAG, "Cannot open " + urlPath + ": " + e);
			return emptyStream();
		}
	}

	private static InputStream emptyStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	/**
	 * Copies until the end of the input. Neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Writes every byte read from the source to a second stream too. Closing it closes the source
	 * only.
	 */
	public static class TeeInputStream extends InputStream {
		private final InputStream source;
		private final OutputStream copy;

		public TeeInputStream(InputStream source, OutputStream copy) {
			this.source = source;
			this.copy = copy;
		}

		@Override
		public int read() throws IOException {
			int b = source.read();
			if (b != -1) {
				copy.write(b);
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = source.read(b, off, len);
			if (n > 0) {
				copy.write(b, off, n);
			}
			return n;
		}

		@Override
		public int available() throws IOException {
			return source.available();
		}

		@Override
		public void close() throws IOException {
			source.close();
		}
	}

	/**
	 * Implemented by whoever owns a network monitor that others may observe.
	 */
	public interface NetworkMonitoringObservable {
		NetworkStatusObservable getNetworkMonitorObservable();
	}

	public abstract static class NetworkStatusObservable extends Observable {
		public abstract boolean isConnected();
	}

	/**
	 * Listens for connectivity changes between startMonitoring and stopMonitoring, and notifies
	 * its observers on the UI thread each time the connected state changes.
	 */
	public static class NetworkMonitor extends NetworkStatusObservable {
		private final Context context;
		private final Handler mainHandler = new Handler(Looper.getMainLooper());
		private Boolean lastConnected;
		private BroadcastReceiver receiver;

		public NetworkMonitor(Context context) {
			this.context = context.getApplicationContext();
		}

		@Override
		public boolean isConnected() {
			return NetworkUtils.isConnected(context);
		}

		public void startMonitoring(Context ctx) {
			if (receiver != null) {
				return;
			}
			lastConnected = isConnected();
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							boolean connected = isConnected();
							if (lastConnected == null || lastConnected != connected) {
								lastConnected = connected;
								setChanged();
								notifyObservers(connected);
							}
						}
					});
				}
			};
			ctx.getApplicationContext().registerReceiver(receiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}

		public void stopMonitoring(Context ctx) {
			if (receiver == null) {
				return;
			}
			try {
				ctx.getApplicationContext().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				DLog.e(TAG, "receiver was not registered");
			}
			receiver = null;
		}
	}
}
