/*
 * Asks whether to change a file's extension and reports the choice to its target fragment.
 * newInstance packs the file name and both extensions into arguments and records the listener as
 * the target. onCreate unpacks the arguments, onCreateDialog builds a two-button alert, and
 * onClick calls back with true for the positive button and false otherwise, along with the stored
 * name and the mFinishActivity flag. setFinishActivity must be called before a button is pressed
 * for its value to reach the listener.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

/********************************
 * WolframCloudChangingFileExtensionDialogFragment
 ********************************/
public class WolframCloudChangingFileExtensionDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static String NEW_CLOUD_FILE_NAME = "new_cloud_file_name";
    private static String OLD_CLOUD_FILE_NAME_EXTENSION = "old_cloud_file_name_extension";
    private static String NEW_CLOUD_FILE_NAME_EXTENSION = "new_cloud_file_name_extension";

    private String mNewFileName;

    /**
     * Extensions restored from the arguments in onCreate.
     */
    private String mOldFileExt;
    private String mNewFileExt;

    /**
     * Forwarded unchanged to the listener, and false unless setFinishActivity is called. It is a
     * plain field, not an argument, so it is not kept when the fragment is recreated.
     */
    private boolean mFinishActivity;

    private WolframCloudApplication mWolframCloudApplication = null;

    public WolframCloudChangingFileExtensionDialogFragment() {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    public interface WolframCloudFileWebViewChangingFileExtensionDialogFragmentListener {
        void onChangingFileExtensionDialogButton(boolean isFileExtensionChanged, String newFileName, boolean finishActivity);
    }

    public static WolframCloudChangingFileExtensionDialogFragment newInstance(final WolframCloudFileWebViewChangingFileExtensionDialogFragmentListener wolframCloudFileWebViewChangingFileExtensionDialogFragmentListener, final String cloudFileName, final String oldFileExt, final String newFileExt) {
        WolframCloudChangingFileExtensionDialogFragment wolframCloudChangingFileExtensionDialogFragment = new WolframCloudChangingFileExtensionDialogFragment();

        Bundle args = new Bundle();
        args.putString(NEW_CLOUD_FILE_NAME, cloudFileName);
        args.putString(OLD_CLOUD_FILE_NAME_EXTENSION, oldFileExt);
        args.putString(NEW_CLOUD_FILE_NAME_EXTENSION, newFileExt);

        wolframCloudChangingFileExtensionDialogFragment.setArguments(args);

        // The listener is cast to Fragment, so it must be one. Request code 100 goes with it.
        wolframCloudChangingFileExtensionDialogFragment.setTargetFragment((Fragment)wolframCloudFileWebViewChangingFileExtensionDialogFragmentListener,
                100);

        return wolframCloudChangingFileExtensionDialogFragment;
    }

    public void setFinishActivity(boolean finishActivity) {
        mFinishActivity = finishActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Arguments are present when the fragment is created through newInstance. A fragment made
        // with the bare constructor has none, and getArguments then returns null.
        super.onCreate(savedInstanceState);

        // Get the arguments.
        mNewFileName = getArguments().getString(NEW_CLOUD_FILE_NAME);

        // Get old cloud file extension.
        mOldFileExt = getArguments().getString(OLD_CLOUD_FILE_NAME_EXTENSION);

        // Get new cloud file extension.
        mNewFileExt = getArguments().getString(NEW_CLOUD_FILE_NAME_EXTENSION);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // Both buttons route to this fragment's onClick.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogStyle);

        dialogBuilder.setMessage(activity.getString(R.string.change_file_extension_message));
        dialogBuilder.setPositiveButton(mWolframCloudApplication.getString(R.string.change), this);
        dialogBuilder.setNegativeButton(mWolframCloudApplication.getString(R.string.keep), this);

        final AlertDialog alertDialog = dialogBuilder.create();

        // Touching outside does not close the dialog. Back still cancels it, which goes to
        // onCancel and calls no listener.
        alertDialog.setCanceledOnTouchOutside(false);

        WolframCloudContentActivity.convertAlertDialogButtonLabelToUpperCase(alertDialog);

        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Any id other than BUTTON_POSITIVE, including the negative button, is reported as keeping
        // the extension.
        final Fragment parentFragment = getTargetFragment();

        // Change the specific extension.
        if (AlertDialog.BUTTON_POSITIVE == id) {
            ((WolframCloudFileWebViewChangingFileExtensionDialogFragmentListener) parentFragment).onChangingFileExtensionDialogButton(true,mNewFileName,mFinishActivity);
        } else {
            ((WolframCloudFileWebViewChangingFileExtensionDialogFragmentListener) parentFragment).onChangingFileExtensionDialogButton(false,mNewFileName,mFinishActivity);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
