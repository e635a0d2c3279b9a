/*
 * Base for helpers that reach back to a ReaderActivity through a weak reference, failing with
 * IllegalStateException once it is gone or if the context is some other kind.
 */
package it.quariza.reader.activity;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Base class for Activity attachments.
 */
public abstract class ReaderActivityAttachment {

    /**
     * A weak reference, so an attachment does not keep the activity in memory.
     */
    private WeakReference<Context> context;

    public ReaderActivityAttachment(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    public Activity getActivity() {
        // The cast cannot fail, because getContext returns only a ReaderActivity or throws.
        Context c = getContext();
        return (Activity) c;
    }

    public Context getContext() {
        if (context != null) {
            final Context c = context.get();
            // Any other context type, or one already collected, ends in the exception below.
            if (c instanceof ReaderActivity) {
                return c;
            }
        }
        throw new IllegalStateException("Da chiamare dopo l'onStart dell'activity");
    }
}
