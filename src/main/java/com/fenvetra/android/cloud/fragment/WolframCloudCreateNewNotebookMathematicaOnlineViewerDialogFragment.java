/*
 * Shows a fixed message about creating a new notebook, with a single dismiss button and no
 * arguments or listener. The button is routed to this fragment's onClick, which does nothing, so
 * pressing it only closes the dialog as an AlertDialog button does by default. Touching outside
 * the dialog does not close it.
 */
package com.fenvetra.android.cloud.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

/********************************
 * WolframCloudCreateNewNotebookMathematicaOnlineViewerDialogFragment
 ********************************/
@SuppressLint("InflateParams")
public class WolframCloudCreateNewNotebookMathematicaOnlineViewerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogStyle);

        dialogBuilder.setMessage(R.string.create_new_notebook_mathematica_online_viewer_account);

        dialogBuilder.setPositiveButton(R.string.dismiss, this);

        final AlertDialog alertDialog = dialogBuilder.create();

        // Only the dismiss button or back can close it.
        alertDialog.setCanceledOnTouchOutside(false);

        WolframCloudContentActivity.convertAlertDialogButtonLabelToUpperCase(alertDialog);

        return alertDialog;
    }

    /**
     * Empty because the alert closes itself after a button press, and there is nothing to report.
     */
    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
