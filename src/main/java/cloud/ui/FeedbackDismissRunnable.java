package cloud.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public final class FeedbackDismissRunnable implements Runnable {

    public final FeedbackCallback feedbackHost;

    public FeedbackDismissRunnable(@NonNull final FeedbackCallback feedbackHost) {
        this.feedbackHost = feedbackHost;
    }

    @Override
    public final void run() {
        // Only closes the progress dialog if one exists; no message or navigation follows.
        DialogFragment progressDialog = feedbackHost.fragment.progressDialog;
        if (progressDialog  != null) progressDialog.c1(false, false);
    }
}
