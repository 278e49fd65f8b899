/*
 * Forwards each click to the login fragment, which shows its server change dialog; the clicked
 * view is not used.
 */
package cloud.ui;

import android.view.View;

public final class ChangeServerClickListener implements View.OnClickListener {
    public final LoginFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        this.owner.showServerChangeDialog();
    }

    public ChangeServerClickListener(LoginFragment loginFragment) {
        this.owner = loginFragment;
    }
}
