/*
 * Application object that hands out shared, lazily created services to activities. onCreate
 * switches on an on-disk HTTP cache before the base setup runs. The newsstand, web services and
 * text store are each built on first request and then reused. The tree model is one instance made
 * with the application. Video views are rebuilt whenever a different context asks.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.content.Context;
import android.widget.VideoView;

import it.quariza.QuariZaApplication;
import it.quariza.Shared;
import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.newsstand.Newsstand;
import it.quariza.newsstand.NewsstandImpl;
import it.quariza.pdf.PdfCore;
import it.quariza.searcher.TextStore;
import it.quariza.services.WebServices;
import it.quariza.treenewsstand.legacy.LegacyCoverDelegate;
import it.quariza.treenewsstand.utils.CacheUtils;

public class TreeQuarizaApplication extends QuariZaApplication implements Shared.SharedResource,
   Shared.SharedBitmapCache {

   private TextStore textStore = null;

   private Newsstand mNewsstand;
   private static WebServices mWebServices;

   private final TreeNewsstand.TreeNewsstandModel treeModel = new TreeNewsstand.TreeNewsstandModel();

   private static VideoView mVideoView;


   private static VideoView mEmbeddedVideoView;

   @Override
   public void onCreate () {

      try {
         // Cache lives in a "httpCache" folder under the app files directory, capped at
         // 128*1024*1024 = 134,217,728 bytes; a failure is only printed and startup goes on
         // without it.
         CacheUtils.cacheOn (getFilesDir ().toString (), "httpCache", 128*1024*1024);
      }
      catch (Exception e) {
         e.printStackTrace ();
      }
      // Runs after the cache setup, so the cache is already switched on when the base onCreate
      // runs.
      super.onCreate ();
   }

   @Override
   public Newsstand sharedNewsstand (Activity act) {
      // se mNewsstand e' null, istanzio un oggetto di tipo NewsstandImpl
      if (mNewsstand == null)
         mNewsstand = new NewsstandImpl (act);

      return mNewsstand;
   }

   @Override
   public WebServices sharedWebServices(Context ctx) {
      // se mWebServices e' null, istanzio un oggetto di tipo TreeWebServicesImpl
      if (mWebServices == null && ctx instanceof BackStage) {
         setupImageLoader();
         mWebServices = new TreeWebServicesImpl ((BackStage) ctx);
         // Must follow the assignment, because clearCache dereferences mWebServices.
         clearCache ();
      }
      return mWebServices;
   }

   /**
    * Empty hook, called once just before the web services object is built.
    */
   protected void setupImageLoader(){
   }

   @Override
   public void clearCache () {
      mWebServices.clearMemoryCache ();
   }

   @Override
   public VideoView sharedEmbeddedVideoView (Context ctx){
	// A cached view is reused only for the same context, so the caller always gets a view bound to
	// its own context.
	if (mEmbeddedVideoView == null || mEmbeddedVideoView.getContext () != ctx)
	   mEmbeddedVideoView = new VideoView (ctx);

	return mEmbeddedVideoView;
   }

   @Override
   public CoverDialogActivity.CoverDialogDelegate createCoverDialogDelegate () {
      return new LegacyCoverDelegate ();
   }

   @Override
   public TextStore sharedTextStore () {
      if (textStore == null) {
         // Created from the factory on the first call. Later calls reuse it.
         textStore = PdfCore.Factories.createTextStoreFactory (getApplicationContext ())
            .create ();
      }
      return textStore;
   }

   @Override
   public VideoView sharedVideoView (Context ctx) {
      if (mVideoView == null || mVideoView.getContext () != ctx)
         mVideoView = new VideoView (ctx);

      return mVideoView;
   }

   @Override
   public TreeNewsstand.TreeNewsstandModel sharedTreeModel () {
      // Same instance on every call, created when the application object is constructed.
      return treeModel;
   }
}
