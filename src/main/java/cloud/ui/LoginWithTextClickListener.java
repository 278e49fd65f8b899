package cloud.ui;

import android.view.View;
import android.widget.EditText;

/**
 * Hides the keyboard, applies the entered text and dismisses the dialog.
 */
public final class LoginWithTextClickListener implements View.OnClickListener {
    public final RenameDialogFragment owner;
    public final b.b.c.m activity;
    public final EditText emailInput;
    public final b.b.c.j dialog;

    public LoginWithTextClickListener(final RenameDialogFragment owner, final b.b.c.m activity, final EditText emailInput,
                                final b.b.c.j dialog) {
        this.owner = owner;
        this.activity = activity;
        this.emailInput = emailInput;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.app.hideKeyboard(this.activity, view);
        RenameDialogFragment.handleRename(this.emailInput.getText().toString(), (b.b.c.m)this.owner
            .B(), this.owner.file, this.owner.X(), true);
        this.owner.dismissDelayed(this.dialog);
    }
}
