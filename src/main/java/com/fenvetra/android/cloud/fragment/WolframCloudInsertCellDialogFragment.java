package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

/**
 * DialogFragment used to choose the type of cell to insert
 */

public class WolframCloudInsertCellDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private WolframCloudApplication mWolframCloudApplication;

    /**
     * Interface definition for a callback to be invoked when an insert cell option has been selected and when the
     * dialog is cancelled.
     */
    public interface WolframCloudFileWebViewInsertCellDialogFragmentListener {
        /**
         * Called when an insert cell option has been selected
         *
         * @param optionType the type of the selected insert cell option
         */
        void onInsertCellOption(int optionType);

        /**
         * Called when the dialog is cancelled
         */
        void onCancelInsertCellDialog();
    }

    /**
     * Empty Constructor
     */
    public WolframCloudInsertCellDialogFragment() {
        // The application object is looked up once, here. The constructor must stay public with no
        // arguments, because the framework recreates fragments through it.
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    /**
     * Creates a new instance of WolframCloudInsertCellDialogFragment
     *
     * @param wolframCloudFileWebViewInsertCellDialogFragmentListener The listener to be invoked
     * @return A new instance of WolframCloudInsertCellDialogFragment with the supplied listener
     */
    public static WolframCloudInsertCellDialogFragment newInstance(WolframCloudFileWebViewInsertCellDialogFragmentListener
                                                                                   wolframCloudFileWebViewInsertCellDialogFragmentListener) {
        WolframCloudInsertCellDialogFragment wolframCloudinsertCellDialogFragment = new WolframCloudInsertCellDialogFragment();
        // The listener is kept as the target fragment rather than in a field, so it survives
        // recreation. It must therefore be a Fragment, or this cast throws. The request code is
        // not read in this class.
        wolframCloudinsertCellDialogFragment.setTargetFragment((Fragment) wolframCloudFileWebViewInsertCellDialogFragmentListener,
                160);
        return wolframCloudinsertCellDialogFragment;
    }

    /**
     * @see DialogFragment#onCreateDialog(Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // No parent is given because the dialog has not been created yet; the AlertDialog supplies
        // the window.
        View listDialogFragmentView = activity.getLayoutInflater().inflate(R.layout.list_view_dialog_frag, null);
        ListView listViewDialogFramentView = (ListView) listDialogFragmentView.findViewById(R.id.list_dialog_frag);
        TextView title = (TextView) listDialogFragmentView.findViewById(R.id.title_view_list_dialog_frag);
        title.setText(R.string.cell_type);

        ArrayAdapter listDialogFragmentAdapter = new ArrayAdapter<String>(activity,
                R.layout.item_list_view_dialog_frag,
                activity.getResources().getStringArray(R.array.insert_cell_dialog_choices));
        listViewDialogFramentView.setAdapter(listDialogFragmentAdapter);

        final AlertDialog alertDialog;
        alertDialog = new AlertDialog.Builder(activity).setView(listDialogFragmentView).create();

        // The clicked position is passed on as the option type. Reordering
        // insert_cell_dialog_choices therefore changes which option each value means.
        listViewDialogFramentView.setOnItemClickListener((parent, view, position, id) -> {
            ((WolframCloudFileWebViewInsertCellDialogFragmentListener) getTargetFragment()).onInsertCellOption(position);
            // Calling dismiss is not a cancel, so onCancel and onCancelInsertCellDialog do not
            // also fire after a selection.
            alertDialog.dismiss();
        });
        return alertDialog;
    }

    /**
     * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * @see android.content.DialogInterface.OnCancelListener#onCancel(DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((WolframCloudFileWebViewInsertCellDialogFragmentListener) getTargetFragment()).onCancelInsertCellDialog();
    }
}
