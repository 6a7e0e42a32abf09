/*
 * A one-method callback that takes a dialog fragment and an int result code.
 */
package app.fragments;

import android.support.v4.app.DialogFragment;

public interface DialogResultListener {
    void onDialogResult(DialogFragment dialog, int resultCode);
}
