package cloud.ui;

import android.view.View;

/**
 * Hides the keyboard and dismisses the dialog.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final RenameDialogFragment owner;
    public final b.b.c.m activity;
    public final b.b.c.j dialog;

    public LoginClickListener(final RenameDialogFragment owner, final b.b.c.m activity, final b.b.c.j dialog) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.app.hideKeyboard(this.activity, view);
        this.owner.dismissDelayed(this.dialog);
    }
}
