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

//----------------------------------------------------------------------------------------------------------------------
//This class is for the Wolfram Cloud File Name Already Exists dialog fragment.
//----------------------------------------------------------------------------------------------------------------------

public class WolframCloudFileNameAlreadyExistsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    //---------------------------------------------------------------------
    //Variables.
    //---------------------------------------------------------------------
    private String mNewFileName;

    //---------------------------------------------------------------------
    //Declare the wolfram cloud application variable.
    //---------------------------------------------------------------------
    private WolframCloudApplication mWolframCloudApplication;

    // The fragment that creates an instance of this dialog fragment must
    // implement this interface in order to receive event callbacks.
    public interface WolframCloudFileWebViewFileNameAlreadyExistsDialogFragmentListener {
        /**
         * Called only when the Retry button is pressed. Cancel sends no callback.
         */
        void onFileNameAlreadyExistsDialogRetryButton();
    }

    //Public no arg constructor.
    public WolframCloudFileNameAlreadyExistsDialogFragment() {
        // The application instance is fetched in the constructor, so recreated instances have it
        // too.
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }


    /**
     * The listener must also be a Fragment, because of the cast. It is stored as the target
     * fragment with request code 120, so it comes back with the dialog after recreation.
     */
    public static WolframCloudFileNameAlreadyExistsDialogFragment newInstance(WolframCloudFileWebViewFileNameAlreadyExistsDialogFragmentListener listener) {
        WolframCloudFileNameAlreadyExistsDialogFragment wolframCloudFileNameAlreadyExistsDialogFragment = new WolframCloudFileNameAlreadyExistsDialogFragment();
        wolframCloudFileNameAlreadyExistsDialogFragment.setTargetFragment((Fragment)listener, 120);
        return wolframCloudFileNameAlreadyExistsDialogFragment;
    }

    //---------------------------------------------------------------------
    //Override methods for the file name already exists dialog fragment class.
    //---------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alertDialog = builder.setTitle(activity.getString(R.string.file_name_already_exists_dialog_fragment_title))
                .setMessage(activity.getString(R.string.file_name_already_exists_dialog_fragment_message))
                .setPositiveButton(R.string.retry, this)
                .setNegativeButton(android.R.string.cancel, this).create();

        // Do not cancel the dialog if the user clicks outside the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        // Convert the labels of the positive and negative buttons from lower case letters to upper case letters.
        WolframCloudContentActivity.convertAlertDialogButtonLabelToUpperCase(alertDialog);
        return alertDialog;
    }

    /**
     * Only the positive button notifies the target, which must implement the listener interface or
     * the cast throws. The negative button only closes the dialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        Fragment parentFragment = getTargetFragment();
        // Explicitly decide action based on the button pressed.
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            // User clicked the "Retry" button, so notify the listener.
            ((WolframCloudFileWebViewFileNameAlreadyExistsDialogFragmentListener)parentFragment).onFileNameAlreadyExistsDialogRetryButton();
        }
    }

    @Override
    public void onCancel (DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
