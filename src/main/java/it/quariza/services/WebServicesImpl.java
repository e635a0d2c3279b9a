/*
 * Talks to the app's web service, plus one public URL shortener, to fetch issue lists, messages,
 * images, keys and issue packages, and to register installs and notification tokens. The blocking
 * calls share one lazily built AndroidHttpClient and report failure as null, false or an
 * exception. The issue-list, message and image calls run AsyncTasks that hold a wake lock from
 * onPreExecute until onPostExecute and report through the callback interfaces declared at the end.
 * Token and key calls go through a shared Volley queue. The package download streams a file while
 * reporting progress, and can be wrapped in a progress dialog whose dismissal cancels the task.
 */
package it.quariza.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.market.Store;
import it.quariza.objects.videoembedded.DecoderVideoResponse;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.treenewsstand.utils.CallbackUtils;
import it.quariza.treenewsstand.utils.Reply;
import it.quariza.utils.DLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe preposta alla gestione dei servizi web utilizzati per ricevere listati di numeri
 *
 */
public class WebServicesImpl implements WebServices{

	/**
	 * Sentinel that doInBackground returns instead of null on any failure, so onPostExecute can
	 * call equals on the result without a null check.
	 */
	private static final String ERROR_STRING="$Error$";
	/**
	 * Created on first use by getHttpClient and shared by every instance and every blocking call.
	 */
	private static AndroidHttpClient httpClient;

	/**
	 * Built on first use by getVolleyQueue with the first context passed in, then reused for all
	 * later Volley requests.
	 */
	private static RequestQueue volleyQueue;

	/**
	 * Image tasks run here instead of through execute(), so up to five image downloads proceed at
	 * once.
	 */
	private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(5);

	/**
	 * Set by attachOnServiceReplyDelegate; when present, getIssuesList lets it wrap the caller's
	 * callback before the request starts.
	 */
	private WebServices.OnServiceReplyDelegate onServiceReplyDelegate=null;

	/**
	 * Volley requests from every method share this queue, so it is built only when it is still
	 * null.
	 */
	private static RequestQueue getVolleyQueue(Context ctx) {
		if (volleyQueue==null)
			volleyQueue = Volley.newRequestQueue(ctx);

		return volleyQueue;
	}
	
	/**
	 * Used by all blocking GETs and POSTs except the package download, which opens its own client
	 * per task.
	 */
	public static AndroidHttpClient getHttpClient(){
		
		if (httpClient==null){
			httpClient=AndroidHttpClient.newInstance("quariZaAndroid");
		}
		return httpClient;
	}

	@Override
	public String checkPromoCodeSync(Context ctx, String bundleID, String promoCode) {
		String result = null;

		String serviceURL = Parameters.getPXBWSURL(ctx);
		String url =  serviceURL+"/checkpromocode.php?id=%s&bundleID=%s&promocode=%s&platform=%s";

		String platform = ctx.getResources().getString(R.string.platform_name);
		String uuid = QuariZaApplication.teldeViaApplication().getOpenUDID();
		// Without a device id the request cannot identify the device, so the method gives up
		// before touching the network.
		if (uuid==null || uuid.length()==0)
			return null;

		String completeURL= String.format(url, uuid, bundleID, promoCode, platform);

		try{
			HttpGet request = new HttpGet(completeURL);
			HttpResponse response = getHttpClient().execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				// Aborting releases the connection of the shared client when the body will not be
				// read.
				request.abort();
				result=null;
			}else{
				result=EntityUtils.toString(response.getEntity());
			}
		}catch(Exception e){
			result = null;
		}

