package cloud.ui;

import android.view.View;
import android.widget.EditText;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class SaveCellTextClickListener implements View.OnClickListener {
    public final b.b.c.m activity;
    public final b.b.c.j dialog;
    public final EditText editText;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        b.b.c.m host = this.activity;
        // The keyboard is hidden before the rename.
        wolframCloudApplication.hideKeyboard(host, v);
        // The rename uses the typed text as entered, the fragment's file and its target, and it
        // runs before the delayed dismissal.
        RenameDialogFragment.handleRename(this.editText.getText().toString(), (b.b.c.m) renameDialogFragment.B(), renameDialogFragment.file, renameDialogFragment.X(), false);
        renameDialogFragment.dismissDelayed(this.dialog);
    }

    public SaveCellTextClickListener(RenameDialogFragment renameDialogFragment, b.b.c.m host, EditText editText, b.b.c.j dialog) {
        this.owner = renameDialogFragment;
        this.activity = host;
        this.editText = editText;
        this.dialog = dialog;
    }
}
