/*
 * Reads the privacy policy link from the account fragment's string resources on each click and
 * passes it, with the separately supplied target fragment, to LoginFragment.openUrlInCustomTab, so
 * the resources and the opening fragment can come from different fragments.
 */
package cloud.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;

public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final AccountFragment fragment;
    public final Fragment targetFragment;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        AccountFragment accountFragment = this.fragment;
        LoginFragment.openUrlInCustomTab(accountFragment.getString(R.string.privacy_policy_link), this.targetFragment);
    }

    public PrivacyPolicyClickListener(AccountFragment accountFragment, Fragment targetFragment) {
        this.fragment = accountFragment;
        this.targetFragment = targetFragment;
    }
}
