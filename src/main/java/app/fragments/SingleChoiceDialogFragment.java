/*
 * Shows a single-choice list dialog built from the "items", "position" and "title_id" arguments
 * and reports the chosen item. On OK, confirm compares the checked position with the initial one.
 * If the hosting activity implements ChoiceListener, confirm calls it; otherwise it calls the
 * target fragment's onActivityResult with the position as result code. Cancelling follows the same
 * two routes and reports no change.
 */
package app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.List;

public class SingleChoiceDialogFragment extends DialogFragment
{
	public interface ChoiceListener
	{
		void onConfirmed(SingleChoiceDialogFragment dialog, int position, boolean changed);

		void onCancelled(SingleChoiceDialogFragment dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();

		List<String> items = args.getStringArrayList("items");
		String[] itemsArray = items.toArray(new String[items.size()]);

		// -1 leaves no item checked at first.
		int position = args.getInt("position", -1);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(args.getInt("title_id"))
			.setCancelable(true)
			.setSingleChoiceItems(
				itemsArray,
				position,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();

						select(position);
					}
				})
			.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
						confirm(position);
					}
				});

		return builder.create();
	}

	public void select(int position)
	{
		throw null;
	}

	public void confirm(int position)
	{
		Bundle args = getArguments();
		int defaultPosition = args.getInt("position", -1);

		// E.g. an initial position of 2 with 2 checked gives false; with 4 checked it gives true.
		boolean changed = defaultPosition != position;

		final ChoiceListener listener = this.getActivity() instanceof ChoiceListener
			? (ChoiceListener)this.getActivity() : null;

		// Without a listener, the position travels as the result code and "changed" as an extra,
		// and the dialog is then dismissed.
		if (listener == null)
		{
			Intent data = new Intent();
			data.putExtra("changed", changed);

			Fragment target = getTargetFragment();
			if (target != null)
			{
				target.onActivityResult(getTargetRequestCode(), position, data);
			}

			dismiss();
		}
		else
		{
			// The dialog is not dismissed on this path.
			listener.onConfirmed(SingleChoiceDialogFragment.this, position, changed);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The same routing as confirm, with changed always false.
		final ChoiceListener listener = this.getActivity() instanceof ChoiceListener
			? (ChoiceListener)this.getActivity() : null;

		if (listener == null)
		{
			Intent data = new Intent();
			data.putExtra("changed", false);

			Fragment target = getTargetFragment();
			if (target != null)
			{
				// the result code carries the selected position; -1 means none
				target.onActivityResult(getTargetRequestCode(), -1, data);
			}

			dismiss();
		}
		else
		{
			listener.onCancelled(this);
		}
	}
}
