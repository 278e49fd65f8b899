/*
 * Dialog telling the user a cloud file is archived; FileInfoCallback shows it when the file info
 * reports isExpired. onCreateDialog builds an AlertDialog in the archived-dialog style with this
 * fragment as the listener for both buttons. The positive button opens the upgrade URL in a custom
 * tab, and the negative one only closes the dialog.
 */
package cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

public class FileArchivedDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
                                        {

    /**
     * Holds this fragment, which onClick passes to openUrlInCustomTab as the fragment to open
     * from.
     */
    public final Fragment self;

    public FileArchivedDialogFragment() {
        this.self = this;
    }


    /**
     *
     * @param savedInstanceState
     * @return
     */
    @Override
     public Dialog onCreateDialog(Bundle savedInstanceState)
     {
        return this.buildDialog();

    }


    /**
     * Builds the dialog; fails with a NullPointerException when there is no activity.
     *
     * @return
     */
    public AlertDialog buildDialog()  {
        AlertDialog dialog = null;
        // The cast throws ClassCastException when the host activity is not an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            AlertDialog.Builder builder  =
                    new AlertDialog.Builder(
                            activity , R.style.FileArchivedAlertDialogStyle);
            builder.setTitle(R.string.file_archiving_dialog_title);
            builder.setMessage(R.string.file_archiving_dialog_message);
            builder.setPositiveButton(R.string.file_archiving_dialog_positive_button, this);
            builder.setNegativeButton(R.string.file_archiving_dialog_negative_button, this);
            dialog = builder.create();
            // Touches outside the dialog do not close it, so the user must pick a button.
            dialog.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.uppercaseDialogButtons(dialog);
        }

        Objects.requireNonNull(dialog);
        return dialog;

    }


    /**
     * The positive button opens the upgrade page.
     *
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // AlertDialog buttons close the dialog by themselves, so neither case dismisses it here.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                LoginFragment.openUrlInCustomTab(this.getString(R.string.wolfram_cloud_upgrade_url), this.self);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                break;

        }
    }

}
