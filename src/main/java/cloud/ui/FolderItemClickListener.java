package cloud.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.Objects;

/**
 * Chooses the style for a cell.
 */
public final class FolderItemClickListener implements AdapterView.OnItemClickListener {
    public final CellStyleDialogFragment fragment;
    public final b.b.c.j dialog;

    public FolderItemClickListener(final CellStyleDialogFragment cellStyleDialogFragment, final b.b.c.j dialog) {
        this.fragment = cellStyleDialogFragment;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int n, final long n2) {
        final int defaultArg = CellStyleDialogFragment.DEFAULT_ARG;
        ((CellStyleDialogFragment.CellStyleListener)Objects.requireNonNull(this.fragment
            .X())).onStyleChosen(n);
        this.dialog.dismiss();
    }
}