		return result;
	}

	/**
	 * Appends a metatag filter to the query string only when the filter_metatag_by_custom_field
	 * setting is Boolean true. The value comes from the default shared preferences, or from the
	 * customfield setting when that is empty. For example, a custom field "Sport" adds
	 * "&filter=metatags&filtervalue=sport".
	 */
	protected String addIssuesFilters(Context ctx,String baseUrl){
		// PARAMETRI FILTRO SULLA URL

		//filtro da impostazioni
		Object filterByCustomfield = AppSettingsManager.getInstance(ctx).getPreferenceForKey("filter_metatag_by_custom_field");
		if (filterByCustomfield instanceof Boolean && (Boolean)filterByCustomfield){
			//recupero il customfield dso
			String custom_field_dso = PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getResources().getString(R.string.custom_data_key), "");

			//se è vuoto recupero quello preferenziale
			if (custom_field_dso==null || custom_field_dso.length()==0){
				Object customFieldPreferences = AppSettingsManager.getInstance(ctx).getPreferenceForKey("customfield");
				if (customFieldPreferences instanceof String){
					custom_field_dso = (String)customFieldPreferences;
				}
			}

			if (custom_field_dso!=null && custom_field_dso.length()>0){
				//filtriamo per tag
				custom_field_dso = custom_field_dso.toLowerCase();
				String append = String.format("&filter=metatags&filtervalue=%s", custom_field_dso);

				baseUrl = baseUrl.concat(append);
			}
		}

		return baseUrl;
	}

	@Override
	public void getIssuesList(final Context ctx,final String bundleID,OnServiceReply callback){
		OnServiceReply cb = callback;
		if (onServiceReplyDelegate!=null){
			cb = onServiceReplyDelegate.wrap(cb);
		}
		getIssuesListLegacy(ctx, bundleID, cb);
	}

	public void getIssuesListLegacy(final Context ctx,final String bundleID, final OnServiceReply callback) {
		// Downloads and parses the issue list on a background thread, then delivers it on the UI
		// thread. A full wake lock is held from onPreExecute and released at the end of
		// onPostExecute.
		AsyncTask<Void, Void, String> googleJsAsyncTask = new AsyncTask<Void, Void,String>() {
			private PowerManager.WakeLock mWakeLock;

			@Override
			protected void onPreExecute() {
				// take CPU lock to prevent CPU from going off if the user 
				// presses the power button during download
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Issues WakeLock");
				mWakeLock.acquire();
			}

			protected String doInBackground(Void... params) {
				// PARAMETRI WEBSERVICE DI BASE
				String baseWSUrl=Parameters.getPXBWSURL(ctx);
				String baseURL =  baseWSUrl+"/getissues.php?bundleID=%s&platform=%s";

				String platform = ctx.getResources().getString(R.string.platform_name);

				// URL DI FILTRO DATI
				String urlCompleto= String.format(baseURL, bundleID,platform);
				// Filters are added after the base query is formatted, because they start with '&'
				// and need the existing '?' parameters.
				urlCompleto=addIssuesFilters(ctx, urlCompleto);


				String result = ERROR_STRING;
				try{
					HttpGet request = new HttpGet(urlCompleto);
					HttpResponse response = getHttpClient().execute(request);
					int status = response.getStatusLine().getStatusCode();
					if (status != HttpStatus.SC_OK) {
						request.abort();
						result=ERROR_STRING;
					}else{
						result=EntityUtils.toString(response.getEntity());
					}
				}catch(Exception e){
					result = ERROR_STRING;
				}

				return result;
			}

			// Normalises JSON values: a null object, a missing key, an empty value or the literal
			// text "null" all become "", so callers never receive null.
			private String getStringFromJSON(JSONObject json,String value){
				String out = "";
				if (json==null)
					return out;

				try{
					out = json.getString(value);
					if (out==null || out.length()==0 || out.equals("null"))
						return "";
				}catch(JSONException e){
					out="";
				}

				return out;
			}

			// Three outcomes reach the callback: a list with isError false, null with isError
			// false when "data" is an empty array, and null with isError true on a network error,
			// a missing "data" key or invalid JSON.
			protected void onPostExecute(String result) {
				if (result.equals(ERROR_STRING)){
					if (callback!=null)
						callback.issuesListDownloaded(null, true);
				}else{
					try{
						JSONObject json = new JSONObject(result);
						if (json!=null && json.has("data")){
							JSONArray array = json.getJSONArray("data");
							int lenght = array.length();
							if (lenght>0){
								ArrayList<Magazine> magList = new ArrayList<Magazine>();
								for (int i=0;i<lenght;i++){
									// optJSONObject yields null for entries that are not objects,
									// and those entries are skipped without failing the whole
									// list.
									JSONObject jMag = array.optJSONObject(i);
									if (jMag!=null){//protezione
										Magazine mag = new Magazine();
										//codice
										mag.setIssueID(getStringFromJSON(jMag, "code"));
										//titolo
										mag.setTitle(getStringFromJSON(jMag, "title"));
										//copertina
										mag.setCoverText(getStringFromJSON(jMag, "covertext"));
										//icona
										mag.setIcon(getStringFromJSON(jMag, "icon"));
										//gratuito
										String stringFromJSON = getStringFromJSON(jMag, "free");
										boolean bFree;
										// The free flag counts as true only for a positive
										// integer: "1" gives true, while "0", "" or "yes" give
										// false.
										try{
											Integer f = Integer.valueOf(stringFromJSON);
											bFree = (f.intValue()>0);
										}catch(NumberFormatException e){
											bFree = false;
										}
										mag.setFree(bFree);
										//id gruppo
										mag.setGroupID(getStringFromJSON(jMag, "groupid"));
										//nome package
										mag.setIssuePackage(getStringFromJSON(jMag, "package"));
										//descrizione
										mag.setDescription(getStringFromJSON(jMag, "description"));
										//cover
										mag.setCover(getStringFromJSON(jMag, "cover"));
										//anteprima
										mag.setPreviewID(getStringFromJSON(jMag, "preview"));
										//data di pubblicazione
										String dateString = getStringFromJSON(jMag, "pubdate");
										// The helper never returns null, so an empty pubdate
										// reaches parse, fails, and leaves the date unset.
										if (dateString!=null){
											SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											try{
												Date pubDate = date.parse(dateString);
												mag.setPubDate(pubDate);
											}catch (ParseException e){
												//non imposto la data. Non gestisco l'errore per continuare ad elaborare il numero
											}
										}
										//prezzo del numero
										String priceString=getStringFromJSON(jMag, "price");
										// An issue with no price text shows the localized buy
										// label instead.
										if (priceString==null || priceString.trim().length()==0)
											priceString=ctx.getString(R.string.buy_label);
										mag.setPrice(priceString);
										//metatag
										mag.setMetatags(getStringFromJSON(jMag, "metatags"));

										//inserisco il mag nella lista
										magList.add(mag);
									}
								}

								if (callback!=null){
									callback.issuesListDownloaded(magList, false);
								}

							}else{
								if (callback!=null){
									callback.issuesListDownloaded(null, false);
								}
							}
						}else{
							//se manca il campo data ritorno errore
							if (callback!=null)
								callback.issuesListDownloaded(null, true);
						}
					}catch(JSONException e){
						if (callback!=null)
							callback.issuesListDownloaded(null, true);
					}
				}

				// The release is placed after every callback path so the lock is let go even when
				// parsing fails. An exception thrown by a callback itself would skip it.
				mWakeLock.release();
			}

		};
		googleJsAsyncTask.execute();
	}

	@Override
	public void checkOnlineMessage(final Context ctx,final String bundleID, final String version, final OnServiceReply callback) {

		AsyncTask<Void, Void, String> googleJsAsyncTask = new AsyncTask<Void, Void,String>() {
			private PowerManager.WakeLock mWakeLock;

			@Override
			protected void onPreExecute() {
				// take CPU lock to prevent CPU from going off if the user 
				// presses the power button during download
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Message WakeLock");
				mWakeLock.acquire();
			}

			protected String doInBackground(Void... params) {
				// PARAMETRI WEBSERVICE DI BASE

				String baseWSUrl=Parameters.getPXBWSURL(ctx);
				String baseURL =  baseWSUrl+"/messages.php?bundleID=%s&version=%s";

				String urlCompleto= String.format(baseURL, bundleID,version);

				String result = ERROR_STRING;

				try{
					HttpGet request = new HttpGet(urlCompleto);
					HttpResponse response = getHttpClient().execute(request);
					int status = response.getStatusLine().getStatusCode();
					if (status != HttpStatus.SC_OK) {
						request.abort();
						result=ERROR_STRING;
					}else{
						result=EntityUtils.toString(response.getEntity());
					}
				}catch(Exception e){
					result = ERROR_STRING;
				}

				return result;
			}

			protected void onPostExecute(String result) {
				if (result.equals(ERROR_STRING)){
					if (callback!=null)
						callback.messageReceived(null,true);
				}else{
					if (callback!=null)
						callback.messageReceived(result, false);
				}

				mWakeLock.release();
			}

		};

		googleJsAsyncTask.execute();

	}

	/**
	 * Opens a plain HttpURLConnection and decodes the stream straight into a Bitmap. decodeStream
	 * returns null for data it cannot decode, while network failures surface as IOException. The
	 * stream is closed and the connection disconnected on every path.
	 */
	protected Bitmap connectAndDownload(String completeURL) throws IOException{
		URL url = new URL(completeURL);

		HttpURLConnection connection = (HttpURLConnection) url .openConnection();
		connection.setDoInput(true);

		InputStream input = null;
		try {
			connection.connect();
			input = connection.getInputStream();


			return BitmapFactory.decodeStream(input);
		} finally {
			closeQuietly(input);
			connection.disconnect();
		}
	}

	@Override
	public Bitmap downloadImageForMagazineSync(Context ctx, ImageMagazine object,Magazine magazine){
		String field = null;
		if (object == ImageMagazine.ICON){
			field = "icon";
		}else if (object == ImageMagazine.COVER){
			field = "cover";
		}

		String baseWSUrl=Parameters.getPXBWSURL(ctx);
		String baseURL =  baseWSUrl+"/download.php?issuecode=%s&field=%s";

		String completeURL= String.format(baseURL, magazine.getIssueID(),field);
		Bitmap bitmap = null;

		//provo a chiamare il ws e scaricare l'immagine per massimo 3 volte
		try{
			// Only IOException triggers a retry. A null bitmap from an undecodable response is
			// returned as it is, without another try.
			bitmap = connectAndDownload(completeURL);
		}catch(IOException e){
			try {
				bitmap = connectAndDownload(completeURL);
			} catch (IOException e2) {
				try{
					bitmap = connectAndDownload(completeURL);
				} catch (IOException e3) {
					bitmap = null;
				}
			}
		}

		return bitmap;
	}

	@Override
	public void downloadImageForMagazineAsync(final Context ctx,final ImageMagazine object,final Magazine magazine,final OnImageDownloaded callback){

		AsyncTask<Void, Void, Bitmap> imageTask = new AsyncTask<Void, Void,Bitmap>() {
			private PowerManager.WakeLock mWakeLock;

			@Override
			protected void onPreExecute() {
				// take CPU lock to prevent CPU from going off if the user 
				// presses the power button during download
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Image WakeLock");
				mWakeLock.acquire();
			}

			protected Bitmap doInBackground(Void... params) {

				return downloadImageForMagazineSync(ctx,object,magazine);

			}

			protected void onPostExecute(Bitmap result) {
				if (callback!=null)
					callback.imageDownloaded(object, result,magazine);

				mWakeLock.release();
			}
		};

		// Usiamo un pool con 5 threads
		imageTask.executeOnExecutor(imageExecutor);
	}

	/**
	 * Registrazione dell'installazione dell'app presso il web service
	 * 
	 * @param ctx
	 * @param bundleID
	 * @return true in caso di successo, false se il servizio ha fallito
	 */
	@Override
	public boolean appRegistration(final Context ctx,final String bundleID){

		boolean result = false;

		String serviceURL = Parameters.getPXBWSURL(ctx);
		String url =  serviceURL+"/api/app/"+bundleID+"/install";

		String platform = ctx.getResources().getString(R.string.platform_name);
		String uuid = QuariZaApplication.teldeViaApplication().getOpenUDID();
		if (uuid==null || uuid.length()==0)
			return false;

		String completeURL=url;

		try{
			HttpPost httppost = new HttpPost(completeURL);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("oid", uuid));
			nameValuePairs.add(new BasicNameValuePair("type", platform));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			
			HttpResponse response = getHttpClient().execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				httppost.abort();
				result=false;
			}else{
				result = true;
			}
		}catch(Exception e){
			result = false;
		}

		return result;
	}

	@Override
	public String shortUrl(final String long_url, final Activity act){
		AsyncTask<Void,Void,Void > astsk = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				DLog.d("URL","url corto1: "+long_url);

				try {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(act);
					SharedPreferences.Editor editor = preferences.edit();

					// The long URL is percent-encoded so that it can travel as one query
					// parameter.
					String long_url_encoded = URLEncoder.encode(long_url, "UTF-8");

					String base_url = "http://is.gd/api.php?longurl=%s";

					DLog.d("URL","url : "+base_url);
					DLog.d("URL","url corto2"+ long_url_encoded);

					HttpGet request = new HttpGet(
							String.format(base_url, long_url_encoded));
					InputStream is = getHttpClient().execute(request).getEntity()
							.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = reader.readLine();
					if (line != null) {
						DLog.d("URL","url accorciato: "+line);
						editor.putString("play_url",line);

					}

					// Commit runs even when the response was empty, in which case there is nothing
					// staged to write.
					editor.commit();

					reader.close();
					is.close();

				} catch (IOException e) {
					DLog.e("URL",e.getMessage());
				}
				return null;
			}
		};

		astsk.execute();

		return null;
	}

	@Override
	public void sendNotificationTokenInfo(final Context ctx ,final String token, String bundleID) {
		String platform = ctx.getResources().getString(R.string.platform_name);
		String baseURL =  Parameters.getPXBWSURL(ctx)+"/api/app/"+bundleID+"/tokens?platform="+platform;

		if (token==null || token.length()==0){
			return;
		}

		String urlCompleto = baseURL;

		try{
			
			StringRequest stringRequest = new StringRequest(Request.Method.POST, urlCompleto, new Response.Listener<String>() {
				@Override
				public void onResponse(String arg0) {
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
				}
			}) {     
				@Override
				protected Map<String, String> getParams() {        
					Map<String, String>  params = new HashMap<String, String>(); 
					params.put("token", token);
					return params;
				}
			};

			getVolleyQueue(ctx).add(stringRequest);
		}catch(Exception e){
			DLog.d("WS", e.getMessage());
		}
	}

	/**
	 * Reads the stream line by line and joins the lines without separators, so "a\nb" becomes
	 * "ab". A read error is printed and the text read up to that point is returned.
	 */
	private static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

	/**
	 * Accepts null, so cleanup code can pass streams that were never opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c==null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void attachOnServiceReplyDelegate(OnServiceReplyDelegate delegateCallback) {
		onServiceReplyDelegate=delegateCallback;
	}

	@Override
	public void sendNotificationTokenInfoUnregister(final Context ctx ,final String token, final String bundleID) {

		String platform = ctx.getResources().getString(R.string.platform_name);
		String baseURL =  Parameters.getPXBWSURL(ctx)+"/api/app/"+bundleID+"/tokens/remove?platform="+platform;

		if (token==null || token.length()==0){
			return;
		}

		String urlCompleto = baseURL;

		try{

			StringRequest stringRequest = new StringRequest(Request.Method.POST, urlCompleto, new Response.Listener<String>() {
				@Override
				public void onResponse(String arg0) {
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
				}
			}) {     
				@Override
				protected Map<String, String> getParams() {        
					Map<String, String>  params = new HashMap<String, String>(); 
					params.put("token", token);
					return params;
				}
			};

			getVolleyQueue(ctx).add(stringRequest);
		}catch(Exception e){
			DLog.d("WS", e.getMessage());
		}

		return;
	}

	/**
	 * Entry path per la versione modale
	 */
	@Override
	public ProgressDialog modalDownloadPackageForMagazineAsync(final Context ctx,final String serviceURL,final Magazine magazine, final String toCompleteFilePath,final OnFileDownloaded callback) {

		//creo un oggetto dialog non modale
		final ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(ctx.getText(R.string.download_message));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		//Lancio l'asynctask
		AsyncTask<?, ?, ?> downloadTask = downloadPackageForMagazineAsync(ctx, serviceURL, magazine, toCompleteFilePath, new DownloadMagazinePackageDelegate() {

			@Override
			public void onUpdate(Magazine magazine, Integer perc, Float fileSize, Float totalSize) {
				progressDialog.setProgress(perc);
			}

			@Override
			public void onFinish(String filePath, Magazine magazine, boolean isError) {
				progressDialog.dismiss();
				if (callback!=null)
					callback.fileDownloaded(filePath, magazine, isError);
			}

			@Override
			public void onBegin(Magazine magazine) {
				//rendo il dialog non touch modal, senza oscurare lo sfondo, e lo mostro
				Window window = progressDialog.getWindow();
				// FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it,
				// and clearing FLAG_DIM_BEHIND leaves the background undimmed.
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

				progressDialog.show();
			}
		});

		final AsyncTask<?, ?, ?> downloadTaskFinal = downloadTask;
		//intercetto il comando di chiusura dialogo e cancello l'async task
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			// Also runs after onFinish dismisses the dialog, but cancelling an AsyncTask that has
			// already completed has no effect.
			@Override
			public void onDismiss(DialogInterface dialog) {
				//Cancello la asynctask
				downloadTaskFinal.cancel(true);
			}
		});		

		//Intercetto la chiusura del dialog con il pulsante back android
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				downloadTaskFinal.cancel(true);
			}
		});

		return progressDialog;
	}

	@Override
	public AsyncTask<?, ?, ?> downloadPackageForMagazineAsync(final Context act, final String serviceURL, final Magazine magazine, final String toCompleteFilePath, final DownloadMagazinePackageDelegate callback) {
		PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
		final PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,"Download Issue WakeLock"); 
		mWakeLock.acquire();
		String completeURL = "";
		String receipt = null;

		//Valutiamo il serviceurl
		if (serviceURL.equals(Parameters.getPXBWSURL(act))){
			final String baseURL =  serviceURL+"/download.php?issuecode=%s&field=package&platform=%s&engine=%s";

			//RECUPERO RECEIPT SE VUOTO O NULL, OVVERO SE NON E' GRATUITO
			//utilizzo anche il flag free
			boolean hasReceipt;
			// Free issues, and paid issues without a receipt, both send the text "null" as the
			// receipt form field.
			if (magazine.isFree()){
				//non mando niente
				receipt="null";
			}else{
				//codice per decidere in base al receipt
				hasReceipt = (magazine.getReceipt()!=null && magazine.getReceipt().length()>0);
				if (hasReceipt){
					receipt=magazine.getReceipt();
				}else{
					receipt="null";
				}
			}

			//eseguo la chiamata al web service per scaricare la risorsa, con il parametro engine

			String engineVersion = act.getResources().getString(R.string.engine_version);
			completeURL= String.format(baseURL, magazine.getIssueID(),act.getString(R.string.platform_name), engineVersion);

			//gestione download promocode
			String promocode = magazine.getPromocode();
			// The promo code is sent only together with the device id; without an id both are left
			// out.
			if (promocode!=null && promocode.length()>0){
				String uuid = QuariZaApplication.teldeViaApplication().getOpenUDID();
				if (uuid!=null && uuid.length()>0){
					//inserisco promocode ed id univoco alla richiesta
					String promocodeParam = "&promocode="+promocode+"&id="+uuid;
					completeURL=completeURL+promocodeParam;
				}
			}
			
			//gestione download external token
			
			String token_list = magazine.getExtTokens(",");
			if (!token_list.isEmpty()) {
				String user_tokenParam = "&usertoken="+token_list;
				completeURL=completeURL+user_tokenParam;
			}
			
		}else{
			//url esterna usata così com'è
			completeURL=serviceURL;
		}

		// Parameters are the URL and the receipt. Progress values are the percentage, the tenths
		// of MB done and the total MB. The Boolean result is true only when the whole body was
		// written to the file.
		class DownloadMagazineTask extends AsyncTask<String, Integer, Boolean>
		{
			/**
			 * Last percentage seen on the UI thread; onPostExecute requires it to equal 100.
			 */
			private Integer my_perc=0;

			@Override
			protected Boolean doInBackground(String... sUrl) {
				AndroidHttpClient httpClient = null;
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(sUrl[0]);
					String receipt = sUrl[1];
					HttpPost httppost = new HttpPost(sUrl[0]);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("receipt",receipt));
					
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					// Each download opens its own client and closes it in finally, so a long
					// transfer does not hold the shared client.
					httpClient= AndroidHttpClient.newInstance("quariZaAndroidDownload");
					HttpResponse response=httpClient.execute(httppost);
					int returnStatusCode = response.getStatusLine().getStatusCode();
					if (returnStatusCode==HttpStatus.SC_OK){
						//scarico in locale il file zip
						long  fileLength = response.getEntity().getContentLength();

						// A zero-length body skips the copy and falls through to the final return,
						// which yields false.
						if (fileLength!=0){
							input = new BufferedInputStream(response.getEntity().getContent());

							output = new FileOutputStream(toCompleteFilePath);

							byte data[] = new byte[65536];

							long total = 0;
							int count;
							while ((count = input.read(data)) != -1) {
								// interruzione del download se il task è stato cancellato
								if (isCancelled()){
									output.flush();

									output.close();
									input.close();

									System.gc();

									// Boolean.parseBoolean(null) is false, the same failure value
									// as the other returns.
									return Boolean.parseBoolean(null);
								}

								total += count;
								// publishing the progress: percentuale, decimi di MB scaricati, MB totali
								publishProgress(fileLength>0 ? (int) (total * 100 / fileLength) : 0, (int)(total/104857.6),(int)(fileLength / (1024*1024.0F)));
								output.write(data, 0, count);
							}
							// With an unknown length, the loop never reaches 100 percent, so 100
							// is published here using the bytes actually read as the total.
							if (fileLength<0)
								publishProgress(100, (int)(total/104857.6),(int)(total / (1024*1024.0F)));

							output.flush();

							output.close();
							input.close();

							System.gc();
							//CHIUDO LA CONNESSIONE
							httpClient.close();

							return Boolean.parseBoolean("true");
						}
					}else{
						//CHIUDO LA CONNESSIONE
						httpClient.close();

						return Boolean.parseBoolean(null);
					}

				} catch (Exception e) {
					DLog.d("RRR", "ECCEZIONE!!");
				} finally {
					closeQuietly(output);
					if (httpClient!=null)
						httpClient.close();
					closeQuietly(input);
				}
				return Boolean.parseBoolean(null);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (callback!=null)
					callback.onBegin(magazine);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Success needs both a true result and a last progress of 100. A file whose
				// reported length was never reached still ends as an error.
				boolean isError = (my_perc==100 && result.booleanValue()) ?  false : true;
				if (callback!=null)
					callback.onFinish(toCompleteFilePath, magazine,isError);
				mWakeLock.release();
			}

			@Override
			protected void onCancelled(Boolean result) {
				super.onCancelled(result);
				// This is the only place the wake lock is released for a cancelled download.
				mWakeLock.release();
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
				// The Integer progress values are unpacked back into the percentage and MB figures
				// that the delegate's onUpdate expects.
				Integer percent = progress[0];
				my_perc=percent;
				DLog.d("perc", percent.toString());
				Integer completedMB = progress[1];
				Float totalMb = Float.valueOf(progress[2]);
				Float completedMBFloat = completedMB/(10.0F) ;
				if (callback!=null)
					callback.onUpdate(magazine, percent, completedMBFloat,totalMb);
			}

		}
		AsyncTask<String, Integer, Boolean> downloadTask = new DownloadMagazineTask();

		// Runs on the shared thread pool, so several packages can download at once. The URL and
		// the receipt become sUrl[0] and sUrl[1].
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,completeURL,receipt);

		// The task is returned so the caller can cancel it; the modal wrapper does this from its
		// dialog listeners.
		return downloadTask;
	}

	@Override
	public void downloadImage(final Context ctx, final String key, final ImageView v) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void downloadImage(Context context, String icon, ImageMagazine imageKind, CallbackUtils.Callback<Pair<Bitmap, Reply.Type>> callback) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearMemoryCache() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bitmap getCachedBitmap(String icon) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void getInappKey(Context ctx, String bundleID, Store.WSKeyDelegate callback) {
		String platform = ctx.getResources().getString(R.string.platform_name);
		String baseURL =  Parameters.getPXBWSURL(ctx)+"/getsharedsecret.php?bundleID="+bundleID+"&platform=android";

		String urlCompleto = baseURL;
		final Store.WSKeyDelegate delegate = callback;

		try{
			DLog.d("KEY", urlCompleto);

			StringRequest stringRequest = new StringRequest(
					Request.Method.GET,
					urlCompleto,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String arg0) {
							try{
								JSONArray jArray = new JSONArray(arg0);
								JSONObject jData = jArray.getJSONObject(0);
								String key = jData.getString("sharedsecret");

								if (key==null || key.isEmpty()) throw new IllegalStateException();

								delegate.processResponse(key);
							}catch (Exception e){
								delegate.processError();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							delegate.processError();
						}
					});
			getVolleyQueue(ctx).add(stringRequest);
		}catch(Exception e){
			DLog.d("WS", e.getMessage());
		}

	return;
	}

	@Override
	public String decodeVideoUrl(Context ctx, String src) {
		ObjectMapper objectMapper = new ObjectMapper();
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		HttpResponse response=null;

		String serviceURL = Parameters.getPXBWSURL(ctx) + "/api/video/decodeurl?url=%s";

		String completeURL = String.format(serviceURL, src);

		try{
			HttpGet httpget = new HttpGet(completeURL);
			response=getHttpClient().execute(httpget);

			int returnStatusCode = response.getStatusLine().getStatusCode();
			if (returnStatusCode!=HttpStatus.SC_OK){
				httpget.abort();
				// This throw is caught just below and turned into the final throw, so callers see
				// the same exception on every failure.
				throw new IllegalArgumentException("Errore risposta ws");
			}

			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = reader.readLine();
			while (line!=null){
				sb.append(line);
				line=	reader.readLine();
			}
			reader.close();

			DecoderVideoResponse decoded = objectMapper.readValue(sb.toString(), DecoderVideoResponse.class);

			return decoded.getData();

		}catch(Exception e){
		}

		throw new IllegalArgumentException("Errore risposta ws");
	}

	/**
	 * Lifecycle of a package download: onBegin on start, onUpdate with percent and MB for each
	 * chunk, and onFinish only when the task is not cancelled.
	 */
	public interface DownloadMagazinePackageDelegate {
		void onBegin(Magazine magazine);

		void onFinish(String filePath, Magazine magazine, boolean isError);

		void onUpdate(Magazine magazine, Integer perc, Float completedMB, Float totalMB);
	}

	public interface OnFileDownloaded {
		void fileDownloaded(String filePath, Magazine magazine, boolean isError);
	}

	/**
	 * Each call receives exactly one of these methods: issuesListDownloaded from the issue list,
	 * messageReceived from checkOnlineMessage.
	 */
	public interface OnServiceReply {
		void issuesListDownloaded(List<Magazine> magazines, boolean isError);

		void messageReceived(String message, boolean isError);
	}

	public interface OnImageDownloaded {
		void imageDownloaded(ImageMagazine imageKind, Bitmap bitmap, Magazine magazine);
	}

	/**
	 * Selects the field name, icon or cover, that the image download sends to the server.
	 */
	public enum ImageMagazine {
		ICON,
		COVER
	}
}
