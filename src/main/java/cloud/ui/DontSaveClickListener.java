/*
 * Handles the don't-save choice of a rename dialog: it hides the keyboard for the clicked view and
 * starts a background task that deletes the dialog's file, passing along the dialog's target
 * fragment.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.cloud.task.FileDeleteTask;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class DontSaveClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        AppCompatActivity host = this.activity;
        wolframCloudApplication.hideKeyboard(host, v);
        // Unlike the rename and save-and-finish handlers, this one does not dismiss the dialog
        // itself.
        new FileDeleteTask(renameDialogFragment.file, renameDialogFragment.getTargetFragment()).execute(new Void[0]);
    }

    public DontSaveClickListener(RenameDialogFragment renameDialogFragment, AppCompatActivity host) {
        this.owner = renameDialogFragment;
        this.activity = host;
    }
}
