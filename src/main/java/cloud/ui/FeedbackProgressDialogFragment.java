/*
 * Shows an indeterminate progress dialog while feedback is being sent, and cancels the pending
 * call when the user cancels the dialog. The target fragment links it to the FeedbackFragment
 * whose call it stops.
 */
package cloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.R;

public class FeedbackProgressDialogFragment extends DialogFragment {

    /**
     * The empty public constructor lets the framework recreate the fragment after a restore.
     */
    public FeedbackProgressDialogFragment() {

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return createProgressDialog();
    }

    public AlertDialog createProgressDialog()
    {
        // The activity must be an AppCompatActivity, or the cast throws.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ProgressDialog progressDialog = new ProgressDialog(activity, R.style.ProgressDialogFragmentTheme);
        progressDialog.setMessage(getString(R.string.feedback_progress_dialog_fragment_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(R.style.CustomProgressBarTheme);
        return progressDialog;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling cancels the pending feedback call. The target fragment must be a FeedbackFragment whose
        // pendingCall is set.
        if (getTargetFragment() != null) {
            ((FeedbackFragment) getTargetFragment()).pendingCall.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Plain dismissal only delegates and never cancels the call.
        super.onDismiss(dialog);
    }

}
