/*
 * On click, opens the terms-of-service link in a custom tab. The link string is read through the
 * account fragment, while the tab is opened from targetFragment.
 */
package cloud.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;

public final class TermsOfServiceListener
        implements View.OnClickListener {

    public final AccountFragment fragment;
    public final Fragment targetFragment;

    public TermsOfServiceListener(AccountFragment fragment, Fragment targetFragment)
    {
        this.fragment = fragment;
        this.targetFragment = targetFragment;
    }


    @Override
    public final void onClick(View view) {

        LoginFragment.openUrlInCustomTab(this.fragment.getString(R.string.terms_of_service_link), this.targetFragment);
    }

}
