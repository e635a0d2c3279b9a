/*
 * Turns video source URLs into decoded URLs through a web service and caches each result in a
 * private SharedPreferences file, keyed by object id. getDecodedUrl runs as an AsyncTask. It calls
 * preAction on the UI thread, then checks the cache in the background and goes to the network
 * through cacheValue and decodeVideoUrl only on a miss, then passes the result to triggerAction.
 * Only sources containing one of the permitted substrings go to the service; any other source
 * comes back unchanged. A single static instance holds the Context weakly, and getInstance
 * rebuilds the instance when that reference is missing or cleared.
 */
package it.quariza.objects.videoembedded;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class VideoUrlCache {
	/**
	 * Default passed to getString, so an equals match means nothing is cached for the key. A
	 * stored value that is literally this text would also count as a miss.
	 */
	private static final String none_value = "NONE";
	private static final String pref_file_name = "VIDEO_URL_CACHE";
	private static final String prefix_key = "video_";
	
	private static VideoUrlCache instance = null;
	private static WeakReference<Context> context;
	
	private List<String> permitted_value;
	
	
	public static interface Delegate {
		void preAction();
		void triggerAction(final String url);
	}
	
	/**
	 * Plain substring test over the whole URL, so a host name anywhere in src matches. A null src
	 * throws NullPointerException from contains.
	 */
	private boolean isCacheable(final String src) {
		for(final String permitted : this.permitted_value) {
			if(src.contains(permitted)) return true;
		}
		return false;
	}
	
	/**
	 * Deletes every cached entry in the preferences file; commit writes synchronously before
	 * returning.
	 */
	public void clear() {
		final SharedPreferences prefs = context.get().getSharedPreferences(VideoUrlCache.pref_file_name,Context.MODE_PRIVATE);
		prefs.edit().clear().commit();
	}
	
	public static VideoUrlCache getInstance(Context c) {
		if(instance == null) {
			instance = new VideoUrlCache(c);
		} else {
			if(context == null) {
				instance = new VideoUrlCache(c);
			}
			try {
				if(context.get() == null) {
					instance = new VideoUrlCache(c);
				}
			}
			catch(Exception e) {
				instance = new VideoUrlCache(c);
			}
		}
		return instance;
	}
	
	private VideoUrlCache(Context c) {
		context = new WeakReference<Context>(c);
		this.permitted_value = new ArrayList<String>();
		this.permitted_value.add("youtube");
		this.permitted_value.add("youtu.be");
		this.permitted_value.add("vimeo.com");
	}
	
	public void getDecodedUrlFullScreen(final String id_obj,final String src,final Delegate delegate) {
		if(!isCacheable(src)) {
			delegate.triggerAction(src);	
		} else {
			final String baseUrl = Parameters.getPXBWSURL(VideoUrlCache.context.get()) + "/api/video/decodeurl?url=%s&redirect=1";
			final String completeUrl = String.format(baseUrl,src);
			delegate.triggerAction(completeUrl);
		}
	}
	
	
	public AsyncTask<?,?,?> getDecodedUrl(final String id_obj,final String src,final Delegate delegate) {
		final AsyncTask<Void,Void,String> at = new AsyncTask<Void,Void,String>() {
			@Override
			protected void onPreExecute() {
				delegate.preAction();
			}
			@Override
		    protected String doInBackground(Void... params) {
				String decoded_url = null;
				// Runs on the worker thread because a cache miss leads to a blocking network call.
				if(!VideoUrlCache.this.isCacheable(src)) {
					decoded_url = src;
				} else {
					final SharedPreferences prefs = context.get().getSharedPreferences(VideoUrlCache.pref_file_name,Context.MODE_PRIVATE);
					// The key is built from id_obj, not src, so a different src for an id already
					// cached still returns the stored URL until clear is called.
					decoded_url = prefs.getString(VideoUrlCache.prefix_key + id_obj,VideoUrlCache.none_value);
					if(decoded_url.equals(VideoUrlCache.none_value)) {
						decoded_url = cacheValue(id_obj,src);
					}
				}
				return decoded_url;
			}
			@Override
			protected void onPostExecute(String url) {
				// A cancelled task never calls triggerAction, so a caller that cancels gets no
				// callback.
				if(!isCancelled()) {
					delegate.triggerAction(url);
				}
			}
		};
		// execute returns this same task, which lets the caller keep it and cancel it.
		return at.execute();
	}
	
	/**
	 * On any decoding failure this returns src unchanged and writes nothing, so the next request
	 * for the id tries the service again.
	 */
	private String cacheValue(final String id_obj,final String src) {
		final SharedPreferences prefs = context.get().getSharedPreferences(VideoUrlCache.pref_file_name,Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		String url_decoded = null;
		try {
			url_decoded = decodeVideoUrl(VideoUrlCache.context.get(),src);
			editor.putString(VideoUrlCache.prefix_key + id_obj,url_decoded);
			editor.commit();
		} catch (Exception e) {
			url_decoded = src;
		}
		return url_decoded;	
	}
	
	/**
	 * Makes a synchronous HTTP request and must not run on the main thread. Every failure,
	 * including a non-200 status, reaches the caller as IllegalArgumentException.
	 */
	public String decodeVideoUrl(Context ctx,final String src) {
		final ObjectMapper mapper = new ObjectMapper();
		// Fields in the response JSON that DecoderVideoResponse does not declare are ignored
		// instead of failing the parse.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		final String baseUrl = Parameters.getPXBWSURL(ctx) + "/api/video/decodeurl?url=%s";
		final String completeUrl = String.format(baseUrl,src);
		try {
			final HttpGet request = new HttpGet(completeUrl);
			final HttpResponse response = WebServicesImpl.getHttpClient().execute(request);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				final StringBuilder builder = new StringBuilder();
				final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = bufferedReader.readLine();
				while(line != null) {
					builder.append(line);
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
				final DecoderVideoResponse receivedResponse = mapper.readValue(builder.toString(), DecoderVideoResponse.class);
				return receivedResponse.getData();
				
			} else {
				// Aborting the request releases the connection when the body is never read.
				request.abort();
				throw new IllegalArgumentException("Errore risposta ws");
			}	
		} catch (Exception e) {
			throw new IllegalArgumentException("Errore risposta ws");
		}
	}

}
