package cloud.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.cloud.connection.AccountUrls;

import com.fenvetra.android.cloud.R;

public final class ForgotPasswordListener
        implements View.OnClickListener {

    public final Fragment targetFragment;
    public final LoginFragment fragment;

    public ForgotPasswordListener(LoginFragment forWolframCloudLoginFragment, Fragment asTargetFragment)
    {
        this.fragment = forWolframCloudLoginFragment;
        this.targetFragment = asTargetFragment;
    }


    @Override
    public final void onClick(View view) {

         LoginFragment caller = this.fragment;
         Fragment param = this.targetFragment;
        final String ORIGIN_WOLFRAM_CLOUD_URL = "https://";

        // the forgot-password page lives on the account host
        String test  = caller.getString(R.string.password_forgot_link);
        final String ORIGIN_PLUS_THREEPONDS =  ORIGIN_WOLFRAM_CLOUD_URL + AccountUrls.getAccountHost();
        final String WITH_FORGOT_LINK = ORIGIN_PLUS_THREEPONDS + test;
        // Opens from targetFragment, not the login fragment.
        LoginFragment.openUrlInCustomTab(WITH_FORGOT_LINK, param);

    }


}
