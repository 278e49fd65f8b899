/*
 * Re-evaluates the login button state in the login fragment on every text change; the before and
 * after callbacks do nothing, so each edit triggers one update.
 */
package cloud.ui;

import android.text.Editable;
import android.text.TextWatcher;

public class LoginTextWatcher implements TextWatcher {
    public final LoginFragment owner;

    public LoginTextWatcher(LoginFragment loginFragment) {
        this.owner = loginFragment;
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable editable) {
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        this.owner.updateLoginButtonState();
    }
}
