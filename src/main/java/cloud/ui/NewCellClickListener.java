/*
 * Turns each click into a request on the owning file browser to clear its overlays and then open
 * the insert-cell dialog.
 */
package cloud.ui;

import android.view.View;

public final class NewCellClickListener implements View.OnClickListener {

    public final FileBrowserFragment fragment;

    public NewCellClickListener(FileBrowserFragment fragment) {  this.fragment = fragment; }

    @Override
    public final void onClick(View view)  {

        // The clicked view is never read; only the stored fragment is used.
        FileBrowserFragment fragment = this.fragment;
        // hideOverlays always runs immediately before showInsertCellDialog, on every click.
        fragment.hideOverlays();

        fragment.showInsertCellDialog();
    }

}
