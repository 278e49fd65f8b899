package cloud.ui;

import android.view.View;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class SaveAndFinishClickListener implements View.OnClickListener {
    public final b.b.c.m activity;
    public final b.b.c.j dialog;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        b.b.c.m host = this.activity;
        wolframCloudApplication.hideKeyboard(host, v);
        renameDialogFragment.dismissDelayed(this.dialog);
        // The dialog is dismissed with a delay, but the activity finishes right away and hands
        // result code 14 to its caller.
        this.activity.setResult(14);
        this.activity.finish();
    }

    public SaveAndFinishClickListener(RenameDialogFragment renameDialogFragment, b.b.c.m host, b.b.c.j dialog) {
        this.owner = renameDialogFragment;
        this.activity = host;
        this.dialog = dialog;
    }
}
