/*
 * Base for pluggable info providers, built by reflection from a class name held in the
 * "info_class" string resource. gcmInfoFactory loads that class and calls its public no-argument
 * constructor, returning null on any failure. getAndSendInfo must run before getContext, because
 * it stores the caller's context weakly.
 */
package it.quariza.info;

import android.content.Context;
import android.util.Log;

import it.quariza.utils.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

/**
 * Base class for info providers; the concrete class is named by the
 * "info_class" string resource.
 */
public abstract class Info {

    WeakReference<Context> context;

    public void getAndSendInfo(final String project_number, Context act) {
        context = new WeakReference<>(act);
    }

    protected Context getContext() {
        try {
            // Returns null once the context has been collected; before getAndSendInfo the field is
            // null, and the resulting exception becomes IllegalStateException.
            return context.get();
        } catch (Exception ex) {
            throw new IllegalStateException();
        }
    }

    @SuppressWarnings("unchecked")
    public static Info gcmInfoFactory(Context act) {
        Integer intgr = Utils.Reflection.getResource(act, "info_class", Utils.Reflection.ReflectionResourceType.STRING);
        if (intgr != null) {
            String classStoreName = act.getString(intgr);
            try {
                if (classStoreName != null) {
                    Class storeKlazz = Class.forName(classStoreName);
                    if (storeKlazz != null) {
                        Constructor constructor = storeKlazz.getConstructor();
                        if (constructor != null) {
                            return (Info)constructor.newInstance();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("INFO", "initialization of info class " + classStoreName + " failed", ex);
            }
        }
        return null;
    }
}
