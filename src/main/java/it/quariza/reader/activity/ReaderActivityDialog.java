/*
 * Shows the reader's alert dialogs: two error dialogs whose button ends the host activity, and a
 * non-cancellable trial notice whose instance is kept so callers can ask whether it is still on
 * screen. All three are built from one AlertDialog.Builder held in a field, which the trial method
 * configures with title, message and button before creating its dialog.
 */
package it.quariza.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.quariza.R;

public class ReaderActivityDialog extends ReaderActivityAttachment {
    /**
     * Set only by trialDialog_Showing; it stays null until then, which isTrialDialogShowing treats
     * as not showing.
     */
    private AlertDialog trialDialog;
    //Builder degli Alert
    private AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());

    //Costruttore
    public ReaderActivityDialog(Context context) {
        super(context);
    }

    /* ******************* ALERT-DIALOGS SHOWING *************** */

    //Mostra un dialogo in cui dichiara di non poter aprire il magazine
    public void shouldNotOpenMagazineDialog_Showing() {
        AlertDialog alert = alertBuilder.create();
        // Not cancellable, so back or an outside touch cannot dismiss it; the OK button is the
        // only way out, and it closes the activity.
        alert.setCancelable(false);

        String message = getActivity().getResources().getString(R.string.should_not_open_dialog);

        alert.setMessage(message);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        alert.show();
    }

    //Mostra un dialogo in cui dichiara il fallimento dell'apertura del magazine
    public void openMagazineFailedDialog_Showing() {
        AlertDialog alert = alertBuilder.create();
        alert.setTitle(R.string.open_failed);

        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        alert.show();
    }
    /* ******************* ALERT-DIALOGS SHOWING - END *************** */


    /* ******************* TRIAL ******************** */
    public void trialDialog_Showing() {
        alertBuilder.setTitle(getActivity().getResources().getString(R.string.trial_title));

        String message = getActivity().getResources().getString(R.string.trial_message);
        // The builder setters chain, so title, message, the non-cancellable flag and the button
        // are all on the builder before create() below.
        alertBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface xdialog, int id) {
                        // Cancelling only dismisses the notice; unlike the error dialogs, the
                        // activity stays open.
                        xdialog.cancel();
                    }
                });
        trialDialog = alertBuilder.create();
        trialDialog.show();
    }

    //Controlla se il dialog di trial è in esecuzione
    public boolean isTrialDialogShowing() {

        if( trialDialog != null )
            return trialDialog.isShowing();
        else
            return false;
    }

}
