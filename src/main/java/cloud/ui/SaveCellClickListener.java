package cloud.ui;

import android.view.View;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class SaveCellClickListener implements View.OnClickListener {
    public final b.b.c.m activity;
    public final b.b.c.j dialog;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        b.b.c.m host = this.activity;
        // The keyboard is hidden first. No text is read or stored; the click only closes the
        // dialog after a delay.
        wolframCloudApplication.hideKeyboard(host, v);
        renameDialogFragment.dismissDelayed(this.dialog);
    }

    public SaveCellClickListener(RenameDialogFragment renameDialogFragment, b.b.c.m host, b.b.c.j dialog) {
        this.owner = renameDialogFragment;
        this.activity = host;
        this.dialog = dialog;
    }
}
