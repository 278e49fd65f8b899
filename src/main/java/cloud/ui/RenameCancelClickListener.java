/*
 * Click handler for the rename dialog's cancel button: it hides the keyboard through the owner's
 * application object, then has the owning RenameDialogFragment dismiss the dialog with a delay.
 * The owner, host activity and dialog are all fixed at construction and read again on each click.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class RenameCancelClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final AlertDialog dialog;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        AppCompatActivity host = this.activity;
        // The keyboard is hidden first. No text is read or stored; the click only closes the
        // dialog after a delay.
        wolframCloudApplication.hideKeyboard(host, v);
        renameDialogFragment.dismissDelayed(this.dialog);
    }

    /**
     * The arguments come in owner, host, dialog order, which differs from the field order; each
     * one is stored unchanged.
     */
    public RenameCancelClickListener(RenameDialogFragment renameDialogFragment, AppCompatActivity host, AlertDialog dialog) {
        this.owner = renameDialogFragment;
        this.activity = host;
        this.dialog = dialog;
    }
}
