/*
 * Shows a fixed message about scheduled tasks in a custom-styled dialog with one dismiss button.
 * The dialog ignores touches outside it, and the content activity helper converts the button label
 * to upper case. The fragment is the button listener, but its onClick does nothing, so the button
 * only closes the dialog.
 */
package com.fenvetra.android.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

/**
 * Displays a dialog fragment relating to Scheduled Tasks.
 */

@SuppressLint("InflateParams")
public class WolframCloudScheduledTaskDialogFragment extends DialogFragment
		implements DialogInterface.OnClickListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();

		AlertDialog messageAndButtonDialog = new AlertDialog.Builder(activity,
				R.style.CustomAlertDialogStyle)
				.setMessage(R.string.scheduled_tasks_dialog_fragment_message)
				.setPositiveButton(R.string.dismiss, this).create();
		messageAndButtonDialog.setCanceledOnTouchOutside(false);
		WolframCloudContentActivity
				.convertAlertDialogButtonLabelToUpperCase(messageAndButtonDialog);
		return messageAndButtonDialog;
	}

	/**
	 * Kept empty: the AlertDialog closes itself when its button is pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
