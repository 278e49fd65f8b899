package cloud.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

public final class CellTypeItemClickListener implements AdapterView.OnItemClickListener {

    public final InsertCellDialogFragment fragment;
    public final AlertDialog dialog;

    public CellTypeItemClickListener(InsertCellDialogFragment fragment, AlertDialog dialog)
    {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView view, View itemView, int which, long id) {

        InsertCellDialogFragment fragment = this.fragment;
        AppCompatDialog dialog = this.dialog;

        final InsertCellDialogFragment caller = fragment;
        // which is the clicked item's position in the list.
        final int choice = which;

        Fragment callbackFragment = caller.getTargetFragment();
        // getTargetFragment() must return a DialogCallback; otherwise the cast throws ClassCastException.
        InsertCellDialogFragment.DialogCallback callback = (InsertCellDialogFragment.DialogCallback) callbackFragment;
        callback.onChoiceSelected(choice);
        // Dismissal comes after the callback, so a throwing callback leaves the dialog open.
        dialog.dismiss();
    }


}
