/*
 * Builds an AlertDialog from values held entirely in the fragment's arguments, so it can be
 * rebuilt after recreation. The newInstance overloads fill those arguments, with 0 meaning an
 * unset resource id, and setFontSize and setGravity add optional styling to the same Bundle.
 * onCreateDialog sets title, message, buttons and an optional custom view, and onStart styles the
 * message view once the dialog exists. Button clicks end in sendResult, which routes the button
 * index to a DialogResultListener or to the target fragment.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A {@link DialogFragment} used for displaying an alert message.
 */
public class MessageDialogFragment extends DialogFragment {

	/**
	 * Stored in arguments by ordinal, so reordering the constants changes how saved dialogs are
	 * read back.
	 */
	public enum DialogStyle {
		INFO, CONFIRMATION
	}

	/**
	 * Used only when auto_dismiss is on; forwards the clicked index, such as
	 * Dialog.BUTTON_POSITIVE, to sendResult.
	 */
	private final class ButtonClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialogInterface, int which) {
			sendResult(which);
		}

	}

	/**
	 * Writes into the arguments from newInstance, so call it afterwards; the value is in pixels,
	 * and 0 leaves the default size.
	 */
	public void setFontSize(float fontSize) {
		getArguments().putFloat("font_size", fontSize);
	}

	/**
	 * Call after newInstance; 0 leaves the message's default gravity.
	 */
	public void setGravity(int gravity) {
		getArguments().putInt("gravity", gravity);
	}

	public void setIconRes(int iconResId) {
		getArguments().putInt("icon_res_id", iconResId);
	}

	public static MessageDialogFragment newInstance(int titleResId, int messageResId,
			int positiveResId, int negativeResId, DialogStyle dialogStyle) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args = new Bundle();

		args.putInt("title_res_id", titleResId);
		args.putInt("message_res_id", messageResId);
		args.putInt("style", dialogStyle.ordinal());
		args.putInt("positive_res_id", positiveResId);
		args.putInt("negative_res_id", negativeResId);

		fragment.setArguments(args);

		return fragment;
	}

	public static MessageDialogFragment newInstance(int titleResId, int messageResId, DialogStyle dialogStyle) {
		return newInstance(titleResId, messageResId, 0, 0, dialogStyle);
	}

	public static MessageDialogFragment newInstance(int messageResId, DialogStyle dialogStyle) {
		return newInstance(0, messageResId, 0, 0, dialogStyle);
	}

	/**
	 * All resource ids are 0, so onCreateDialog uses the char sequences stored here instead.
	 */
	public static MessageDialogFragment newInstance(CharSequence message, DialogStyle dialogStyle) {
		MessageDialogFragment fragment = newInstance(0, 0, 0, 0, dialogStyle);

		Bundle args = fragment.getArguments();
		args.putCharSequence("title", null);
		args.putCharSequence("message", message);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		DialogStyle dialogStyle = DialogStyle.values()[args.getInt("style")];
		// auto_dismiss defaults to true; when false the buttons get no listener here, and onStart
		// takes over their clicks.
		ButtonClickListener buttonClickListener = getArguments().getBoolean("auto_dismiss", true) ?
			new ButtonClickListener() : null;
		int resId;

		// A nonzero resource id wins; otherwise the char sequence under the matching key is used.
		resId = args.getInt("title_res_id");
		if (resId == 0) {
			CharSequence charSequence = args.getCharSequence("title");
			builder.setTitle(charSequence);
		} else {
			builder.setTitle(resId);
		}

		resId = args.getInt("message_res_id");
		if (resId == 0) {
			CharSequence charSequence = args.getCharSequence("message");
			builder.setMessage(charSequence);
		} else {
			builder.setMessage(resId);
		}

		builder.setIcon(args.getInt("icon_res_id"));
		builder.setCancelable(true);

		// CONFIRMATION shows two buttons, defaulting to the platform yes and no strings; INFO
		// shows only a positive button, defaulting to OK, so newInstance(message, INFO) gives a
		// single OK button.
		switch (dialogStyle) {
			case CONFIRMATION: {
				int defaultId;

				resId = args.getInt("positive_res_id");
				defaultId = android.R.string.yes;

				builder.setPositiveButton(resId == 0 ? defaultId : resId, buttonClickListener);

				resId = args.getInt("negative_res_id");
				defaultId = android.R.string.no;

				builder.setNegativeButton(resId == 0 ? defaultId : resId, buttonClickListener);
			}
			break;
			case INFO: {
				resId = args.getInt("positive_res_id");
				builder.setPositiveButton(resId == 0 ? android.R.string.ok : resId, buttonClickListener);
			}
		}

		// Optional custom view; when it holds android.R.id.edit, that field is prefilled from
		// edit_text.
		resId = args.getInt("custom_view_res_id");

		if (resId != 0) {
			View view = LayoutInflater.from(getActivity()).inflate(resId, null);
			builder.setView(view);
			String editText = args.getString("edit_text");

			if (editText != null) {
				EditText e = (EditText) view.findViewById(android.R.id.edit);
				if (e != null) {
					e.setText(editText);
				}
			}
		}

		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();

		// A dialog without a standard message view skips all styling.
		final TextView messageView = (TextView) getDialog().findViewById(android.R.id.message);
		if (messageView == null) {
			return;
		}

		Bundle args = getArguments();
		float textSize = args.getFloat("font_size");
		if (textSize != 0) {
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		int gravity = args.getInt("gravity");
		if (gravity != 0) {
			messageView.setGravity(gravity);
		}

		messageView.setLinksClickable(true);
		messageView.setMovementMethod(LinkMovementMethod.getInstance());

		// A listener set on the Button itself replaces the AlertDialog handler that dismisses, so
		// the dialog stays open after a click.
		if (!getArguments().getBoolean("auto_dismiss", true)) {
			// Without auto dismiss the buttons report their clicks through own listeners.
			final Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
			if (positiveButton != null) {
				positiveButton.setOnClickListener(new IndexClickListener(this, Dialog.BUTTON_POSITIVE));
			}

			final Button negativeButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
			if (negativeButton != null) {
				negativeButton.setOnClickListener(new IndexClickListener(this, Dialog.BUTTON_NEGATIVE));
			}
		}
	}

	/**
	 * Tries the target fragment, then the activity, as a DialogResultListener. Otherwise the
	 * target fragment's onActivityResult gets its request code, RESULT_OK for the positive button
	 * or RESULT_CANCELED for any other index, and no Intent; with no target, the dialog only
	 * dismisses itself.
	 */
	public void sendResult(final int which) {
		DialogResultListener listener = null;

		// Fetch the target listener.
		if (getTargetFragment() instanceof DialogResultListener) {
			listener = (DialogResultListener) getTargetFragment();
		} else {
			if (getActivity() instanceof DialogResultListener) {
				listener = (DialogResultListener) getActivity();
			}
		}

		if (listener == null) {
			Fragment fragment = getTargetFragment();
			// if there is no explicit listener, just delegate the call to the fragment.
			if (fragment != null) {
				final Intent intent = null;
				fragment.onActivityResult(
						getTargetRequestCode(),
						which == Dialog.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
						intent);
			} else {
				dismiss();
			}
		} else {
			listener.onDialogResult(this, which);
		}
	}

}
