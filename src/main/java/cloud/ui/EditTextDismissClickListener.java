package cloud.ui;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.WolframCloudApplication;

import java.util.Objects;

public final class EditTextDismissClickListener implements View.OnClickListener {
    public final b.b.c.m activity;
    public final EditText editText;
    public final ChangeServerDialogFragment fragment;
    public final b.b.c.j dialog;
    public final ChangeServerDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        ChangeServerDialogFragment changeServerDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = changeServerDialogFragment.app;
        b.b.c.m host = this.activity;
        wolframCloudApplication.hideKeyboard(host, v);
        // The target of the second fragment gets the server text. It must implement
        // ChangeServerListener, and a null target throws before the dialog closes.
        Fragment targetFragment = this.fragment.X();
        Objects.requireNonNull(targetFragment);
        ((ChangeServerDialogFragment.ChangeServerListener) targetFragment).onServerChanged(this.editText.getText().toString());
        this.dialog.dismiss();
    }

    public EditTextDismissClickListener(ChangeServerDialogFragment changeServerDialogFragment, b.b.c.m host, ChangeServerDialogFragment changeServerDialogFragment2, EditText editText, b.b.c.j dialog) {
        this.owner = changeServerDialogFragment;
        this.activity = host;
        this.fragment = changeServerDialogFragment2;
        this.editText = editText;
        this.dialog = dialog;
    }
}
