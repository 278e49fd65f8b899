/*
 * Forwards each click to the held FileBrowserFragment's moveSelectionDown with the fixed source
 * string CELL_SELECTION_RAFT; the clicked view is not used.
 */
package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class SelectionRaftDownClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookHost;

    /**
     * The host is stored as given and used on every click.
     */
    public SelectionRaftDownClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(final View view) {
        // The down arrow; SelectionRaftUpClickListener sends the opposite move via moveSelectionUp.
        notebookHost.moveSelectionDown("CELL_SELECTION_RAFT");
    }
}
