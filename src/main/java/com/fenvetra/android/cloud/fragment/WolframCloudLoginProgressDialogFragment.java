/*
 * Shows an indeterminate progress dialog while a login is running, and reports a cancel, such as a
 * back press, to the target fragment. The target has to be a WolframCloudLoginFragment, because
 * onCancel casts it to that type.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenvetra.android.cloud.R;

/**
 * Progress dialog fragment shown while logging in to the Cloud
 */

public class WolframCloudLoginProgressDialogFragment extends DialogFragment {

    /**
     * @see DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        ProgressDialog progressDialog = new ProgressDialog(activity,
                R.style.ProgressDialogFragmentTheme);
        progressDialog.setMessage(activity.getString(R.string.login_progress_dialog_fragment_message));
        progressDialog.setIndeterminate(true);
        // The custom progress bar style is passed as the progress style value.
        progressDialog.setProgressStyle(R.style.CustomProgressBarTheme);
        return progressDialog;
    }

    /**
     * @see DialogFragment#onCancel(DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((WolframCloudLoginFragment) getTargetFragment()).onCancelLoginProgressDialogFragment();
        // The login fragment is told first, then the default cancel handling runs.
        super.onCancel(dialog);
    }
}
