/*
 * Forwards each click to the login fragment's submitLogin; the clicked view plays no part.
 */
package cloud.ui;

import android.view.View;

public final class SubmitLoginClickListener implements View.OnClickListener {
    public final LoginFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        this.owner.submitLogin();
    }

    public SubmitLoginClickListener(LoginFragment loginFragment) {
        this.owner = loginFragment;
    }
}
