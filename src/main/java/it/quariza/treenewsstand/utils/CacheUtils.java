package it.quariza.treenewsstand.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.integralblue.httpresponsecache.HttpResponseCache;

import it.quariza.utils.DLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Utilities around Http caching. 
 * This is difficult, pretty intricate in Android.
 *
 */
public class CacheUtils {

	/**
	 * This is an exact-case lookup in the cached header map, so a header stored as "Etag" is not
	 * found.
	 */
	private static final String ETAG_KEY = "ETag";

	/**
	 * Matches what getContentLength() returns when the length is unknown. Delegates receive this
	 * as bytesTotal.
	 */
	public static final int UNKNOWN_SIZE = -1;

	public static final int PROGRESS_BLOCK_SIZE = 4000;

	/**
	 * Get a stream factory that uses the Http cache.
	 */
	public static StreamFactory getCachingStreamFactory() {
		return CachingStreamFactory.SHARED_INSTANCE;
	}

	/**
	 * Get a standard stream factory.
	 */
	public static StreamFactory getStreamFactory() {
		return BaseStreamFactory.SHARED_INSTANCE;
	}

	/**
	 * Goes to the network first and uses the installed cache only if that fails. The plain String
	 * form reads only from the cache.
	 */
	public static StreamFactory getFailOverStreamFactory() {
		return FailOverStreamFactory.SHARED_INSTANCE;
	}

	/**
	 * Intialize Http Cache.
	 * TODO: Url-specific Cache timeouts? "Expires" should already be supported...
	 * @throws IOException
	 */
	public static void cacheOn(String cachePath, String cacheName, long cacheSize) throws IOException {
		// The cache lives at cachePath/cacheName. This must run before the caching and fail-over
		// factories are used, because they call getInstalled() without checking for null.
		File httpCacheFile = new File(cachePath, cacheName);
		HttpResponseCache.install(httpCacheFile, cacheSize);
		
	}

	/**
	 * Flush and close the HttpResponseCache.
	 * @throws IOException
	 */
	public static void cacheFlushClose() throws IOException {
		// Flush and close each have their own try, so a failed flush still lets the cache close.
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		//TODO exceptions? Interrupted ones?
		try {
			cache.flush();
		} catch (Exception e) {
			DLog.d(CacheUtils.class.getName(),"Couldn't flush Cache");
			e.printStackTrace();
		}
		try {
			cache.close();
		} catch (Exception e) {
			DLog.d(CacheUtils.class.getName(),"Couldn't close Cache");
			e.printStackTrace();
		}
	}

	/**
	 * Apply default headers for Compression.
	 */
	public static void applyDefaultRequestHeaders(HttpURLConnection conn) {
		// Because Accept-Encoding is set explicitly, HttpURLConnection does not decompress the
		// body itself. Readers must decode by Content-Encoding.
		conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
	}

