package cloud.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

public final class ItemSelectionListener implements AdapterView.OnItemClickListener {

    public final InsertCellDialogFragment fragment;
    public final b.b.c.j dialog;

    public ItemSelectionListener(InsertCellDialogFragment fragment, b.b.c.j dialog)
    {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView view, View itemView, int which, long id) {

        InsertCellDialogFragment fragment = this.fragment;
        b.b.c.u dialog = this.dialog;

        final InsertCellDialogFragment caller = fragment;
        // which is the clicked item's position in the list.
        final int choice = which;

        Fragment callbackFragment = caller.X();
        // X() must return a DialogCallback; otherwise the cast throws ClassCastException.
        InsertCellDialogFragment.DialogCallback callback = (InsertCellDialogFragment.DialogCallback) callbackFragment;
        callback.onChoiceSelected(choice);
        // Dismissal comes after the callback, so a throwing callback leaves the dialog open.
        dialog.dismiss();
    }


}
