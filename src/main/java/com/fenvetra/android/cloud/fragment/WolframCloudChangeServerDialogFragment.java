/*
 * Dialog for editing the server URL. It pre-fills a text field with the application's current URL,
 * and the OK button passes the entered text to the target fragment through onServerChange.
 * newInstance sets that target, which must implement the listener interface. The dialog uses
 * buttons from its own layout rather than AlertDialog buttons, which is why the DialogInterface
 * onClick does nothing.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

/********************************
 * WolframCloudChangeServerDialogFragment
 ********************************/
public class WolframCloudChangeServerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private WolframCloudApplication mWolframCloudApplication = null;

    public WolframCloudChangeServerDialogFragment() {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    public static WolframCloudChangeServerDialogFragment newInstance(final WolframCloudFileLoginChangeServerFragmentListener wolframCloudFileLoginChangeServerFragmentListener) {
        WolframCloudChangeServerDialogFragment wolframCloudChangeServerFragment = new WolframCloudChangeServerDialogFragment();

        // The listener is stored as the target fragment, so it must itself be a Fragment or this
        // cast throws ClassCastException.
        wolframCloudChangeServerFragment.setTargetFragment((Fragment)wolframCloudFileLoginChangeServerFragmentListener,
                180);

        return wolframCloudChangeServerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();

        final View changeCloudServerDialogFragmentView = activity.getLayoutInflater().inflate(R.layout.change_cloud_server_dialogfrag, null);
        final EditText changeCloudServerEditTextView = (EditText) changeCloudServerDialogFragmentView.findViewById(R.id.change_cloud_server_edittextview);
        final Button changeCloudServerCancelView = (Button) changeCloudServerDialogFragmentView.findViewById(R.id.change_cloud_server_cancel_view);
        final Button changeCloudServerChangeView = (Button) changeCloudServerDialogFragmentView.findViewById(R.id.change_cloud_server_ok_view);

        changeCloudServerEditTextView.setText(mWolframCloudApplication.getServerUrl());
        // Places the cursor after the last character, so typing extends the current URL.
        changeCloudServerEditTextView.setSelection(changeCloudServerEditTextView.getText().length());

        final AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(changeCloudServerDialogFragmentView).create();

        // Cancel hides the keyboard and closes the dialog without notifying the target.
        changeCloudServerCancelView.setOnClickListener(v -> {
            mWolframCloudApplication.hideSystemKeyboard(activity, v);
            alertDialog.dismiss();
        });

        final WolframCloudChangeServerDialogFragment fragment = this;
        // The text is passed exactly as entered, with no trimming or checking, and the dialog
        // closes after the callback returns.
        changeCloudServerChangeView.setOnClickListener(v -> {
            mWolframCloudApplication.hideSystemKeyboard(activity, v);
            ((WolframCloudFileLoginChangeServerFragmentListener) fragment.getTargetFragment()).onServerChange(changeCloudServerEditTextView.getText().toString());
            alertDialog.dismiss();
        });
        
        return alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
    }

    /**
     * Implemented by the fragment that opens this dialog; it receives the raw URL text.
     */
    public interface WolframCloudFileLoginChangeServerFragmentListener {
        void onServerChange(String serverUrl);
    }
}
