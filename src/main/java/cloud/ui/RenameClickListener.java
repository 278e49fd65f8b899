/*
 * Confirms a rename from a dialog: it hides the keyboard, then hands the typed name, the
 * fragment's activity, its file and its target fragment to the static rename routine. Last, it
 * dismisses the dialog through the fragment's delayed dismissal.
 */
package cloud.ui;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class RenameClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final AlertDialog dialog;
    public final EditText editText;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        AppCompatActivity host = this.activity;
        wolframCloudApplication.hideKeyboard(host, v);
        // The text is read at click time, and the activity passed here is the fragment's current
        // one; the stored host is used only for hiding the keyboard.
        RenameDialogFragment.handleRename(this.editText.getText().toString(), (AppCompatActivity) renameDialogFragment.getActivity(), renameDialogFragment.file, renameDialogFragment.getTargetFragment(), false);
        renameDialogFragment.dismissDelayed(this.dialog);
    }

    public RenameClickListener(RenameDialogFragment renameDialogFragment, AppCompatActivity host, EditText editText, AlertDialog dialog) {
        this.owner = renameDialogFragment;
        this.activity = host;
        this.editText = editText;
        this.dialog = dialog;
    }
}
