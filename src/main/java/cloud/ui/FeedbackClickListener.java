package cloud.ui;

import android.view.View;

import b.o.b.a_2;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class FeedbackClickListener implements View.OnClickListener {
    public final b.b.c.m activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        b.b.c.m host = this.activity;
        int i = AccountFragment.DEFAULT_ARG;
        // A null host means nothing is shown. Any other host must be a
        // WolframCloudContentActivity, or the cast throws.
        if (host != null) {
            WolframCloudContentActivity wolframCloudContentActivity = (WolframCloudContentActivity) host;
            // The fragment is created once and then reused on later clicks.
            if (wolframCloudContentActivity.feedbackFragment == null) {
                wolframCloudContentActivity.feedbackFragment = new FeedbackFragment();
            }
            // Does nothing when feedback is already the current fragment, so repeated taps don't
            // stack duplicates.
            if (!(WolframCloudContentActivity.getCurrentFragment(wolframCloudContentActivity.fragmentManager) instanceof FeedbackFragment)) {
                String string = wolframCloudContentActivity.getString(R.string.feedback);
                wolframCloudContentActivity.setTitle(string);
                // currentTitle is kept in step with the title that was just set.
                wolframCloudContentActivity.currentTitle = string;
                b.o.b.e0 fragmentManager = wolframCloudContentActivity.fragmentManager;
                a_2 transaction = new a_2(fragmentManager);
                transaction.f = 4097;
                transaction.i(R.id.cloud_content_activity_content, wolframCloudContentActivity.feedbackFragment, "CloudFeedbackFragment", 1);
                transaction.d("CloudFeedbackFragment");
                transaction.f();
            }
        }
    }

    public FeedbackClickListener(b.b.c.m host) {
        this.activity = host;
    }
}
