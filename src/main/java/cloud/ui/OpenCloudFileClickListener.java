package cloud.ui;

import android.view.View;

import app.cloud.task.FileDeleteTask;

import com.fenvetra.android.cloud.WolframCloudApplication;

public final class OpenCloudFileClickListener implements View.OnClickListener {
    public final b.b.c.m activity;
    public final RenameDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        RenameDialogFragment renameDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = renameDialogFragment.app;
        b.b.c.m host = this.activity;
        // The keyboard is hidden before the task starts.
        wolframCloudApplication.hideKeyboard(host, v);
        // Starts a FileDeleteTask for the fragment's file and passes its target fragment. The
        // dialog is not dismissed here.
        new FileDeleteTask(renameDialogFragment.file, renameDialogFragment.X()).execute(new Void[0]);
    }

    public OpenCloudFileClickListener(RenameDialogFragment renameDialogFragment, b.b.c.m host) {
        this.owner = renameDialogFragment;
        this.activity = host;
    }
}
