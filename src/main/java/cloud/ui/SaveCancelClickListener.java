/*
 * Cancel handler for the save form of RenameDialogFragment; each click does the same work as
 * RenameCancelClickListener, reading owner.app at click time.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Hides the keyboard and dismisses the dialog.
 */
public final class SaveCancelClickListener implements View.OnClickListener {
    public final RenameDialogFragment owner;
    public final AppCompatActivity activity;
    public final AlertDialog dialog;

    public SaveCancelClickListener(final RenameDialogFragment owner, final AppCompatActivity activity, final AlertDialog dialog) {
        this.owner = owner;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.app.hideKeyboard(this.activity, view);
        // The delayed dismissal is requested only after the keyboard call has returned.
        this.owner.dismissDelayed(this.dialog);
    }
}
