package cloud.ui;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides the keyboard, applies the entered text and dismisses the dialog.
 */
public final class LoginWithTextClickListener implements View.OnClickListener {
    public final RenameDialogFragment owner;
    public final AppCompatActivity activity;
    public final EditText emailInput;
    public final AlertDialog dialog;

    public LoginWithTextClickListener(final RenameDialogFragment owner, final AppCompatActivity activity, final EditText emailInput,
                                final AlertDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.emailInput = emailInput;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.app.hideKeyboard(this.activity, view);
        RenameDialogFragment.handleRename(this.emailInput.getText().toString(), (AppCompatActivity)this.owner
            .getActivity(), this.owner.file, this.owner.getTargetFragment(), true);
        this.owner.dismissDelayed(this.dialog);
    }
}
