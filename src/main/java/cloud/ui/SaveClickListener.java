/*
 * Save handler for RenameDialogFragment: each click hides the keyboard, then calls the static
 * RenameDialogFragment.handleRename with the field's current text and the owner's activity, file
 * and target fragment, and finally asks the owner for a delayed dismissal.
 */
package cloud.ui;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides the keyboard, applies the entered text and dismisses the dialog.
 */
public final class SaveClickListener implements View.OnClickListener {
    public final RenameDialogFragment owner;
    public final AppCompatActivity activity;
    public final EditText editText;
    public final AlertDialog dialog;

    public SaveClickListener(final RenameDialogFragment owner, final AppCompatActivity activity, final EditText editText,
                                final AlertDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.editText = editText;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.app.hideKeyboard(this.activity, view);
        // This is the same call RenameClickListener makes, except that the last argument is true
        // here and false there. The text is read at click time, not at construction.
        RenameDialogFragment.handleRename(this.editText.getText().toString(), (AppCompatActivity)this.owner
            .getActivity(), this.owner.file, this.owner.getTargetFragment(), true);
        this.owner.dismissDelayed(this.dialog);
    }
}
