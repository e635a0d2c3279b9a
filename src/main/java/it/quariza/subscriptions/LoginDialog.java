/*
 * A dialog fragment for logging in to a subscription. The username field is prefilled from the
 * static stored username when that is not empty, and the soft keyboard is forced open. OK and
 * Cancel are forwarded to the host activity, which onAttach requires to implement
 * LoginNoticeDialogListener. The credentials typed in are not read here; only the fragment is
 * passed along.
 */
package it.quariza.subscriptions;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import it.quariza.R;
import it.quariza.treenewsstand.TreeIssuesController;

public class LoginDialog extends DialogFragment {

    public interface LoginNoticeDialogListener {
        void onDialogLoginPositiveClick(DialogFragment dialog);

        void onDialogLoginNegativeClick(DialogFragment dialog);
    }

    /**
     * Set in onAttach; null until the fragment is attached.
     */
    LoginNoticeDialogListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.app_user_subscription_login_dialog, container, false);

        Button ok_btn = (Button) v.findViewById(R.id.ok);
        Button cancel_btn = (Button) v.findViewById(R.id.cancel);

        // Prefill happens only for a non-empty stored username. Otherwise the field keeps the
        // layout's default text.
        if (!TreeIssuesController.STORED_USERNAME_SUBSCRIPTION.isEmpty()){
            TextView user_name = (TextView) v.findViewById(R.id.username);
            user_name.setText(TreeIssuesController.STORED_USERNAME_SUBSCRIPTION);
        }
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK does not dismiss the dialog itself; the listener decides what happens next.
                mListener.onDialogLoginPositiveClick(LoginDialog.this);
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Hides the keyboard that was forced open in onCreateView, then notifies the host.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                mListener.onDialogLoginNegativeClick(LoginDialog.this);

            }
        });

        // Forces the keyboard up as soon as the view is built, ready for input.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog content is set, which is why it is done in
        // onCreateDialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Activity activity) {
        // A host without the listener interface fails at attach time with a ClassCastException.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (LoginNoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }





}
