/*
 * onCreate reads the proposed name from the arguments into newFileName. onCreateDialog builds a
 * styled AlertDialog with "change" and "keep" buttons, both handled by this fragment. onClick then
 * casts the target fragment to ChangeFileExtensionListener and passes it the choice, newFileName
 * and keepExtension. Cancelling does nothing, so in that case the target hears no answer.
 */
package cloud.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

import java.util.Objects;

/**
 * Asks whether to change or keep a file extension and reports the answer with newFileName to the
 * fragment from getTargetFragment().
 */
public class ChangeFileExtensionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    // ===============================================================================================================
    //          INSTANCE VARIABLES
    // ===============================================================================================================

    public WolframCloudApplication app = WolframCloudApplication.instance;
    /**
     * Null when the fragment has no arguments or the new_cloud_file_name key is absent.
     */
    public String newFileName;
    /**
     * Passed to the listener as it stands; false unless whoever creates the fragment sets it.
     */
    public boolean keepExtension;

    public ChangeFileExtensionDialogFragment() {}

    // ===============================================================================================================
    //          PUBLIC METHODS
    // ===============================================================================================================

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createChangeExtensionDialog();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {}

    public AlertDialog createChangeExtensionDialog() {
        // Stays null when the fragment is not attached, and the requireNonNull at the end then
        // throws NullPointerException.
        AlertDialog changeExtension = null;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null) {
            // Create the builder with custom style too
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogStyle);
            String message = getString(R.string.change_file_extension_message);

            builder.setMessage(message);
            // Both buttons share this fragment as their listener, so onClick tells them apart by
            // which.
            builder.setPositiveButton(app.getString(R.string.change), this);
            builder.setNegativeButton(app.getString(R.string.keep), this);
            changeExtension = builder.create();
            // Touching outside does not cancel, but the back button still can, and onCancel then
            // reports nothing.
            changeExtension.setCanceledOnTouchOutside(false);
            WolframCloudContentActivity.uppercaseDialogButtons(changeExtension);
        }
        return Objects.requireNonNull(changeExtension);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if(args != null) {
            newFileName = getArguments().getString("new_cloud_file_name");
        }
        // requireArguments throws IllegalStateException when no arguments were set, so a fragment
        // created without arguments fails here; past this point getArguments() is non-null.
        String oldFileExtension = requireArguments().getString("old_cloud_file_name_extension");
        String newFileExtension = getArguments().getString("new_cloud_file_name_extension");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment fragment = getTargetFragment();

        // BUTTON_POSITIVE ("change") reports true; the negative "keep" button and any other value
        // report false. With no target fragment nothing is reported, and a target that is not a
        // ChangeFileExtensionListener throws ClassCastException.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            if(fragment != null) {
                ((ChangeFileExtensionListener) fragment).onExtensionChosen(true, newFileName, keepExtension);
            }
        } else {
            if(fragment != null) {
                ((ChangeFileExtensionListener) fragment).onExtensionChosen(false, newFileName, keepExtension);
            }
        }
    }

    // ===============================================================================================================
    //          INTERFACE
    // ===============================================================================================================

    public interface ChangeFileExtensionListener {
        /**
         * extensionChanged is true only for the "change" button; fileName and keepExtension come
         * from the dialog fragment's fields as they stand.
         */
        void onExtensionChosen(boolean extensionChanged, String fileName, boolean keepExtension);
    }
}
