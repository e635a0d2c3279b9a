/*
 * Builds dialogs for the subscription flow. There are two AlertDialog factories and a single
 * shared ProgressDialog wrapper, so only one busy spinner is up at a time. The factories return
 * dialogs that have been created but not shown.
 */
package it.quariza.subscriptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import it.quariza.R;

public class MyAlertUtils {

    /**
     * The body is the inflated layout, and msg is not put into it. Cancel has a null listener, so
     * it only closes the dialog. The caller must call show().
     */
    public static AlertDialog activationCodeDialog(Context ctx,int resource,String title,String msg, DialogInterface.OnClickListener listener) {

        LayoutInflater factory = LayoutInflater.from(ctx);

        View loginDialogView = factory.inflate(resource, null);


        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(loginDialogView)
                .setPositiveButton(R.string.alert_dialog_ok, listener)
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .create();

        return dialog;
    }

    /**
     * A plain title-and-message alert with a single OK button wired to listener.
     */
    public static AlertDialog busyDialog(Context ctx,String title,String msg, DialogInterface.OnClickListener listener) {

        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.alert_dialog_ok, listener)
                .create();
        return dialog;
    }

    public static class MyProgressDialog {
        /**
         * Static, so one wrapper is shared across all activities.
         */
        private static MyProgressDialog instance;

        private ProgressDialog progressDialog;

        /**
         * Returns the wrapper only while its dialog is on screen, so callers can reach a running
         * spinner to close it. Otherwise it returns null.
         */
        public static MyProgressDialog getInstance() {
            if (instance!=null && instance.getProgressDialog().isShowing())
                return instance;
            else
                return null;
        }

        /**
         * The first call creates and shows the dialog. Later calls show a new one with the given
         * activity and message only if the current one is not showing. Otherwise the existing
         * instance is returned and message is ignored.
         */
        public static MyProgressDialog getInstance(Activity act,String message) {
            if (instance == null) {
                instance = new MyProgressDialog();
                instance.init(act, message);
            } else {
                try {
                    if (!instance.getProgressDialog().isShowing())
                        instance.init(act, message);
                }catch (NullPointerException ex) {
                    // non è stato ancora inizializzato
                }
            }
            return instance;

        }

        public ProgressDialog getProgressDialog() {
            return progressDialog;
        }

        private void init (Activity act,String message) {
            this.progressDialog = ProgressDialog.show(act, null, message);
        }

        /**
         * cancel() closes the dialog but keeps the instance, so the next getInstance(act, msg)
         * shows it again.
         */
        public void closeDialog() {
            if (progressDialog != null)
                progressDialog.cancel();
        }
    }
}
