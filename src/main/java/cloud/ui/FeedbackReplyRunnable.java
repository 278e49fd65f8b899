/*
 * Finishes a feedback send once a reply message is available. It first dismisses the host
 * fragment's progress dialog. Then, only if the fragment is still attached, it shows the error
 * dialog when the message contains the error_message string; otherwise it shows a success toast,
 * clears the feedback and navigates back.
 */
package cloud.ui;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class FeedbackReplyRunnable implements Runnable {

    public final FeedbackCallback callback;
    public final String message;

    public FeedbackReplyRunnable(@NonNull final FeedbackCallback callback,
                                @NonNull final String message) {
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        // Null when no progress dialog was created, in which case there is nothing to dismiss.
        DialogFragment progressDialog = callback.fragment.progressDialog;
        if (progressDialog  != null) progressDialog.dismiss();

        if (callback.fragment.getActivity() != null) {
            // A plain substring test: any reply containing the error_message text counts as
            // failure, everything else as success.
            if (message.contains(callback.fragment.app.getString(R.string.error_message))) {
                WolframCloudContentActivity.showErrorDialog(callback.fragment.getActivity().getSupportFragmentManager(), false);
            } else {
                Toast.makeText(callback.fragment.getActivity(), R.string.feedback_successfully_sent_message, Toast.LENGTH_SHORT).show();
                // Cleared before navigating back; the activity must be a
                // WolframCloudContentActivity for the cast that follows.
                callback.fragment.clearFeedback();
                ((WolframCloudContentActivity) callback.fragment.getActivity()).navigateBack(true);
            }
        }
    }
}