	/**
	 * Get an InputStream that also uses HttpUrlCache.
	 *
	 * Returns a Reply to differentiate between various situations.
	 *
	 * @throws Exception
	 */
	public static Reply getReply(Context context, String urlPath) throws Exception {
		// Reply types: ONLINE when no cache is installed or the response isn't 304. OFFLINE gives
		// the cached body when there's no network. NONE has a null stream when offline with
		// nothing cached. CACHED is used on a 304.
		Reply reply;
		HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();

		//Apply Default GZIP Headers
		applyDefaultRequestHeaders(conn);
		//Set Cache On
		conn.setUseCaches(true);

		//Check Cache!
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache == null) {
			Log.d("CacheUtils","Cache not initalized yet!");
			reply = new Reply(Reply.Type.ONLINE, conn.getInputStream());
		} else {
			URI uri = conn.getURL().toURI();
			// The lookup must happen before connect(), because If-None-Match can't be added once
			// the connection is made.
			CacheResponse cachedResponse = cache.get(uri, conn.getRequestMethod(), conn.getRequestProperties());
			//If cached, then check if ETag is set and add as If-None-Match
			if (cachedResponse != null) {
				Map<String, List<String>> headers = cachedResponse.getHeaders();
				if (headers.containsKey(ETAG_KEY)) {
					// Only the first ETag value is sent.
					String ETag = headers.get(ETAG_KEY).get(0);
					conn.addRequestProperty("If-None-Match",ETag);
				}
			}

			// The cache lookup runs before this check, so an offline call can serve the cached
			// body without touching the network.
			if (!NetworkUtils.isConnected(context)) {
				//If we have an offline Cache, we use it
				if (cachedResponse != null) {
					reply = new Reply(Reply.Type.OFFLINE, cachedResponse.getBody());
				} else {
					//We can't deliver anything then
					reply = new Reply(Reply.Type.NONE, null);
				}
			} else {
				conn.connect();
				//If cache was found since ETag matches ...
				//TODO: What about also specifying Vary tag matches?... some use that too...
				if (conn.getResponseCode() == 304) {
					//cachedResponse should be not null...
					reply = new Reply(Reply.Type.CACHED, cachedResponse.getBody());
				} else {
					// For any status other than 304 the fresh body replaces the cached one, so the
					// cached stream is closed.
					if (cachedResponse != null) {
						//Close dead Cache Stream.
						cachedResponse.getBody().close();
					}
					reply = new Reply(Reply.Type.ONLINE, conn.getInputStream());
				}
			}
		}
		return reply;
	}


	/**
	 * bytesRead is cumulative. bytesTotal may be UNKNOWN_SIZE.
	 */
	public interface ProgressMonitorDelegate {
		public void didProgress(int bytesRead, int bytesTotal);
	}

	public interface SizedProgressMonitorDelegate extends ProgressMonitorDelegate {
		public int getTotalSize();
	}

	/**
	 * Pairs a fixed total with a delegate that only reports progress. Calls are forwarded
	 * unchanged.
	 */
	protected static class WrappingSizedProgressMonitorDelegate implements SizedProgressMonitorDelegate{

		private int totalSize = UNKNOWN_SIZE;
		private ProgressMonitorDelegate delegate;

		public WrappingSizedProgressMonitorDelegate(int totalSize, ProgressMonitorDelegate delegate) {
			super();
			this.totalSize = totalSize;
			this.delegate = delegate;
		}

		@Override
		public void didProgress(int bytesRead, int bytesTotal) {
			this.delegate.didProgress(bytesRead, bytesTotal);
		}

		@Override
		public int getTotalSize() {
			return totalSize;
		}
	}

	/**
	 * ProgressMonitoringInputStream to wrap an InputStream to provide it with a
	 * callback to count how many bytes are read and in case the InputStream allows it,
	 * also the total amount of bytes.
	 *
	 */
	public static class ProgressMonitoringInputStream extends FilterInputStream {

		/**
		 * Cumulative count of bytes delivered to the reader. Example: reads of 4000, 4000 and 1200
		 * bytes report 4000, 8000 and 9200.
		 */
		private int bytesRead = 0;
		private SizedProgressMonitorDelegate delegate;

		public ProgressMonitoringInputStream(InputStream in, SizedProgressMonitorDelegate delegate) {
			super(in);
			this.delegate = delegate;
		}

		/**
		 * Progress is reported on every read, whatever available() returns. Failures of
		 * available() are ignored.
		 */
		public void updateProgress(int bytesRead) {
			this.bytesRead+=bytesRead;
			int available = 0;
			try {
				available = this.available();
			} catch (Exception e) {
			}
			if (available == 0) {
				delegate.didProgress(this.bytesRead, delegate.getTotalSize());
			} else {
				delegate.didProgress(this.bytesRead, delegate.getTotalSize());
			}
		}

		@Override
		public int read() throws IOException {
			int b;
			b = super.read();
			// End of stream (-1) adds 0 bytes but still triggers a report.
			updateProgress(b >= 0 ? 1 : 0);
			return b;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			int nb = super.read(buffer, byteOffset, byteCount);
			updateProgress(nb >= 0 ? nb : 0);
			return nb;
		}

		@Override
		public long skip(long byteCount) throws IOException {
			// Skipped bytes are not added to the progress count.
			return super.skip(byteCount);
		}

	}

	/**
	 * A Stream Factory that does not use the Caching decorators but provides a
	 * point of simplified access.
	 *
	 */
	private enum BaseStreamFactory implements StreamFactory {
		SHARED_INSTANCE;

		/**
		 * Wraps the stream in a decoder matching the content encoding.
		 * Also used from FailOverStreamFactory.
		 * @throws Exception
		 */
		public InputStream createDecodingInputStream(String encoding, InputStream is) throws Exception {
			InputStream is1;
			// "gzip" uses GZIPInputStream, which reads the gzip header in its constructor.
			// "deflate" uses a nowrap Inflater, i.e. raw deflate without a zlib header. A null or
			// other encoding gets buffering only.
			if (encoding!=null && encoding.equalsIgnoreCase("gzip")) {
				is1 = new GZIPInputStream(is);
			} else if (encoding!=null && encoding.equalsIgnoreCase("deflate")) {
				is1 = new InflaterInputStream(is, new Inflater(true));
			} else {
				//Add buffering, because most other approaches use Buffering when using BufferedReader later
				is1 = new BufferedInputStream(is);
			}
			return is1;
		}

		@Override
		public InputStream createStream(URI uri) throws Exception {
			return this.createStream(uri.toString());
		}

		@Override
		public InputStream createStream(String urlPath) throws Exception {
			HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
			applyDefaultRequestHeaders(conn);
			conn.connect();
			int responseCode = conn.getResponseCode();
			String contentEncoding = conn.getContentEncoding();
			return createDecodingInputStream(contentEncoding, conn.getInputStream());
		}

		@Override
		public InputStream createStream(URI uri, ProgressMonitorDelegate progressDelegate) throws Exception {
			return this.createStream(uri.toString(), progressDelegate);
		}

		@Override
		public InputStream createStream(String urlPath, ProgressMonitorDelegate progressDelegate) throws Exception {
			HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
			applyDefaultRequestHeaders(conn);
			conn.connect();
			// This is the length of the encoded body, while progress counts decoded bytes. With
			// gzip or deflate, bytesRead can therefore exceed this total.
			int elementCount = conn.getContentLength();
			int responseStatus = conn.getResponseCode();
			String encoding = conn.getContentEncoding();

			InputStream is = createDecodingInputStream(encoding, conn.getInputStream());
			// Any negative length is normalised to UNKNOWN_SIZE.
			if (elementCount < 0) {
				elementCount = UNKNOWN_SIZE;
			}
			SizedProgressMonitorDelegate spmd = new WrappingSizedProgressMonitorDelegate(elementCount, progressDelegate);
			return new ProgressMonitoringInputStream(is, spmd);
		}


	}

	/**
	 * A Stream Factory that uses the Caching on Decorators.
	 *
	 */
	private enum CachingStreamFactory implements StreamFactory {
		/**
		 * The String form returns the body without decoding, either the cached body or the live
		 * one. It needs an installed cache.
		 */
		SHARED_INSTANCE;

		public InputStream createDecodingInputStream(String encoding, InputStream is) throws Exception {
			InputStream is1;
			if (encoding!=null && encoding.equalsIgnoreCase("gzip")) {
				is1 = new GZIPInputStream(is);
			} else if (encoding!=null && encoding.equalsIgnoreCase("deflate")) {
				is1 = new InflaterInputStream(is, new Inflater(true));
			} else {
				//Add buffering, because most other approaches use Buffering when using BufferedReader later
				is1 = new BufferedInputStream(is);
			}
			return is1;
		}

		@Override
		public InputStream createStream(URI uri) throws Exception {
			return this.createStream(uri.toString());
		}

		@Override
		public InputStream createStream(String urlPath) throws Exception {
			HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();

			//Apply Default GZIP Headers
			applyDefaultRequestHeaders(conn);
			//Set Cache On
			conn.setUseCaches(true);

			//Check Cache!
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			URI uri = conn.getURL().toURI();
			// The lookup is done before connect() so the ETag can still be added as a request
			// header.
			CacheResponse cachedResponse = cache.get(uri, conn.getRequestMethod(), conn.getRequestProperties());
			//If cached, then check if ETag is set and add as If-None-Match
			if (cachedResponse != null) {
				Map<String, List<String>> headers = cachedResponse.getHeaders();
				if (headers.containsKey(ETAG_KEY)) {
					String ETag = headers.get(ETAG_KEY).get(0);
					conn.addRequestProperty("If-None-Match",ETag);
				}
			}

			conn.connect();
			//If cache was found since ETag matches ...
			//TODO: What about also specifying Vary tag matches?... some use that too...
			if (conn.getResponseCode() == 304) {
				//cachedResponse should be not null...
				return cachedResponse.getBody();
			} else {
				if (cachedResponse != null) {
					//Close dead Cache Stream.
					cachedResponse.getBody().close();
				}
				return conn.getInputStream();
			}
		}

		@Override
		public InputStream createStream(URI uri, ProgressMonitorDelegate progressDelegate) throws Exception {
			return this.createStream(uri.toString(), progressDelegate);
		}

		@Override
		public InputStream createStream(String urlPath, ProgressMonitorDelegate progressDelegate) throws Exception {
			HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
			applyDefaultRequestHeaders(conn);
			conn.connect();
			int elementCount = conn.getContentLength();
			int status = conn.getResponseCode();
			String encoding = conn.getContentEncoding();
			InputStream is = createDecodingInputStream(encoding, conn.getInputStream());
			if (elementCount < 0) {
				elementCount = UNKNOWN_SIZE;
			}
			SizedProgressMonitorDelegate spmd = new WrappingSizedProgressMonitorDelegate(elementCount, progressDelegate);
			return new ProgressMonitoringInputStream(is, spmd);
		}

	}

	/**
	 * A FutureTask that also receives progress. Subclasses decide where didProgress goes.
	 */
	public static abstract class FutureProgressTask<T> extends FutureTask<T> implements ProgressMonitorDelegate {
		public FutureProgressTask(Callable<T> callable) {
			super(callable);
		}
	}

	/**
	 * Loader that runs itself as a FutureProgressTask and reports progress on the UI thread.
	 */
	public static abstract class ProgressTaskLoader<T> extends AsyncTaskLoader<T> implements Callable<T>, ProgressMonitorDelegate {
		/**
		 * The task is built lazily once and then reused. loadInBackground runs it on the loader's
		 * thread and reads its result.
		 */
		private FutureProgressTask<T> task;
		private Activity activity;

		public ProgressTaskLoader(Activity activity) {
			super(activity);
			this.activity=activity;
		}

		public FutureProgressTask<T> getTask() {
			//Lazy load
			if (this.task == null) {
				final ProgressTaskLoader<T> l = this;
				this.task = new FutureProgressTask<T>(this) {
					@Override
					public void didProgress(final int bytesRead, final int bytesTotal) {
						//MUST run on UI Thread!
						l.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								l.didProgress(bytesRead, bytesTotal);
							}
						});
					}
				};
			}
			return this.task;
		}

		@Override
		protected void onStopLoading() {
			try {
				// cancel(true) interrupts the thread running call(), and cancelLoad() then stops
				// the loader's own load. Exceptions are swallowed so stopping never throws.
				if (this.task != null && !task.isCancelled()) {
					//TODO: create interface with canceled...
					//TODO: Check the logic of background tasks and where the canceled is for before and after stuff
					task.cancel(true);
				}
				this.cancelLoad();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onReset() {
			super.onReset();
			// A reset also cancels any running task.
			this.onStopLoading();
		}

		@Override
		public void onCanceled(T data) {
			super.onCanceled(data);
		}

		@Override
		public T loadInBackground() {
			try {
				// run() executes call() on this thread, so get() returns at once. A finished task
				// won't run again, so later loads return the first result. A failing call() gives
				// null.
				this.getTask().run();
				return this.getTask().get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (CancellationException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onStartLoading() {
			// Once the task is done, starting no longer forces a load.
			if (this.task != null && this.task.isCancelled()) {
				this.task = null;
			}
			if (!this.getTask().isDone()) {
				super.onStartLoading();
				forceLoad();
			}
		}

		/**
		 * Must be implemented for the actual call itself.
		 */
		@Override
		public abstract T call();

		@Override
		public abstract void didProgress(int bytesRead, int bytesTotal);
	}




	/**
	 * In every factory, the URI forms delegate to the String forms.
	 */
	public static interface StreamFactory {
		public InputStream createStream(URI uri) throws Exception;
		public InputStream createStream(String urlPath) throws Exception;
		public InputStream createStream(URI uri, ProgressMonitorDelegate progressDelegate) throws Exception;
		public InputStream createStream(String urlPath, ProgressMonitorDelegate progressDelegate) throws Exception;
	}

	/**
	 * createStream(String) never goes to the network. It throws FileNotFoundException when there
	 * is no cache entry.
	 */
	private enum FailOverStreamFactory implements StreamFactory {
		SHARED_INSTANCE;

		@Override
		public InputStream createStream(URI uri) throws Exception {
			return this.createStream(uri.toString());
		}

		@Override
		public InputStream createStream(String urlPath) throws Exception {
			HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			URI uri=null;
			uri = conn.getURL().toURI();
			CacheResponse cachedResponse = cache.get(uri, conn.getRequestMethod(), conn.getRequestProperties());
			if (cachedResponse == null) {
				throw new FileNotFoundException(String.format("No Cache Failover for: %s", urlPath));
			}
			return cachedResponse.getBody();
		}

		@Override
		public InputStream createStream(URI uri, ProgressMonitorDelegate progressDelegate) throws Exception {
			return this.createStream(uri.toString(), progressDelegate);
		}

		@Override
		public InputStream createStream(String urlPath, ProgressMonitorDelegate progressDelegate) throws Exception {
			// No length is read on either path, so the total is always UNKNOWN_SIZE.
			int elementCount = UNKNOWN_SIZE;
			String encoding;
			InputStream is;
			try {
				HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
				applyDefaultRequestHeaders(conn);
				is = conn.getInputStream();
				conn.connect();
				encoding = conn.getContentEncoding();
			} catch (Exception e) {
				//Connection failed: fall back to the cache
				HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
				// Any failure while connecting or opening the stream, including an HTTP error
				// thrown as IOException, switches to the cache.
				URI uri=null;
				uri = conn.getURL().toURI();
				//Set headers for gzip and fetch...
				applyDefaultRequestHeaders(conn);
				// The default headers are applied before the lookup so the request properties
				// match those of the cached request.
				HttpResponseCache cache = HttpResponseCache.getInstalled();
				CacheResponse cachedResponse = cache.get(uri, conn.getRequestMethod(), conn.getRequestProperties());
				if (cachedResponse == null) {
					throw new FileNotFoundException(String.format("No Cache Failover for: %s", urlPath));
				}
				is = cachedResponse.getBody();
				//Must be retrieved from the headers, too
				Map<String, List<String>> headers = cachedResponse.getHeaders();
				// With no live response, the encoding comes from the cached headers.
				List<String> list = headers.get("Content-Encoding");
				encoding = (list != null && !list.isEmpty()) ? list.get(0) : null;
			}
			//Decorate the stream with the proper Decorator to decode and indicate progress.
			InputStream decodedIS = BaseStreamFactory.SHARED_INSTANCE.createDecodingInputStream(encoding, is);
			if (elementCount < 0) {
				elementCount = UNKNOWN_SIZE;
			}
			SizedProgressMonitorDelegate spmd = new WrappingSizedProgressMonitorDelegate(elementCount, progressDelegate);
			return new ProgressMonitoringInputStream(decodedIS, spmd);
		}

		/**
		 * only-if-cached forces the cache. The total is always unknown and the body is not
		 * decoded.
		 */
		public InputStream createStream_deprecated(String urlPath, ProgressMonitorDelegate progressDelegate) throws Exception {
			HttpURLConnection conn = (HttpURLConnection)new URL(urlPath).openConnection();
			// Force use of the cache
			conn.addRequestProperty("Cache-Control", "only-if-cached");

			HttpResponseCache cache = HttpResponseCache.getInstalled();
			URI uri=null;
			uri = conn.getURL().toURI();
			CacheResponse cachedResponse = cache.get(uri, conn.getRequestMethod(), conn.getRequestProperties());
			if (cachedResponse == null) {
				throw new FileNotFoundException(String.format("No Cache Failover for: %s", urlPath));
			}
			int elementCount = UNKNOWN_SIZE;
			if (elementCount < 0) {
				elementCount = UNKNOWN_SIZE;
			}
			SizedProgressMonitorDelegate spmd = new WrappingSizedProgressMonitorDelegate(elementCount, progressDelegate);
			return new ProgressMonitoringInputStream(cachedResponse.getBody(), spmd);

		}


	}

}
