package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenvetra.android.cloud.R;

//---------------------------------------------------------------------
//This class is for the Wolfram Cloud feedback progress dialog fragment.
//---------------------------------------------------------------------

public class WolframCloudFeedbackProgressDialogFragment extends DialogFragment {

    /**
     * Empty public constructor, so the framework can recreate the dialog.
     */
    public WolframCloudFeedbackProgressDialogFragment() {

    }

    //---------------------------------------------------------------------
    //Override methods for the progress progress_dialog_layout fragment class.
    //---------------------------------------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the dialog.
        Activity activity = getActivity();
        // Indeterminate, because no progress is reported while the feedback is being sent.
        final ProgressDialog progressDialog = new ProgressDialog(activity, R.style.ProgressDialogFragmentTheme);
        progressDialog.setMessage(activity.getString(R.string.feedback_progress_dialog_fragment_message));
        // Display the progress progress_dialog_layout fragment in indeterminate mode.
        progressDialog.setIndeterminate(true);
        // Set the style of the progress bar.
        progressDialog.setProgressStyle(R.style.CustomProgressBarTheme);
        return progressDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The target fragment must be a WolframCloudFeedbackFragment or the cast throws. The request
     * is aborted before the dialog finishes cancelling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((WolframCloudFeedbackFragment)getTargetFragment()).onCancelFeedbackProgressDialogFragment();
        super.onCancel(dialog);
    }
}
