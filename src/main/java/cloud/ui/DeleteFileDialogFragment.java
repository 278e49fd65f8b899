/*
 * Dialog that confirms deleting a cloud file. onCreate reads the file and a display name from the
 * arguments. onCreateDialog builds an alert whose theme, message and positive label depend on
 * whether the file is already in the trash. A positive click starts a FileDeleteTask for the file
 * and the target fragment. The fragment itself listens to both dialog buttons.
 */
package cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.cloud.task.FileDeleteTask;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CloudFile;

import java.util.Objects;

public class DeleteFileDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public WolframCloudApplication app = WolframCloudApplication.instance;
    /**
     * The name shown in the message, read from the cloud_file_name argument.
     */
    public String fileName;
    public CloudFile cloudFile;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDeleteDialog();
    }

    public AlertDialog createDeleteDialog() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        AlertDialog deleteFileAlertDialog = null;

        if (activity != null) {
            AlertDialog.Builder dialogBuilder;
            // A file already in the trash gets the permanent-delete style, message and button
            // label; other files get the plain delete wording.
            int themeResId = (cloudFile.isInTrash()) ? R.style.CustomAlertDialogStylePermanentlyDelete : R.style.CustomAlertDialogStyle;

            dialogBuilder = new AlertDialog.Builder(activity, themeResId);

            String message;
            if (cloudFile.isInTrash()) {
                message = getString(R.string.permanently_delete_message);
            } else {
                message = app.getString(R.string.delete_this_file);
                // The generic message is replaced with one naming the file only when both names
                // are set and differ. With fileName "a.nb" and cloud name "b.nb", the text becomes
                // the delete string, a space, "a.nb" and a question mark.
                if (cloudFile.getName() != null && fileName != null && !fileName.equals(cloudFile.getName())) {
                    message = app.getString(R.string.delete) + " " + fileName + "?";
                }
            }
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(
                    (cloudFile.isInTrash()) ? R.string.delete_permanently_uppercase : R.string.delete,
                    this);
            dialogBuilder.setNegativeButton(android.R.string.cancel, this);

            deleteFileAlertDialog = dialogBuilder.create();
            deleteFileAlertDialog.setCanceledOnTouchOutside(false);

            WolframCloudContentActivity.uppercaseDialogButtons(deleteFileAlertDialog);
        }

        // With no activity the dialog stays null, and requireNonNull throws NullPointerException.
        return Objects.requireNonNull(deleteFileAlertDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get the Bundle of arguments
        Bundle args = getArguments();
        // Get argument of file name and assign it to the appropriate member
        // variable
        if (args != null) {
            fileName = args.getString("cloud_file_name");
            cloudFile = (CloudFile) args.getSerializable("cloud_file");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button starts any work; a cancel click matches no case, and the dialog
        // simply closes.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                CloudFile rawCloudFile = cloudFile;
                Fragment selectedFragment = getTargetFragment();
                new FileDeleteTask(rawCloudFile, selectedFragment).execute();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }
}
