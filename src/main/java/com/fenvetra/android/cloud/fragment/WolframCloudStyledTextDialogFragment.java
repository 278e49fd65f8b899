/*
 * Offers a list of cell styles taken from a string array resource and reports the choice to a
 * target fragment. newInstance records the listener as the target fragment. onCreateDialog
 * inflates a list layout with a title, fills it from the array, and wraps it in an AlertDialog.
 * Tapping a row passes the row position to onStyledTextOption and dismisses the dialog. Cancelling
 * the dialog instead calls onCancelStyledTextDialog. The target fragment is cast to the listener
 * type in both places, so it must implement the interface.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

/**
 * DialogFragment for applying styled text in cells.
 */
public class WolframCloudStyledTextDialogFragment extends DialogFragment
		implements DialogInterface.OnClickListener {
	/**
	 * Set in the constructor.
	 */
	private WolframCloudApplication mWolframCloudApplication;

	public interface WolframCloudFileWebViewStyledTextDialogFragmentListener {
		void onCancelStyledTextDialog();

		void onStyledTextOption(int which);
	}

	public WolframCloudStyledTextDialogFragment() {
		super();
		mWolframCloudApplication = WolframCloudApplication
				.getWolframCloudApplication();
	}

	/**
	 * Creates a new instance of {@code WolframCloudStyledTextDialogFragment}.
	 *
	 * @param styledTextDialogFragmentListener Listener for the user selection. Must be a {@code Fragment}.
	 */
	public static WolframCloudStyledTextDialogFragment newInstance(
			WolframCloudFileWebViewStyledTextDialogFragmentListener styledTextDialogFragmentListener) {
		WolframCloudStyledTextDialogFragment f = new WolframCloudStyledTextDialogFragment();
		// Uses request code 170; a listener that is not a Fragment fails this cast.
		f.setTargetFragment((Fragment) styledTextDialogFragmentListener,
				170);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();

		View layout = activity.getLayoutInflater().inflate(
				R.layout.list_view_dialog_frag, null);
		ListView listViewDialogFramentView = (ListView) layout
				.findViewById(R.id.list_dialog_frag);

		((TextView) layout.findViewById(R.id.title_view_list_dialog_frag))
				.setText(R.string.cell_style);

		// Rows follow the array order, so the position reported to the listener is an index into
		// styled_text_dialog_choices.
		ArrayAdapter<String> dialogSelectorAdapter = new ArrayAdapter<>(
				activity, R.layout.item_list_view_dialog_frag, activity
				.getResources()
				.getStringArray(
						R.array.styled_text_dialog_choices));

		listViewDialogFramentView.setAdapter(dialogSelectorAdapter);

		final AlertDialog alertDialog = new AlertDialog.Builder(activity)
				.setView(layout)
				.create();

		// The lambda reads the target fragment through this reference when the row is tapped, not
		// when the dialog is built.
		final WolframCloudStyledTextDialogFragment selfCopy = this;
		listViewDialogFramentView
				.setOnItemClickListener((parent, view, position, id) -> {
					((WolframCloudFileWebViewStyledTextDialogFragmentListener) selfCopy
							.getTargetFragment())
							.onStyledTextOption(position);
					// Dismissing after the callback does not call onCancel, so the listener never
					// gets both calls for one tap.
					alertDialog.dismiss();
				});
		return alertDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	/**
	 * Runs when the dialog is cancelled, for example by the back key, and not after a row is
	 * chosen.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		((WolframCloudFileWebViewStyledTextDialogFragmentListener) getTargetFragment())
				.onCancelStyledTextDialog();
	}
}
