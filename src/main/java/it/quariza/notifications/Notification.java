/*
 * Builds and describes a notification service whose concrete class is picked at run time.
 * notificationFactory reads a class name from the string resource notification_class and
 * instantiates it through its public constructor that takes an Application. Subclasses implement
 * init, start and stop, and reach the Application through getApplication until tearDown clears it.
 * Whether notifications are on is kept in the default shared preferences as a string under the key
 * NOTIFICATION ENABLED.
 */
package it.quariza.notifications;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

import java.lang.reflect.Constructor;

public abstract class Notification {

    Application mApp = null;

    /**
     * Resolves the class by name, then calls its Application constructor. Any failure is logged
     * and ends in the final return null, so callers must handle null: a missing class, no matching
     * public constructor, a throwing constructor, or a class that is not a Notification and so
     * fails the cast.
     */
    public static Notification notificationFactory(Application app) {
        Integer notificationResource = Utils.Reflection.getResource(app.getApplicationContext(), "notification_class", Utils.Reflection.ReflectionResourceType.STRING);
        if(notificationResource != null) {
            String classNotificationName = app.getApplicationContext().getString(notificationResource);
            if (classNotificationName != null) {
                try {
                    Class<?> delegateClazz = Class.forName(classNotificationName);
                    if (delegateClazz != null) {
                        Constructor<?> delegateConstructor = delegateClazz.getConstructor(Application.class);
                        if (delegateConstructor != null) {
                            return (Notification) delegateConstructor.newInstance(app);
                        }
                    }
                } catch (Exception e)
                {
                    DLog.d("DELEGATE", "delegate initialization");
                }
            }
        }
        return null;
    }

    public Notification(Application app) {
        super();
        mApp = app;
    }

    protected Application getApplication() {
        return mApp;
    }

    protected void tearDown() {
        mApp = null;
    }

    public abstract void startNotificationService();

    public abstract void stopNotificationService();

    public abstract void initService();


    /**
     * Returns the stored string and defaults to "true" when nothing was saved yet, so callers
     * compare strings rather than booleans.
     */
    public String isEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("NOTIFICATION ENABLED", "true");
    }

    public void setEnabled(Context context, String enable) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString("NOTIFICATION ENABLED", enable);
        // commit writes synchronously, so the value is persisted before this method returns.
        prefs.commit();
    }

}
