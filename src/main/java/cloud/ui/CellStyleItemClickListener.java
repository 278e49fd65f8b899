/*
 * Forwards the clicked list position to the dialog fragment's target, which must implement
 * CellStyleListener. In FileBrowserFragment, positions 0 to 5 map to Title through Subsubsection.
 * The dialog is then dismissed.
 */
package cloud.ui;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

/**
 * Chooses the style for a cell.
 */
public final class CellStyleItemClickListener implements AdapterView.OnItemClickListener {
    public final CellStyleDialogFragment fragment;
    public final AlertDialog dialog;

    public CellStyleItemClickListener(final CellStyleDialogFragment cellStyleDialogFragment, final AlertDialog dialog) {
        this.fragment = cellStyleDialogFragment;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
        ((CellStyleDialogFragment.CellStyleListener)Objects.requireNonNull(this.fragment
            .getTargetFragment())).onStyleChosen(position);
        // This runs after the callback, so a null target throws from requireNonNull and leaves the
        // dialog open.
        this.dialog.dismiss();
    }
}
