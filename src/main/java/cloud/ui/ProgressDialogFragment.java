package cloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fenvetra.android.cloud.R;

public class ProgressDialogFragment extends b.o.b.l {

    public ProgressDialogFragment() {

    }


    @Override
    public Dialog d1(Bundle savedInstanceState)
    {
        return createProgressDialog();
    }

    public AlertDialog createProgressDialog()
    {
        b.b.c.m activity = (b.b.c.m) B();
        ProgressDialog progressDialog = new ProgressDialog(activity, R.style.ProgressDialogFragmentTheme);
        progressDialog.setMessage(getString(R.string.feedback_progress_dialog_fragment_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(R.style.CustomProgressBarTheme);
        return progressDialog;

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling cancels the pending feedback call. X() must be a FeedbackFragment whose
        // pendingCall is set.
        if (X() != null) {
            ((FeedbackFragment) X()).pendingCall.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Plain dismissal only delegates and never cancels the call.
        super.onDismiss(dialog);
    }

}
