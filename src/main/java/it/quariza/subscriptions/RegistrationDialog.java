/*
 * The dialog reads the form into a SubscriptionInfo, runs Validator over it and asks the host's
 * TreeIssuesController to either sign up or show the error map. onAttach takes the listener from
 * the host activity, so both buttons need the fragment to be attached before they are clicked. The
 * window is built without a title.
 */
package it.quariza.subscriptions;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import it.quariza.R;
import it.quariza.treenewsstand.TreeIssuesController;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.treenewsstand.utils.StringUtils;

import java.util.Map;

/**
 * Registration form for a new subscriber. OK validates the fields and hands them to the host's
 * controller, which signs up and dismisses the dialog on success; errors are listed to the user.
 * The host activity must implement NoticeDialogListener, which onAttach enforces.
 */
public class RegistrationDialog extends DialogFragment {

	public interface NoticeDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	NoticeDialogListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.app_user_subscription_registration_dialog, container, false);

		v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The password is read without trimming, unlike the fields that go through text(),
				// and is hashed here, so Validator only ever sees its MD5 hex.
				SubscriptionInfo info = new SubscriptionInfo(text(v, R.id.first_name), text(v, R.id.last_name),
						text(v, R.id.company), text(v, R.id.address), text(v, R.id.zip_code), text(v, R.id.city),
						text(v, R.id.country), text(v, R.id.email), StringUtils.MD5Encode(
						((EditText) v.findViewById(R.id.password)).getText().toString()));
				// An empty map means every check passed; only then is the sign-up attempted.
				Map<Integer, String> errors = Validator.validate(info, getActivity());
				TreeIssuesController controller = TreeIssuesQuariZaActivity.getController(getActivity());
				if (errors.isEmpty()) {
					controller.handleSubscriptionSigninEntered(info, RegistrationDialog.this);
				} else {
					controller.showRegistrationErrors(errors);
				}
				// The listener hears of every OK click, whether validation passed or failed.
				mListener.onDialogPositiveClick(RegistrationDialog.this);
			}
		});

		v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mListener.onDialogNegativeClick(RegistrationDialog.this);
			}
		});
		return v;
	}

	/**
	 * The id must name an EditText in the inflated layout, or the cast fails. Trimming turns a
	 * field of only spaces into an empty string.
	 */
	private static String text(View root, int id) {
		return ((EditText) root.findViewById(id)).getText().toString().trim();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature has to be requested before content is set on the window, so it is done
		// here, before the fragment's view is attached.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The exception is rethrown so that its message names the host activity that lacks the
			// interface.
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}
}
