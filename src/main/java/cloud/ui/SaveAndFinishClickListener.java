/*
 * Ends the host activity from a rename dialog without renaming: it hides the keyboard, dismisses
 * the dialog through the fragment's delayed dismissal, then sets result code 14 on the host and
 * finishes it.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class SaveAndFinishClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final AlertDialog dialog;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        AppCompatActivity host = this.activity;
        wolframCloudApplication.hideKeyboard(host, v);
        renameDialogFragment.dismissDelayed(this.dialog);
        // The result has to be set before finish for the launching caller to receive code 14.
        this.activity.setResult(14);
        this.activity.finish();
    }

    public SaveAndFinishClickListener(RenameDialogFragment renameDialogFragment, AppCompatActivity host, AlertDialog dialog) {
        this.owner = renameDialogFragment;
        this.activity = host;
        this.dialog = dialog;
    }
}
