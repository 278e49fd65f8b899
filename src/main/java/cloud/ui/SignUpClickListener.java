package cloud.ui;

import android.view.View;

import b.o.b.a_2;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;

public final class SignUpClickListener  implements View.OnClickListener  {

    public final LoginFragment fragment;

    public SignUpClickListener(LoginFragment fragment) {  this.fragment = fragment; }

    @Override
    public final void onClick(View view) {
        LoginFragment caller = this.fragment;

        final String SIGN_IN_FOR_WOLFRAM_ID_WEBVIEW_FRAGMENT_TAG    =  "SignUpForWolframIdWebViewFragment";

        WolframCloudLoginActivity loginActivity = (WolframCloudLoginActivity) caller.N0();
        b.o.b.e0 code = caller.N0().s();
        String obtainUrl = caller.getString(R.string.create_a_wolfram_id);
        CloudWebViewFragment fragment2 = new LoginFragment2();
        // The first argument is an empty string; the second is the resource string.
        fragment2.setUrlAndTitle("", obtainUrl);

        // The new fragment is committed only when hasActiveFragment returns false; otherwise it is
        // discarded.
        if (!WolframCloudLoginActivity.hasActiveFragment(code))  {
            a_2 transaction = new a_2(code);
            transaction.i(R.id.cloud_login_activity_content, fragment2, SIGN_IN_FOR_WOLFRAM_ID_WEBVIEW_FRAGMENT_TAG, 1);
            transaction.d(SIGN_IN_FOR_WOLFRAM_ID_WEBVIEW_FRAGMENT_TAG);
            transaction.g();

        }
    }

}
