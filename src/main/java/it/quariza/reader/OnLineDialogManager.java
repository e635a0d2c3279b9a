/*
 * Static helpers for online content: a substring test that flags a string as a URL, and two ways
 * to tell the user they are offline, a fixed-size dialog or a long toast.
 */
package it.quariza.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import it.quariza.R;

public class OnLineDialogManager {

	public static boolean isAnUrl(String value) {

		// Plain substring check in all-upper or all-lower case only, so mixed case such as "Http"
		// is not matched. A null value gives false.
		boolean ris = false;
		if (value != null)
			if (value.contains("HTTP") || value.contains("RTSP") || value.contains("http") || value.contains("rtsp"))
				ris = true;
			else
				ris = false;
		return ris;
	}
	
	public static boolean isAnUrl(Uri uri) {
		return isAnUrl(uri.toString());
	}
	
	public static void showOffLineDialog(Context context) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).setPositiveButton(R.string.alert_dialog_ok, null).setCancelable(false).setNegativeButton(null, null);
		// The context is cast to Activity to reach its inflater, so it must be one.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.custom_dialog_offline, null);
		dialogBuilder.setView(dialogView);
		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
		// The size is applied after show(), as 400 by 200 pixels.
		alertDialog.getWindow().setLayout(400, 200);
	}
	
	public static void showOffLineToast(Context context) {
		Toast.makeText(context, context.getString(R.string.offlinemessage), Toast.LENGTH_LONG).show();
	}
}
