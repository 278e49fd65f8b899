package cloud.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class FeedbackDismissRunnable implements Runnable {

    public final FeedbackCallback feedbackHost;

    public FeedbackDismissRunnable(@NonNull final FeedbackCallback feedbackHost) {
        this.feedbackHost = feedbackHost;
    }

    @Override
    public final void run() {
        // Closes the progress dialog if one exists; a failure the user did not cancel shows the
        // no-connection dialog.
        DialogFragment progressDialog = feedbackHost.fragment.progressDialog;
        if (progressDialog  != null) progressDialog.dismiss();
        if (feedbackHost.fragment.getActivity() != null && !feedbackHost.fragment.pendingCall.isCanceled()) {
            WolframCloudContentActivity.showErrorDialog(feedbackHost.fragment.getActivity().getSupportFragmentManager(), true);
        }
    }
}
