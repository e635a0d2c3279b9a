/*
 * Web service layer that fetches the issues list and magazine images from URLs built by
 * PXBUrlBuilder. getIssuesList runs TreeConfigLoadTask, which parses the server JSON into a tree
 * model off the main thread. On the main thread the model goes to handleIssuesListDidLoad, which
 * loads it into the BackStage's model and calls back. Images go through one
 * BitmapDownloaderWithMemoryCache, shared by the blocking path and the pooled async path: it reads
 * via CacheUtils, measures bounds, then decodes a downsampled bitmap. The other nested AsyncTasks
 * run an authentication, activation or registration call in the background and pass the result to
 * a delegate on the main thread.
 */
package it.quariza.treenewsstand;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.Pair;

import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.security.BaseAppSecurity;
import it.quariza.security.Security;
import it.quariza.security.SubscriptionAppSecurity;
import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;
import it.quariza.subscriptions.MyAlertUtils;
import it.quariza.subscriptions.SubscriptionInfo;
import it.quariza.subscriptions.SubscriptionRegistrationResponse;
import it.quariza.treenewsstand.legacy.LegacyNewsstandAdapter;
import it.quariza.treenewsstand.utils.CacheUtils;
import it.quariza.treenewsstand.utils.CallbackUtils;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.Reply;
import it.quariza.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TreeWebServicesImpl extends WebServicesImpl {

	/**
	 * Held weakly because the application keeps this service in a static field; once the BackStage
	 * is collected getTreeBackStage returns null.
	 */
	private WeakReference<BackStage> treeBackStageRef;

	private BackStage getTreeBackStage() {
		return treeBackStageRef.get();
	}


	private final int NUMBER_OF_IMAGES_THREAD = 10;
    /**
     * Used only by downloadImage, so at most 10 image downloads run at once and the rest wait in
     * the pool's queue.
     */
    ExecutorService imageDownloadExecutorService = Executors.newFixedThreadPool(NUMBER_OF_IMAGES_THREAD);
    /**
     * One downloader per service; the sync and async image paths share its memory cache.
     */
    BitmapDownloaderWithMemoryCache downloaderWithMemoryCache = new BitmapDownloaderWithMemoryCache();
    

	public TreeWebServicesImpl(BackStage treeBackStage) {
        treeBackStageRef = new WeakReference<>(treeBackStage);
	}

	@Override
	public void getIssuesList(Context ctx, String bundleID, final OnServiceReply callback) {

		String urlPath = PXBUrlBuilder.buildIssuesListUrl(ctx, bundleID);
		// The inherited addIssuesFilters may extend the URL before the task fetches it.
		urlPath = addIssuesFilters(ctx, urlPath);
		
		TreeConfigLoadHandler handler = new TreeConfigLoadHandler() {

		   @Override
		   public void didLoad(TreeNewsstand.TreeNewsstandModel treeConfig) {
		      handleIssuesListDidLoad(treeConfig, callback);

		   }
		};
		// Uses AsyncTask's shared pool rather than the image pool, so the issues list never waits
		// behind queued image downloads.
		TreeConfigLoadTask.create(ctx, urlPath, handler).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void handleIssuesListDidLoad(TreeNewsstand.TreeNewsstandModel treeConfig, OnServiceReply callback) {
		// The load can finish after the BackStage is gone; the result is then dropped and the
		// callback is never called.
		if (getTreeBackStage() == null) {
            Log.d(getClass().getSimpleName(),"tried to handleIssuesListDidLoad with null Activity");
            return;
        }


       	// Order matters: the model is set up first, the callback receives its data, and only then
       	// are the model's listeners notified.
       	getTreeBackStage().getTreeModel().setup(treeConfig);
       	callback.issuesListDownloaded(getTreeBackStage().getTreeModel().getData(),false);
        
        getTreeBackStage().getTreeModel().notifyChanged();
		
	}
	
	@Override
	public void clearMemoryCache(){
		downloaderWithMemoryCache.clearMemoryCache();
	}

	/**
	 * non blocking cache value retrieval
	 * 
	 * @param key
	 * @return Bitmap if present in cache, null otherwise
	 */
	@Override
	public Bitmap getCachedBitmap(final String key) {
		// Memory lookup only, never a download; a null key gives null.
		return downloaderWithMemoryCache.getBitmapFromMemCache(key);
	}

    public static class PXBUrlBuilder {
		static final String ASSET_FIELD = "asset";

        /**
         * Example: base B, bundle X and platform P give "B/getissues.php?bundleID=X&platform=P";
         * values go in through String.format as they are, without URL encoding.
         */
        private static String buildIssuesListUrl(Context ctx, String bundleId) {
			String baseUrl = Parameters.getPXBWSURL(ctx)
					+ "/getissues.php?bundleID=%s&platform=%s";
			String platform = ctx.getResources().getString(
					R.string.platform_name);
			String completeUrl = String.format(baseUrl, bundleId, platform);
			return completeUrl;
		}

		private static String buildDownloadUrlPath(String type, String key,
				Context ctx) {
			String baseURL = Parameters.getPXBWSURL(ctx)
					+ "/download.php?issuecode=%s&field=%s";
			// issuecode gets the key and field gets the type, e.g. key 42 and type "cover" give
			// ".../download.php?issuecode=42&field=cover".
			String completeURL = String.format(baseURL, key, type);

			return completeURL;
		}

		private static String buildAssetUrlPath(String key, Context ctx) {
			return buildDownloadUrlPath(ASSET_FIELD, key, ctx);
		}

		public static String buildUrlPath(Magazine magazine,
				ImageMagazine resourceType, Context ctx) {
			// ICON maps to "icon", COVER to "cover", any other kind, null included, to "asset".
			String type = ASSET_FIELD;
			if (resourceType == ImageMagazine.ICON) {
				type = "icon";
			} else if (resourceType == ImageMagazine.COVER) {
				type = "cover";
			}

			return buildDownloadUrlPath(type, magazine.getIssueID(), ctx);
		}

    }

	private class BitmapDownloaderWithMemoryCache {


		/** in-memory cache for bitmaps */
		private LruCache<String, Bitmap> mMemoryCache;

		public BitmapDownloaderWithMemoryCache() {
			// Get max available VM memory, exceeding this amount will throw an
			// OutOfMemory exception. Stored in kilobytes as LruCache takes an
			// int in its constructor.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

			// Use 1/16th of the available memory for this memory cache.
			final int cacheSize = maxMemory / 16;

			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
					return bitmap.getByteCount() / 1024;
				}
			};
		}

		public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		}

		public Bitmap getBitmapFromMemCache(String key) {
			// Guard needed because LruCache.get throws on a null key.
			if (key == null) {
			   return null;
			}
			return mMemoryCache.get(key);
		}
		
		/**
		 * boundsOptions must come from a bounds-only pass over a separate stream; in must be a
		 * fresh stream still at its start.
		 */
		private Bitmap decodeBitmap(BitmapFactory.Options boundsOptions,
				InputStream in, int max_width, int max_height) {
			try {
      			int width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;
                int scale = 1;
                // Halves both sides until the next halving would take either side below its limit.
                // Example: 2000x1500 with limit 400 goes to 1000x750 at scale 2, then stops
                // because 375 < 400, so the decoded image is about 1000x750. If the bounds pass
                // failed, both sizes are -1, the first check breaks, and scale stays 1.
                while (true) {
                    if (width_tmp / 2 < max_width || height_tmp / 2 < max_height) {
                        break;
                    }
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                // decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                Bitmap returnedBitmap = BitmapFactory.decodeStream(in, null, o2);
				// Closes the stream it was given, so the caller's stream is already closed on
				// return.
				in.close();
				return returnedBitmap;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			// null when decoding hits an IOException; a FileNotFoundException is swallowed without
			// a trace.
			return null;
		}
		/**
		 * With inJustDecodeBounds, decodeStream fills only outWidth/outHeight. The stream is read
		 * and closed here, so the full decode needs another stream.
		 */
		private BitmapFactory.Options getBitmapBounds(InputStream in) throws Exception{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// Do decoding to calculate optimal size later
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			return o;
		}
		private Bitmap getBitmap(Context ctx, BitmapFactory.Options options, InputStream in, ImageMagazine imageKind) throws Exception{
			Bitmap bitmap;
			// Icons are limited by max_icon_side; covers and assets share max_cover_side. Both
			// limits are applied to width and height alike.
			if (ImageMagazine.ICON == imageKind) {
				int maxIconSide = ctx.getResources().getInteger(R.integer.max_icon_side);
				bitmap = decodeBitmap(options, in, maxIconSide, maxIconSide);
			} else {
				int maxCoverSide = ctx.getResources().getInteger(R.integer.max_cover_side);
				bitmap = decodeBitmap(options, in, maxCoverSide, maxCoverSide);
			}
			return bitmap;
		}
		
		/**
		 * Returns the bitmap with the reply type. A null URL gives (null, NONE) without any fetch;
		 * any failure leaves the bitmap null.
		 */
		private Pair<Bitmap, Reply.Type> downloadImageReply(Context ctx, String urlPath, ImageMagazine object) {
			if (urlPath == null) {
				return new Pair<Bitmap, Reply.Type>(null, Reply.Type.NONE);
			} else {
				Bitmap bitmap = null;
				// Looked up before fetching, keyed by the full URL.
				Bitmap knownBitmap = getBitmapFromMemCache(urlPath);
				Reply.Type replyType = Reply.Type.NONE;
				try {
					InputStream in = null;
					Reply reply = CacheUtils.getReply(ctx, urlPath);
					// A NONE reply means nothing was obtained, so the result stays (null, NONE).
					if (reply.getType() != Reply.Type.NONE) {
						// A second getReply feeds the bounds pass because that pass consumes its
						// stream; the first reply's body is kept for the real decode.
						BitmapFactory.Options boundsOptions = getBitmapBounds(CacheUtils.getReply(ctx, urlPath).getBody());
						replyType = reply.getType();
						in = reply.getBody();
						switch (reply.getType()) {
						// ONLINE always decodes the fetched body and ignores any bitmap already in
						// memory.
						case ONLINE:
							bitmap = getBitmap(ctx, boundsOptions, in, object);
							addBitmapToMemoryCache(urlPath, bitmap);
							break;
						// CACHED and OFFLINE reuse the memory copy when there is one and decode
						// the body otherwise.
						case CACHED:
							if (knownBitmap == null) {
								bitmap = getBitmap(ctx, boundsOptions, in, object);
								addBitmapToMemoryCache(urlPath, bitmap);
							} else {
								bitmap = knownBitmap;
							}
							break;
						case OFFLINE:
							if (knownBitmap == null) {
								bitmap = getBitmap(ctx, boundsOptions, in, object);
								addBitmapToMemoryCache(urlPath, bitmap);
							} else {
								bitmap = knownBitmap;
							}
							break;
						default:
							break;
						}
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return new Pair<Bitmap, Reply.Type>(bitmap, replyType);
			}
		}
		
		public void clearMemoryCache() {
			// Reached from the application's clearCache, which runs right after this service is
			// created.
			mMemoryCache.evictAll();
		}
	}

	@Override
	public Bitmap downloadImageForMagazineSync(Context ctx, ImageMagazine imageKind,
			Magazine magazine) {
		// download image from url
		DLog.d("SCARICO", "SYNC");
		// Everything runs on the calling thread, including network access and decoding.
		String urlPath = PXBUrlBuilder
				.buildUrlPath(magazine, imageKind, ctx);
		Pair<Bitmap, Reply.Type> imageReply = downloaderWithMemoryCache
				.downloadImageReply(ctx, urlPath, imageKind);
		// The reply type is dropped; callers get only the bitmap, or null.
		return imageReply.first;
	}

	@Override
	public void downloadImage(final Context ctx, final String urlPath,
			final ImageMagazine imageKind, final CallbackUtils.Callback<Pair<Bitmap, Reply.Type>> callback) {
		// With a null callback no task is started at all.
		if (callback != null) {
			AsyncTask<Void, Void, Pair<Bitmap, Reply.Type>> imageTask = new AsyncTask<Void, Void, Pair<Bitmap, Reply.Type>>() {
			    private PowerManager.WakeLock mWakeLock;

				@Override
				protected void onPreExecute() {
					/**
					 * questo è stato fatto per fare in modo che il processore
					 * non si addormenti cosi da permettere al task di terminare
					 */
		            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		            // A partial wake lock keeps the CPU running while the screen may be off, until
		            // onPostExecute releases it.
		            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Image WakeLock");
		            mWakeLock.acquire();
				}

				@Override
				protected Pair<Bitmap, Reply.Type> doInBackground(
						Void... params) {
				    // Stays null if downloadImageReply throws, and onPostExecute then skips the
				    // callback.
				    Pair<Bitmap, Reply.Type> returnedPair = null;
				    try {
                        Pair<Bitmap, Reply.Type> imageReply = downloaderWithMemoryCache
                                .downloadImageReply(ctx, urlPath,
                                        imageKind);
                        Bitmap bitmap = imageReply.first;
                        Reply.Type replyType = imageReply.second;
                        returnedPair = new Pair<Bitmap, Reply.Type>(bitmap,
                                replyType);
                    }
				    catch (Exception e) {
				    }
					return returnedPair;
				}

				@Override
				protected void onPostExecute(
						Pair<Bitmap, Reply.Type> imageReply) {
                    if(imageReply != null){
                        if (!isCancelled() && callback != null) {
                            callback.callback(imageReply);
                        }
                        mWakeLock.release();
                    }
				}
			};
			// Runs on the 10-thread image pool rather than AsyncTask's shared pool.
			imageTask.executeOnExecutor(imageDownloadExecutorService);
		}
	}

	@Override
	public void downloadImageForMagazineAsync(final Context ctx,
			final ImageMagazine object, final Magazine magazine,
			final OnImageDownloaded onImageDownloaded) {
		String urlPath = PXBUrlBuilder
				.buildUrlPath(magazine, object, ctx);

		// Persistable listeners also get the reply type (ONLINE, CACHED or OFFLINE); plain
		// listeners get only the bitmap.
		if (onImageDownloaded instanceof LegacyNewsstandAdapter.OnPersistableImageDownloaded) {
			downloadImage(ctx, urlPath, object,
					new CallbackUtils.Callback<Pair<Bitmap, Reply.Type>>() {
				
						@Override
						public void callback(Pair<Bitmap, Reply.Type> imageReply) {
							if (onImageDownloaded != null) {
                                ((LegacyNewsstandAdapter.OnPersistableImageDownloaded) onImageDownloaded)
                                        .imageDownloaded(object, imageReply.first, magazine, imageReply.second);
							}
						}
					});
		} else {
			downloadImage(ctx, urlPath, object,
					new CallbackUtils.Callback<Pair<Bitmap, Reply.Type>>() {
						@Override
						public void callback(Pair<Bitmap, Reply.Type> imageReply) {
							if (onImageDownloaded != null) {
								onImageDownloaded.imageDownloaded(object, imageReply.first, magazine);
							}
						}
					});
		}
	}

	
    /**
     * Receives the parsed tree model on the main thread when TreeConfigLoadTask finishes.
     */
    public interface TreeConfigLoadHandler {
        public void didLoad(TreeNewsstand.TreeNewsstandModel treeConfig);
    }
    
    /**
     * Downloads and parses the issues list. The constructor is private, so instances come from
     * create.
     */
    public static class TreeConfigLoadTask
    extends AsyncTask<Void, Void, TreeNewsstand.TreeNewsstandModel> {

        Context ctx;
        String urlPath;
        TreeConfigLoadHandler delegate;

        private TreeConfigLoadTask(Context ctx, String urlPath, TreeConfigLoadHandler delegate) {
            this.ctx = ctx;
            this.delegate = delegate;
            this.urlPath = urlPath;
        }

        public static TreeConfigLoadTask create(Context ctx, String urlPath, TreeConfigLoadHandler delegate) {
            TreeConfigLoadTask task = new TreeConfigLoadTask(ctx, urlPath, delegate);
    		DLog.d("---------", "inizio!!!!");
            return task;
        }

        @Override
        protected TreeNewsstand.TreeNewsstandModel doInBackground(Void... params) {
    		DLog.d("----", "step 1");
    		InputStream in = NetworkUtils.getInputStreamOrEmpty(ctx, urlPath);
    		DLog.d("----", "step 2");
    		
    		ByteArrayOutputStream jsonCopy = new ByteArrayOutputStream(256);
    		DLog.d("----", "step 3");
    		// Every byte the unmarshaller reads is also copied into jsonCopy, which starts with a
    		// 256-byte buffer and grows as needed.
    		NetworkUtils.TeeInputStream teeInput = new NetworkUtils.TeeInputStream(in, jsonCopy);
    		DLog.d("----", "step 4");
    		
    		TreeNewsstand.TreeNewsstandModel treeConfig =
    				new TreeNewsstand.Unmarshaller(ctx, teeInput)
    				.unmarshall();
    		DLog.d("----", "step 5");
    		if (treeConfig.isEmpty()) {//se il json e' sbagliato
    		}
    		DLog.d("----", "step 6");
    		
    		try {
    			// Only the source stream is closed, after parsing has finished with it.
    			in.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    		DLog.d("----", "step 7");
            return treeConfig;
        }

        @Override
        protected void onPostExecute(TreeNewsstand.TreeNewsstandModel treeConfig) {
    		DLog.d("---------", "finisco!!!!");
            // onPostExecute runs on the main thread, so didLoad and everything it calls run there
            // too.
            delegate.didLoad(treeConfig);
        }
    }
    
    /**
     * Runs the app-user authenticator off the main thread and reports the credentials it returns
     * to the delegate.
     */
    public static class AuthenticationTask
    extends AsyncTask<Void, Void, BaseAppSecurity.AppUserCredentials> {

        Context ctx;
        BaseAppSecurity.AppUserCredentials credentials;

        Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials> delegate;

        private AuthenticationTask(Context ctx, BaseAppSecurity.AppUserCredentials credentials, Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials> delegate) {
            this.ctx = ctx;
            this.credentials = credentials;
            this.delegate = delegate;
        }

        public static AuthenticationTask create(Context ctx, BaseAppSecurity.AppUserCredentials credential, Security.AsyncAuthenticatorHandler<BaseAppSecurity.AppUserCredentials> delegate) {
            AuthenticationTask task = new AuthenticationTask(ctx, credential, delegate);
            return task;
        }

        @Override
        protected BaseAppSecurity.AppUserCredentials doInBackground(Void... params) {
            // authenticate blocks, so it runs here in the background; its result is cast to
            // AppUserCredentials.
            BaseAppSecurity.AppUserCredentials userCredentials = (BaseAppSecurity.AppUserCredentials) new BaseAppSecurity.AppUserAuthenticator(ctx).authenticate(credentials);
            return userCredentials;
        }

        @Override
        protected void onPostExecute(BaseAppSecurity.AppUserCredentials result) {
            delegate.didAuthenticate(result);
        }
    }
    
    public static class SubscriptionAuthenticationTask
    extends AsyncTask<Void, Void, SubscriptionAppSecurity.SubscriptionUserCredentials> {

        Context ctx;
        SubscriptionAppSecurity.SubscriptionUserCredentials credentials;

        Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate;
        /**
         * Not used by the task itself; it is passed unchanged to didSubAuthenticate.
         */
        boolean show_dialog;

        private SubscriptionAuthenticationTask(Context ctx, SubscriptionAppSecurity.SubscriptionUserCredentials credentials, Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate, boolean show_dialog) {
            this.ctx = ctx;
            this.credentials = credentials;
            this.delegate = delegate;
            this.show_dialog = show_dialog;
        }

        public static SubscriptionAuthenticationTask create(Context ctx, SubscriptionAppSecurity.SubscriptionUserCredentials credential, Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate, boolean show_dialog) {
            SubscriptionAuthenticationTask task = new SubscriptionAuthenticationTask(ctx, credential, delegate, show_dialog);
            return task;
        }

        @Override
        protected SubscriptionAppSecurity.SubscriptionUserCredentials doInBackground(Void... params) {
            SubscriptionAppSecurity.SubscriptionUserCredentials userCredentials = (SubscriptionAppSecurity.SubscriptionUserCredentials) new SubscriptionAppSecurity.SubscriptionAppUserAuthenticator(ctx).authenticate(credentials);
            return userCredentials;
        }

        @Override
        protected void onPostExecute(SubscriptionAppSecurity.SubscriptionUserCredentials result) {
            delegate.didSubAuthenticate(result, show_dialog);
        }
    }

    public static class SubscriptionAuthenticationActivationTask
            extends AsyncTask<Void, Void, SubscriptionAppSecurity.SubscriptionUserCredentials> {

        Context ctx;
        SubscriptionAppSecurity.SubscriptionUserCredentials credentials;
        String code;
        /**
         * The default false is always overwritten by the constructor.
         */
        Boolean fromLogin = false;

        Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate;

        private SubscriptionAuthenticationActivationTask(Context ctx,
                                                         SubscriptionAppSecurity.SubscriptionUserCredentials credentials,
                                                         String code,
                                                         Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate,
                                                         Boolean fromLogin) {
            this.ctx = ctx;
            this.credentials = credentials;
            this.code = code;
            this.delegate = delegate;
            this.fromLogin = fromLogin;
        }

        public static SubscriptionAuthenticationActivationTask create(Context ctx,
                                                                      SubscriptionAppSecurity.SubscriptionUserCredentials credential,
                                                                      String code,
                                                                      Security.AsyncSubAuthenticatorHandler<SubscriptionAppSecurity.SubscriptionUserCredentials> delegate,
                                                                      Boolean fromLogin) {
            SubscriptionAuthenticationActivationTask task =
                    new SubscriptionAuthenticationActivationTask(ctx, credential, code, delegate, fromLogin);
            return task;
        }

        @Override
        protected SubscriptionAppSecurity.SubscriptionUserCredentials doInBackground(Void... params) {
            // Sends the credentials together with the activation code through the subscription
            // authenticator's activate call.
            SubscriptionAppSecurity.SubscriptionUserCredentials userCredentials = (SubscriptionAppSecurity.SubscriptionUserCredentials) new SubscriptionAppSecurity.SubscriptionAppUserAuthenticator(ctx).activate(credentials, code);
            return userCredentials;
        }

        @Override
        protected void onPostExecute(SubscriptionAppSecurity.SubscriptionUserCredentials result) {
            // The shared progress dialog is closed before the delegate is told the result.
            MyAlertUtils.MyProgressDialog.getInstance().closeDialog();
            delegate.didSubActive(result, code, fromLogin);
        }
    }

    public static class SubscriptionRegistrationTask
    extends AsyncTask<Void, Void, SubscriptionRegistrationResponse> {

        Context ctx;
        SubscriptionInfo info;
        DialogFragment dialog;

        Security.AsyncSubRegistrationHandler<SubscriptionRegistrationResponse> delegate;

        private SubscriptionRegistrationTask(Context ctx, SubscriptionInfo info, Security.AsyncSubRegistrationHandler<SubscriptionRegistrationResponse> delegate, DialogFragment dialog) {
            this.ctx = ctx;
            this.info = info;
            this.delegate = delegate;
            this.dialog = dialog;
        }

        public static SubscriptionRegistrationTask create(Context ctx, SubscriptionInfo info, Security.AsyncSubRegistrationHandler<SubscriptionRegistrationResponse> delegate, DialogFragment dialog) {
            SubscriptionRegistrationTask task = new SubscriptionRegistrationTask(ctx, info, delegate, dialog);
            return task;
        }

        @Override
        protected SubscriptionRegistrationResponse doInBackground(Void... params) {

            // Blocking signup call with the subscription info, run in the background.
            SubscriptionRegistrationResponse response = new SubscriptionAppSecurity.SubscriptionAppUserAuthenticator(ctx).signup(info);
            return response;

        }

        @Override
        protected void onPostExecute(SubscriptionRegistrationResponse result) {
            try {
                // A NullPointerException while closing the shared progress dialog is ignored, so
                // the delegate is still notified.
                MyAlertUtils.MyProgressDialog.getInstance().closeDialog();
            } catch (NullPointerException e) {

            }
            // The dialog given at creation is handed back with the response.
            delegate.didSubRegistration(result, dialog);
        }
    }
}
