/*
 * Submits the login when the keyboard's Done action fires and the login button is enabled, so Done
 * does nothing while login is not possible.
 */
package cloud.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SendOnEnterListener implements TextView.OnEditorActionListener  {

    public final LoginFragment fragment;

    public SendOnEnterListener(LoginFragment fragment)  {
        this.fragment = fragment;
    }


    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        final LoginFragment caller = this.fragment;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (caller.loginButton.isEnabled()) {
                caller.submitLogin();
            }
        }

        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        return false;
    }

}
