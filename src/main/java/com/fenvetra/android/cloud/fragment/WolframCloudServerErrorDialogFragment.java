/*
 * Shows a server error whose title and message are supplied by the caller. newInstance puts both
 * strings into the arguments, onCreate reads them back into fields, and onCreateDialog builds a
 * custom-styled dialog with one dismiss button. Keeping the strings in the arguments rather than
 * in fields alone means a recreated fragment still shows them.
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
 * Displays a dialog fragment relating to a server error.
 */

@SuppressLint("InflateParams")
public class WolframCloudServerErrorDialogFragment extends DialogFragment
		implements DialogInterface.OnClickListener {
	private String mMessage;
	private String mTitle;

	/**
	 * Argument keys shared by newInstance and onCreate; they must stay the same in both places.
	 */
	private static String MESSAGE = "message";
	private static String TITLE = "title";

	/**
	 * Creates a new instance of a {@code WolframCloudServerErrorDialogFragment}.
	 *
	 * @param messageParam Error message to be displayed.
	 * @param titleParam   Title of error to be displayed.
	 */
	public static WolframCloudServerErrorDialogFragment newInstance(
			String messageParam, String titleParam) {
		WolframCloudServerErrorDialogFragment f = new WolframCloudServerErrorDialogFragment();
		Bundle args = new Bundle();
		args.putString(MESSAGE, messageParam);
		args.putString(TITLE, titleParam);

		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must exist, so instances have to come from newInstance.
		mMessage = getArguments().getString(MESSAGE);
		mTitle = getArguments().getString(TITLE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity,
				R.style.CustomAlertDialogStyle);

		builder.setTitle(mTitle);
		AlertDialog messageAndButtonDialog = builder.setMessage(mMessage)
				.setPositiveButton(R.string.dismiss, this).create();

		// A touch outside the dialog does not close it; the back key still cancels it.
		messageAndButtonDialog.setCanceledOnTouchOutside(false);
		WolframCloudContentActivity
				.convertAlertDialogButtonLabelToUpperCase(messageAndButtonDialog);
		return messageAndButtonDialog;
	}

	/**
	 * Kept empty: the positive button closes the dialog without further action.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
