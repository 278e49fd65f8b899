/*
 * Cancel button handler of the server change dialog. It hides the soft keyboard through the
 * application helper and closes the dialog, leaving the server setting unchanged. All three fields
 * are set once in the constructor and read on each click.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class ChangeServerCancelClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final AlertDialog dialog;
    /**
     * Only this fragment's app field is read, to reach hideKeyboard.
     */
    public final ChangeServerDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        ChangeServerDialogFragment changeServerDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = changeServerDialogFragment.app;
        AppCompatActivity host = this.activity;
        // The keyboard is hidden before closing.
        wolframCloudApplication.hideKeyboard(host, v);
        // Only closes the dialog; the entered server is never read, so this click changes nothing.
        this.dialog.dismiss();
    }

    public ChangeServerCancelClickListener(ChangeServerDialogFragment changeServerDialogFragment, AppCompatActivity host, AlertDialog dialog) {
        this.owner = changeServerDialogFragment;
        this.activity = host;
        this.dialog = dialog;
    }
}
