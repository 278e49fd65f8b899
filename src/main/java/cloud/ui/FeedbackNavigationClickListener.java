package cloud.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;

public final class FeedbackNavigationClickListener implements View.OnClickListener {
    public final AccountFragment activity;
    public final Fragment fragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        AccountFragment accountFragment = this.activity;
        // Opens the privacy policy link, resolved through the account fragment's resources, in a
        // custom tab over the stored fragment.
        LoginFragment.openUrlInCustomTab(accountFragment.getString(R.string.privacy_policy_link), this.fragment);
    }

    public FeedbackNavigationClickListener(AccountFragment accountFragment, Fragment fragment) {
        this.activity = accountFragment;
        this.fragment = fragment;
    }
}
