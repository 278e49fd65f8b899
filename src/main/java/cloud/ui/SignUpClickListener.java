/*
 * On click, opens a sign-up web view over the login screen. It builds a SignUpWebViewFragment
 * titled with the create_a_wolfram_id string and adds it to the login activity's content
 * container, unless isSignUpFragmentShown reports that one is already present.
 */
package cloud.ui;

import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;

public final class SignUpClickListener  implements View.OnClickListener  {

    public final LoginFragment fragment;

    public SignUpClickListener(LoginFragment fragment) {  this.fragment = fragment; }

    @Override
    public final void onClick(View view) {
        LoginFragment caller = this.fragment;

        final String SIGN_UP_FOR_WOLFRAM_ID_WEBVIEW_FRAGMENT_TAG    =  "SignUpForWolframIdWebViewFragment";

        // requireActivity throws IllegalStateException when the fragment is not attached, and the
        // cast throws when the activity is not a WolframCloudLoginActivity.
        WolframCloudLoginActivity loginActivity = (WolframCloudLoginActivity) caller.requireActivity();
        FragmentManager fragmentManager = caller.requireActivity().getSupportFragmentManager();
        String title = caller.getString(R.string.create_a_wolfram_id);
        WebViewFragment signUpFragment = new SignUpWebViewFragment();
        signUpFragment.setUrlAndTitle("", title);

        // The new fragment is committed only when isSignUpFragmentShown returns false; otherwise it is
        // discarded.
        if (!WolframCloudLoginActivity.isSignUpFragmentShown(fragmentManager))  {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.cloud_login_activity_content, signUpFragment, SIGN_UP_FOR_WOLFRAM_ID_WEBVIEW_FRAGMENT_TAG);
            // The same tag names the back-stack entry, so Back removes the sign-up fragment again.
            transaction.addToBackStack(SIGN_UP_FOR_WOLFRAM_ID_WEBVIEW_FRAGMENT_TAG);
            // commit schedules the transaction, so the fragment is added after this method
            // returns.
            transaction.commit();

        }
    }

}
