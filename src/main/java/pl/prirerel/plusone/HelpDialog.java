package pl.prirerel.plusone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Explains how to play. Close is handed to the host, which tracks it.
 */
public class HelpDialog extends DialogFragment {

	HelpDialogListener mHelpDialogListener;

	//Empty constructor
	public HelpDialog() {}

	/**
	 * Interface so Main.java can respond to clicks in this dialog fragment
	 */
	public interface HelpDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			mHelpDialogListener = (HelpDialogListener) activity;

		} catch (ClassCastException e) {

			throw new ClassCastException(activity.toString() + " must implement HelpDialogListener");

		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.help)
		.setMessage(R.string.help_text)
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				mHelpDialogListener.onDialogPositiveClick(HelpDialog.this);

			}
		});

		return builder.create();

	}

}
