/*
 * Shows an indeterminate, message-only progress dialog while a login runs. When the user cancels
 * it, it stops the target LoginFragment's connection task and clears its password field.
 */
package cloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.R;

import java.util.Objects;

public class LoginProgressDialogFragment extends DialogFragment {
    public LoginProgressDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        return this.createProgressDialog();
    }

    public AlertDialog createProgressDialog() {
        // Built with the host activity and ProgressDialogFragmentTheme, so getActivity must be
        // non-null when the dialog is created.
        final ProgressDialog progressDialog = new ProgressDialog(this.getActivity(), R.style.ProgressDialogFragmentTheme);
        progressDialog.setMessage(this.getString(R.string.login_progress_dialog_fragment_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(R.style.CustomProgressBarTheme);
        return progressDialog;
    }

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        // The target fragment must be a non-null LoginFragment, or this throws. The password is cleared so a retry
        // needs it entered again.
        final LoginFragment loginFragment = (LoginFragment)Objects.requireNonNull(this.getTargetFragment());
        // loginTask is null when startLogin had a null username or password, and then nothing is
        // cancelled.
        if (loginFragment.loginTask != null) {
            loginFragment.loginTask.cancel(true);
        }
        loginFragment.passwordView.setText("");
    }
}
