package cloud.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class FeedbackFailureRunnable implements Runnable {

    public final FeedbackCallback callback;

    public FeedbackFailureRunnable(@NonNull final FeedbackCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Closes the progress dialog if one exists; a failure the user did not cancel shows the
        // no-connection dialog.
        DialogFragment progressDialog = callback.fragment.progressDialog;
        if (progressDialog  != null) progressDialog.dismiss();
        if (callback.fragment.getActivity() != null && !callback.fragment.pendingCall.isCanceled()) {
            WolframCloudContentActivity.showErrorDialog(callback.fragment.getActivity().getSupportFragmentManager(), true);
        }
    }
}
