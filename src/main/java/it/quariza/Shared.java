/*
 * Gives the app's parts one place to get process-wide objects: the newsstand, web services, two
 * video views, the text store and the tree model. Each getter first gets the Application from
 * AppHolder. If that Application implements SharedResource, the getter delegates to it; otherwise
 * it uses SharedFallbackEnum for the newsstand, web services and video views, and returns null for
 * the text store and tree model. The Activity-based getters refresh the stored application from
 * the activity. The Context-only getters read what setup stored and throw if setup has not run
 * yet.
 */
package it.quariza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.VideoView;

import it.quariza.newsstand.Newsstand;
import it.quariza.newsstand.NewsstandImpl;
import it.quariza.searcher.TextStore;
import it.quariza.services.WebServices;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.TreeNewsstand;

/**
 * The parts of the app gonna share, while the app is running, objects like 
 * the Newsstand, the webservices or the bitmapCache
 */
public class Shared {

	public static void setup(Application app) {
		AppHolder.SHARED.setup(app);
	}

	/**
	 * Resolves the application from act, which also refreshes the holder, and asks it for the
	 * newsstand when it implements SharedResource; otherwise the fallback builds a NewsstandImpl
	 * with the first activity that asks and returns that same object afterwards.
	 */
	public static Newsstand getNewsstand(Activity act) {
		Application app = AppHolder.SHARED.getApp(act);
		if (app instanceof SharedResource) {
			SharedResource sharedResource = (SharedResource)app;
			return sharedResource.sharedNewsstand(act);
		}							
		return SharedFallbackEnum.SHARED.sharedNewsstand(act);
	}

	public static WebServices getWebServices(Activity act) {
		Application app = AppHolder.SHARED.getApp(act);
		if (app instanceof SharedResource) {
			SharedResource sharedResource = (SharedResource)app;
			return sharedResource.sharedWebServices(act);
		}				
		return SharedFallbackEnum.SHARED.sharedWebServices(act);
    }
    
    /**
     * Unlike the Activity overload, this reads the application stored by setup, so it throws
     * IllegalStateException when setup has not run; ctx is only passed through to the provider.
     */
    public static WebServices getWebServices(Context ctx) {
		Application app = AppHolder.SHARED.getApp();
		if (app instanceof SharedResource) {
			SharedResource sharedResource = (SharedResource)app;
			return sharedResource.sharedWebServices(ctx);
		}				
		return SharedFallbackEnum.SHARED.sharedWebServices(ctx);
	}	

	/**
	 * ctx must be an Activity, because it is cast to reach its application; any other Context
	 * fails with ClassCastException before a view is built.
	 */
	public static VideoView getVideoView(Context ctx) {
		Application app = AppHolder.SHARED.getApp((Activity)ctx);
		if (app instanceof SharedResource) {
			SharedResource sharedResource = (SharedResource)app;
			return sharedResource.sharedVideoView(ctx);
		}			
		return SharedFallbackEnum.SHARED.sharedVideoView(ctx);
	}

	public static VideoView getEmbeddedVideoView(Context ctx) {
		Application app = AppHolder.SHARED.getApp((Activity)ctx);
		if (app instanceof SharedResource) {
			SharedResource sharedResource = (SharedResource)app;
			return sharedResource.sharedEmbeddedVideoView(ctx);
		}			
		return SharedFallbackEnum.SHARED.sharedEmbeddedVideoView(ctx);
	}
    
    /**
     * Returns null when the application does not implement SharedResource, since no fallback store
     * is used here; it needs setup to have run first.
     */
    public static TextStore getTextStore(Context ctx) {
		Application app = AppHolder.SHARED.getApp();
		TextStore textStore = null;
		if (app instanceof SharedResource) {
			SharedResource sharedResource = (SharedResource)app;
			textStore = sharedResource.sharedTextStore();
		}				
		return textStore;
    }

	/**
	 * Returns null in the same case as getTextStore; the fallback's own treeModel field is not
	 * consulted here.
	 */
	public static TreeNewsstand.TreeNewsstandModel getTreeModel(Activity act) {
		Application app = AppHolder.SHARED.getApp(act);
		TreeNewsstand.TreeNewsstandModel model = null;
		if (app instanceof SharedResource) {
			SharedResource sharedResource = (SharedResource)app;
			model = sharedResource.sharedTreeModel();
		}
		return model;
	}

	/**
	 * Single-constant enum holding the one Application reference that every getter reads.
	 */
	private static enum AppHolder {
		SHARED;

		Application app;

		public Application getApp() {
			if(app == null)
				throw new IllegalStateException("App not set yet?!?!?!");
			return app;
		}

		/**
		 * Overwrites the stored application with the activity's, so callers that pass an activity
		 * work even before setup.
		 */
		public Application getApp(Activity act) {
			setApp(act.getApplication());	
			return app;
		}

		private void setApp(Application app) {
			this.app = app;
		}

		public void setup(Application app) {
			this.app = app;
		}
	}

	public interface SharedResource {
		/**
		 * this method must not ever return null
		 * @param act the activity asking for the shared reference
		 * @return the Newsstand shared instance
		 */
		Newsstand sharedNewsstand(Activity act);
		WebServices sharedWebServices(Context ctx);
		VideoView sharedVideoView(Context ctx);
        VideoView sharedEmbeddedVideoView(Context ctx);
		TextStore sharedTextStore();
		TreeNewsstand.TreeNewsstandModel sharedTreeModel();
	}

	public interface SharedBitmapCache {
		void clearCache();
	}

	/**
	 * Lazily built singletons that live as long as the process. Each object is created with the
	 * first context that asks and is then handed to every later caller; the video views are
	 * rebuilt when a different context asks.
	 */
	public static enum SharedFallbackEnum implements SharedResource {
		SHARED;

		private Newsstand mNewsstand;
		/**
		 * On a single-constant enum these static fields act like the instance field mNewsstand:
		 * one value for the whole process.
		 */
		private static WebServices mWebServices;
		private static VideoView mVideoView;
		private static VideoView mEmbeddedVideoView;

		private final TreeNewsstand.TreeNewsstandModel treeModel = new TreeNewsstand.TreeNewsstandModel();

		@Override
		public Newsstand sharedNewsstand(Activity act) {
			if (mNewsstand == null) {
				mNewsstand = new NewsstandImpl(act);
			}
			return mNewsstand;
		}

		@Override
		public WebServices sharedWebServices(Context ctx) {
			if (mWebServices == null) {
				mWebServices = new WebServicesImpl();
			}
			return mWebServices;
		}
		
		@Override
		public VideoView sharedVideoView(Context ctx) {
			if (mVideoView == null || mVideoView.getContext() != ctx) {
				mVideoView = new VideoView(ctx);
			}
			return mVideoView;
		}

		@Override
		public VideoView sharedEmbeddedVideoView(Context ctx) {
			if (mEmbeddedVideoView == null || mEmbeddedVideoView.getContext() != ctx) {
				mEmbeddedVideoView = new VideoView(ctx);
			}
			return mEmbeddedVideoView;
		}
		
		@Override
		public TextStore sharedTextStore() {
			// The fallback has no text store, so callers get null.
			return null;
		}

		@Override
		public TreeNewsstand.TreeNewsstandModel sharedTreeModel() {
			return null;
		}
	}
}
