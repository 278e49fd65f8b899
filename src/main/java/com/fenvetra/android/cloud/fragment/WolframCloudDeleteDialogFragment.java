/*
 * Shows a confirmation dialog for deleting one cloud file and, when the user confirms, starts a
 * WolframCloudDeleteTask for that file. newInstance puts the display name in the arguments bundle
 * and makes the calling fragment the target. setCloudFile adds the file itself to the same bundle,
 * and onCreate reads both values back from it. The message names the file only when it has a name
 * that differs from its UUID. The positive button hands the file and the target fragment to the
 * delete task.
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
import com.fenvetra.android.cloud.asynctask.WolframCloudDeleteTask;
import com.fenvetra.android.cloud.data.CloudFile;

//------------------------------------------------------------------------------------------------------------------
//This class is for the Wolfram Cloud delete dialog fragment.
//------------------------------------------------------------------------------------------------------------------

public class WolframCloudDeleteDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Bundle keys for the name and the file. Values kept in the arguments bundle survive the
     * fragment being recreated, and onCreate reads both back.
     */
    private static String CLOUD_FILE_NAME = "cloud_file_name";
    private static String CLOUD_FILE = "cloud_file";

    /**
     * Kept in the arguments bundle by setCloudFile, which must run before the dialog is created,
     * because onCreateDialog and the positive button both use it.
     */
    private CloudFile mCloudFile;
    /**
     * Name shown in the message. When it is null or equal to the UUID, the dialog falls back to
     * the generic prompt.
     */
    private String mCloudFileName;

    private WolframCloudApplication mWolframCloudApplication;

    /**
     * Public no arg constructor.
     */
    public WolframCloudDeleteDialogFragment() {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    public static WolframCloudDeleteDialogFragment newInstance(Fragment parentFragment, String cloudFileName) {
        WolframCloudDeleteDialogFragment wolframCloudDeleteDialogFragment = new WolframCloudDeleteDialogFragment();
        Bundle args = new Bundle();
        args.putString(CLOUD_FILE_NAME, cloudFileName);
        wolframCloudDeleteDialogFragment.setArguments(args);
        // The caller becomes the target fragment, which the positive button later passes to the
        // delete task.
        wolframCloudDeleteDialogFragment.setTargetFragment(parentFragment, 110);
        return wolframCloudDeleteDialogFragment;
    }

    /**
     * Each call builds a new task and runs it. An AsyncTask can run only once, so the task is
     * never reused.
     */
    public static void executeWolframCloudDeleteTask(CloudFile cloudFile, Fragment targetFragment) {
        WolframCloudDeleteTask wolframCloudDeleteTask = new WolframCloudDeleteTask(cloudFile, targetFragment);
        wolframCloudDeleteTask.execute();
    }

    //---------------------------------------------------------------------
    //Override methods for the delete dialog fragment class.
    //---------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCloudFileName = getArguments().getString(CLOUD_FILE_NAME);
        mCloudFile = (CloudFile) getArguments().getSerializable(CLOUD_FILE);
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        // Create the dialog.
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogStyle);

        String deleteFileDialogFragmentMessage = mWolframCloudApplication.getString(R.string.delete_this_file);
        // With the name "report.nb" and a UUID that differs from it, the message becomes the
        // delete label, a space, "report.nb" and "?". If the UUID is null, or the name is null or
        // equals the UUID, the generic prompt from delete_this_file stays.
        if (mCloudFile.getUuId() != null && mCloudFileName != null && !mCloudFileName.equals(mCloudFile.getUuId())) {
            deleteFileDialogFragmentMessage = mWolframCloudApplication.getString(R.string.delete) + " " + mCloudFileName + "?";
        }

        // Both buttons call back to this fragment, and onClick tells them apart by the button id.
        AlertDialog alertDialog = builder.setMessage(deleteFileDialogFragmentMessage)
                .setPositiveButton(R.string.delete, this)
                .setNegativeButton(android.R.string.cancel, this).create();

        // Do not cancel the dialog if the user clicks outside the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        // Convert the labels of the positive and negative buttons from lower case letters to upper case letters.
        WolframCloudContentActivity.convertAlertDialogButtonLabelToUpperCase(alertDialog);
        return alertDialog;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        // Cancel needs no work here, because the dialog dismisses itself after either button.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            executeWolframCloudDeleteTask(mCloudFile, getTargetFragment());
        }
    }

    @Override
    public void onCancel (DialogInterface dialog) {
        super.onCancel(dialog);
    }

    public void setCloudFile(CloudFile cloudFile) {
        mCloudFile = cloudFile;
        // Writing to the arguments as well as the field lets onCreate restore the file after the
        // fragment is recreated.
        getArguments().putSerializable(CLOUD_FILE, cloudFile);
    }

}
