/*
 * Builds an indeterminate progress dialog from arguments. Both factories store the cancelable
 * flag, and newInstance also stores a message resource id. onCreateDialog rebuilds the dialog from
 * those arguments every time it is created.
 */
package app.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An indeterminate progress dialog with an optional message.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * This factory builds on newInstanceWithoutMessage and adds "message_id", so both variants
     * share the same argument keys.
     */
    public static ProgressDialogFragment newInstance(int messageResId, boolean cancelable) {
        ProgressDialogFragment f = newInstanceWithoutMessage(cancelable);
        f.getArguments().putInt("message_id", messageResId);
        return f;
    }

    public static ProgressDialogFragment newInstanceWithoutMessage(boolean cancelable) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("cancelable", cancelable);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancelability is taken from the arguments, so it is applied again whenever the dialog is
        // recreated.
        setCancelable(getArguments().getBoolean("cancelable"));
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        // getInt returns 0 when the key is missing, which is how the message-less variant skips
        // setMessage. A message id of 0 is treated as no message.
        int messageId = getArguments().getInt("message_id");
        if (messageId != 0) {
            dialog.setMessage(getString(messageId));
        }
        return dialog;
    }
}
