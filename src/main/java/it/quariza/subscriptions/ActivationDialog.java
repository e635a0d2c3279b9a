/*
 * A dialog fragment for entering an activation code. The field is prefilled with the value given
 * to setCode, and the soft keyboard is forced open when the view is built. OK and Cancel are
 * passed to the host activity, which onAttach requires to implement
 * NoticeActivationDialogListener. setCode and setFromLogin must be called before the view is
 * created or OK is tapped. The typed text is not read here; only the fragment is handed to the
 * listener.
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
import android.widget.EditText;

import it.quariza.R;

public class ActivationDialog extends DialogFragment {

    public interface NoticeActivationDialogListener {
        void onDialogActivationPositiveClick(DialogFragment dialog, Boolean fromLogin);

        void onDialogActivationNegativeClick(DialogFragment dialog);
    }

    /**
     * Assigned in onAttach, so it is null until the fragment is attached.
     */
    NoticeActivationDialogListener mListener;

    /**
     * Initial text for the code field; it is only used if set before onCreateView.
     */
    String code = "";
    /**
     * Passed back unchanged with the positive click.
     */
    private Boolean fromLogin = false;

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.app_user_subscription_activation_dialog, container, false);

        Button ok_btn = (Button) v.findViewById(R.id.ok);
        Button cancel_btn = (Button) v.findViewById(R.id.cancel);

        EditText code = (EditText) v.findViewById(R.id.code);
        // The local EditText shadows the field, so this.code is needed to reach the stored string.
        code.setText(this.code);
        ok_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onDialogActivationPositiveClick(ActivationDialog.this, fromLogin);
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Cancel hides the keyboard before notifying the listener. Neither button
                // dismisses the dialog here; that is left to the host.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                mListener.onDialogActivationNegativeClick(ActivationDialog.this);
            }
        });

        // Forces the keyboard open as soon as the view is built, ready for typing.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set. That is why it
        // is done here and not in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener fails at attach time instead of on the first
        // click.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeActivationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    public void setFromLogin(boolean fromLogin) {
        this.fromLogin = fromLogin;
    }
}
