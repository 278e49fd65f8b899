package cloud.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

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
        // which is the clicked item's position in the list.
        // getTargetFragment() must return a DialogCallback; otherwise the cast throws ClassCastException.
        ((InsertCellDialogFragment.DialogCallback) this.fragment.getTargetFragment()).onChoiceSelected(which);
        // Dismissal comes after the callback, so a throwing callback leaves the dialog open.
        this.dialog.dismiss();
    }


}
