/*
 * OK button handler of the server change dialog. It hides the keyboard, passes the entered text to
 * a fragment's target, and then closes the dialog. Two ChangeServerDialogFragment references are
 * kept: owner supplies the application object and fragment supplies the target.
 */
package cloud.ui;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.WolframCloudApplication;

import java.util.Objects;

public final class ChangeServerOkClickListener implements View.OnClickListener {
    public final AppCompatActivity activity;
    public final EditText editText;
    /**
     * This is kept apart from owner, and only this reference's target fragment receives the server
     * text.
     */
    public final ChangeServerDialogFragment fragment;
    public final AlertDialog dialog;
    public final ChangeServerDialogFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        ChangeServerDialogFragment changeServerDialogFragment = this.owner;
        WolframCloudApplication wolframCloudApplication = changeServerDialogFragment.app;
        AppCompatActivity host = this.activity;
        wolframCloudApplication.hideKeyboard(host, v);
        // The target of the second fragment gets the server text. It must implement
        // ChangeServerListener, and a null target throws before the dialog closes.
        Fragment targetFragment = this.fragment.getTargetFragment();
        Objects.requireNonNull(targetFragment);
        ((ChangeServerDialogFragment.ChangeServerListener) targetFragment).onServerChanged(this.editText.getText().toString());
        this.dialog.dismiss();
    }

    public ChangeServerOkClickListener(ChangeServerDialogFragment changeServerDialogFragment, AppCompatActivity host, ChangeServerDialogFragment changeServerDialogFragment2, EditText editText, AlertDialog dialog) {
        this.owner = changeServerDialogFragment;
        this.activity = host;
        this.fragment = changeServerDialogFragment2;
        this.editText = editText;
        this.dialog = dialog;
    }
}
