/*
 * Forwards each click to the held FileBrowserFragment's moveSelectionUp with the fixed source
 * string CELL_SELECTION_RAFT; the clicked view is not used.
 */
package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class SelectionRaftUpClickListener implements View.OnClickListener {

    public final FileBrowserFragment notebookHost;

    /**
     * The host is stored as given and used on every click.
     */
    public SelectionRaftUpClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(View view) {
        // Uses moveSelectionUp; SelectionRaftDownClickListener sends the opposite move through
        // moveSelectionDown.
        notebookHost.moveSelectionUp("CELL_SELECTION_RAFT");
    }
}
