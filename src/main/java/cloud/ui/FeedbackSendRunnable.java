package cloud.ui;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

/**
 * Handles the feedback reply: always closes the progress dialog, then shows an error or a success
 * toast.
 */
public final class FeedbackSendRunnable implements Runnable {

    public final FeedbackCallback sendTask;
    public final String message;

    public FeedbackSendRunnable(@NonNull final FeedbackCallback sendTask,
                                @NonNull final String message) {
        this.sendTask = sendTask;
        this.message = message;
    }

    @Override
    public final void run() {
        DialogFragment progressDialog = sendTask.fragment.progressDialog;
        // Runs even when the fragment has no activity left, so the dialog never stays open.
        if (progressDialog  != null) progressDialog.dismiss();

        if (sendTask.fragment.getActivity() != null) {
            // Any message containing the error_message string counts as failure; all other text
            // counts as success.
            if (message.contains(sendTask.fragment.app.getString(R.string.error_message))) {
                WolframCloudContentActivity.showErrorDialog(sendTask.fragment.getActivity().getSupportFragmentManager(), false);
            } else {
                Toast.makeText(sendTask.fragment.getActivity(), R.string.feedback_successfully_sent_message, Toast.LENGTH_SHORT).show();
                // Cleared before navigating back, so the next visit starts empty.
                sendTask.fragment.clearFeedback();
                ((WolframCloudContentActivity) sendTask.fragment.getActivity()).navigateBack(true);
            }
        }
    }
}
