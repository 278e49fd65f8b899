/*
 * Click handler that empties the feedback form through clearFeedback and ignores the clicked view.
 */
package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class FeedbackClearClickListener implements View.OnClickListener {

    public final FeedbackFragment feedbackHost;

    public FeedbackClearClickListener(@NonNull final FeedbackFragment feedbackHost) {
        this.feedbackHost = feedbackHost;
    }

    @Override
    public final void onClick(final View view) {
        // Only clears the entered feedback; this listener sends nothing.
        feedbackHost.clearFeedback();
    }
}
