/*
 * Builds one-button alert dialogs for an Activity. The first variant only creates the dialog,
 * while the centered variant shows it at once so that its message view exists and can be
 * re-aligned.
 */
package it.quariza.treenewsstand.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.TextView;

import it.quariza.R;

public class AlertUtils {
	/**
	 * Show a simple AlertDialog with One button.
	 */
	public static AlertDialog simpleAlertDialog(Activity activity, String title, String msg){
		// The dialog is not cancelable, so the back key cannot dismiss it. OK has no listener and
		// just closes the dialog. The caller must still call show().
		AlertDialog alert = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.alert_dialog_ok, null).setCancelable(false).setNegativeButton(null, null).create();
		return alert;
	}
	
	/**
	 * Show a simple AlertDialog with One button, that centers the text.
	 */
	public static AlertDialog simpleAlertDialog_center(Activity activity, String title, String msg){
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(title);
		b.setMessage(msg);
		b.setPositiveButton(R.string.alert_dialog_ok, null);
		// show() must come before findViewById, because the message TextView only exists once the
		// dialog is shown. Unlike the first variant, this dialog stays cancelable.
		AlertDialog d = b.show();
		((TextView)d.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		return d;
	}
}
