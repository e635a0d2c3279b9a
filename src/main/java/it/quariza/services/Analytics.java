/*
 * Sends Google Analytics hits through the shared EasyTracker. The constructor binds the tracker to
 * the given account ID and reads the app name. trackPageView and trackEvent both use that tracker,
 * so the constructor must run before either of them.
 */
package it.quariza.services;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.quariza.R;

public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    Context mContext;
    EasyTracker mTracker;
    String appName;

    public Analytics(String accountID, int dispatchSeconds, Context context) {
        this.mContext = context;
        try {
            appName = mContext.getResources().getString(R.string.app_name);
            mTracker = EasyTracker.getInstance(context);
            mTracker.set("&tid", accountID);
        } catch (Exception e) {

        }
    }

    public void trackPageView(String page) {
        // The screen name is set on the tracker before the app-view hit is built. For example,
        // page "home" is sent as /android/<app name>/home.
        mTracker.set("&cd", "/android/" + appName + "/" + page);
        mTracker.send(MapBuilder.createAppView().build());
    }

    public void trackEvent(String category, String action, String label, long value) {
        mTracker.send(MapBuilder.createEvent(category, action, label, value).build());
    }

}
