/*
 * Asks whether the current location may be used and passes the answer to a WolframCloudLocation
 * through postLocationRequestFirstTime, together with the current activity. Allow sends true,
 * while Deny and cancelling the dialog both send false. The location object is created in
 * onCreateDialog, so onClick and onCancel work only after the dialog has been built.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.location.WolframCloudLocation;

/**
 * DialogFragment to ask user for using location.
 */

public class WolframCloudLocationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private WolframCloudApplication mWolframCloudApplication;
    /**
     * Set in onCreateDialog rather than the constructor, so it stays null until the dialog is
     * first built.
     */
    private WolframCloudLocation mWolframCloudLocation;

    /**
     * Empty Constructor
     */
    public WolframCloudLocationDialogFragment() {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    /**
     * @see DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.CustomAlertDialogStyle)
                .setTitle(R.string.use_current_location)
                .setMessage(R.string.use_current_location_dialog_fragment_message)
                .setPositiveButton(R.string.allow, this)
                .setNegativeButton(R.string.deny, this)
                .create();
        // Touching outside the dialog no longer closes it, but a back press still cancels it and
        // reaches onCancel.
        alertDialog.setCanceledOnTouchOutside(false);
        WolframCloudContentActivity.convertAlertDialogButtonLabelToUpperCase(alertDialog);
        // Created here so that both button clicks and a cancel act on the same location object.
        mWolframCloudLocation = new WolframCloudLocation();
        return alertDialog;
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This fragment listens to both buttons, so which tells them apart; only positive and
        // negative buttons are set, so no other value arrives from them.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mWolframCloudLocation.postLocationRequestFirstTime(true, getActivity());
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            mWolframCloudLocation.postLocationRequestFirstTime(false, getActivity());
        }
    }

    /**
     * @see DialogFragment#onCancel(DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel, such as a back press, is reported the same way as pressing Deny.
        mWolframCloudLocation.postLocationRequestFirstTime(false, getActivity());
    }
}
