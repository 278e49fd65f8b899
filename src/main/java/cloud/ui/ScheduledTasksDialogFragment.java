/*
 * Builds a modal alert dialog that shows a fixed scheduled-tasks message with a single dismiss
 * button. onCreateDialog hands off to createDialog, which needs the fragment to be attached to an
 * AppCompatActivity.
 */
package cloud.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

/**
 * This dialog displays the scheduled tasks message.
 */
@SuppressLint("InflateParams")
public class ScheduledTasksDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {
    /**
     * Factory method for creating the dialog.
     * @return - the dialog.
     */
    public AlertDialog createDialog() {
        // getActivity() is null when the fragment is detached; the dialog then stays null and the
        // requireNonNull at the return throws NullPointerException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        AlertDialog dialog = null;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.CustomAlertDialogStyle);
            // Set up the dialog.
            builder.setMessage(R.string.scheduled_tasks_dialog_fragment_message);
            builder.setPositiveButton(R.string.dismiss, this);
            dialog = builder.create();
            // This blocks only touches outside the dialog.
            dialog.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.uppercaseDialogButtons(dialog);
        }
        return Objects.requireNonNull(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    /**
     * Left empty because AlertDialog closes itself after a button click.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
