/*
 * Declares the network contract the app uses for its back end. It covers the issue list, online
 * messages, in-app keys, registration, notification tokens, promo codes, URL shortening, video URL
 * decoding, and image and package downloads. Methods that return a value work synchronously. The
 * others report through callback types nested in WebServicesImpl, so callers and implementers both
 * depend on that class. A reply delegate can be attached once, and it is itself a reply handler
 * that can wrap other handlers.
 */
package it.quariza.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.ImageView;

import it.quariza.entities.Magazine;
import it.quariza.market.Store;
import it.quariza.treenewsstand.utils.CallbackUtils;
import it.quariza.treenewsstand.utils.Reply;

public interface WebServices {

    public Bitmap getCachedBitmap(String key);

    public void clearMemoryCache();

    public void attachOnServiceReplyDelegate(final OnServiceReplyDelegate onServiceReplyDelegate);

    public void checkOnlineMessage(Context context, String bundleIdentifier, String appVersion, WebServicesImpl.OnServiceReply onServiceReply);

    public void getInappKey(Context context, String bundleIdentifier, Store.WSKeyDelegate delegate);

    public void getIssuesList(Context context, String bundleIdentifier, WebServicesImpl.OnServiceReply onServiceReply);

    public boolean appRegistration(Context context, String deviceToken);

    public String shortUrl(String completeUrl, Activity activity);

    public void sendNotificationTokenInfo(Context context, String deviceToken, String platform);

    public void sendNotificationTokenInfoUnregister(Context context, String deviceToken, String platform);

    public String checkPromoCodeSync(Context context, String token, String userID);

    /**
     * The callback gets the bitmap together with a Reply.Type in a single Pair, so one call
     * reports both the image and the kind of outcome.
     */
    public void downloadImage(Context context, String url, WebServicesImpl.ImageMagazine imageMagazine, final CallbackUtils.Callback<Pair<Bitmap, Reply.Type>> callback);

    public void downloadImage(Context context, String imageURL, ImageView imageView);

    /**
     * Returns the running AsyncTask, so the caller can hold it or cancel it; progress goes to the
     * delegate.
     */
    public AsyncTask<?, ?, ?> downloadPackageForMagazineAsync(Context context, String viewerCode, Magazine mag, String engine, WebServicesImpl.DownloadMagazinePackageDelegate onDownloadMagazinePackage);

    /**
     * Asynchronous counterpart of downloadImageForMagazineSync: the result goes to
     * onImageDownloaded instead of being returned.
     */
    public void downloadImageForMagazineAsync(Context context, WebServicesImpl.ImageMagazine imageMagazine, Magazine mag, WebServicesImpl.OnImageDownloaded onImageDownloaded);

    public Bitmap downloadImageForMagazineSync(Context context, WebServicesImpl.ImageMagazine imageMagazine, Magazine mag);

    /**
     * Same inputs as downloadPackageForMagazineAsync, but it hands back a ProgressDialog instead
     * of the task, and completion goes to onFileDownloaded.
     */
    public ProgressDialog modalDownloadPackageForMagazineAsync(Context context, String viewerCode, Magazine mag, String engine, WebServicesImpl.OnFileDownloaded onFileDownloaded);

    public String decodeVideoUrl(Context c, String urlString);

    /**
     * A delegate is an OnServiceReply in its own right. wrap takes another handler and returns the
     * OnServiceReply that should receive replies in place of replyTo.
     */
    public interface OnServiceReplyDelegate extends WebServicesImpl.OnServiceReply {
        public WebServicesImpl.OnServiceReply wrap(WebServicesImpl.OnServiceReply replyTo);
    }

}
