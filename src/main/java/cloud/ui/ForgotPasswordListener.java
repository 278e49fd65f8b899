/*
 * On click, opens the forgot-password page in a custom tab. The path comes from the login
 * fragment's password_forgot_link string and the origin from the current account host.
 */
package cloud.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.cloud.connection.AccountUrls;

import com.fenvetra.android.cloud.R;

public final class ForgotPasswordListener
        implements View.OnClickListener {

    public final Fragment targetFragment;
    public final LoginFragment fragment;

    public ForgotPasswordListener(LoginFragment fragment, Fragment targetFragment)
    {
        this.fragment = fragment;
        this.targetFragment = targetFragment;
    }


    @Override
    public final void onClick(View view) {

         LoginFragment caller = this.fragment;
         Fragment targetFragment = this.targetFragment;
        final String HTTPS_PREFIX = "https://";

        // the forgot-password page lives on the account host
        String forgotPasswordPath  = caller.getString(R.string.password_forgot_link);
        final String accountOrigin =  HTTPS_PREFIX + AccountUrls.getAccountHost();
        final String forgotPasswordUrl = accountOrigin + forgotPasswordPath;
        // The tab is opened from targetFragment, not from the login fragment.
        LoginFragment.openUrlInCustomTab(forgotPasswordUrl, targetFragment);

    }


}
