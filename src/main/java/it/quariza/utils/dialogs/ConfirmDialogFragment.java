/*
 * The message travels in the arguments bundle and so survives recreation. The listeners are plain
 * fields that only newInstance sets.
 */
package it.quariza.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import it.quariza.R;

/**
 * Yes/no confirmation. The listeners are kept in the instance, so a dialog rebuilt by the system
 * after recreation only closes on click.
 */
public class ConfirmDialogFragment extends DialogFragment {

	private static final String MESSAGE_KEY = "message";

	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;

	public static ConfirmDialogFragment newInstance(String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		ConfirmDialogFragment fragment = new ConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE_KEY, message);
		fragment.setArguments(args);
		// These fields are not saved. A fragment that the system recreates has them null, and its
		// buttons then only dismiss.
		fragment.positiveListener = positive;
		fragment.negativeListener = negative;
		return fragment;
	}

	public static ConfirmDialogFragment newInstance(Context ctx, int messageRes,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		// The resource is resolved to text here, so the bundle stores the string and not the id.
		return newInstance(ctx.getString(messageRes), positive, negative);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getArguments is non-null only for fragments made through newInstance. A fragment built
		// with the bare constructor throws here.
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(MESSAGE_KEY))
				.setPositiveButton(R.string.yes, positiveListener)
				.setNegativeButton(R.string.no, negativeListener)
				.create();
	}
}
