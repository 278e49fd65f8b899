package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class InsertionRaftUpClickListener implements View.OnClickListener {

    public final FileBrowserFragment notebookHost;

    public InsertionRaftUpClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(View view) {
        // The up arrow of the insertion raft; InsertionRaftDownClickListener sends the down move.
        notebookHost.moveSelectionUp("CELL_INSERTION_RAFT");
    }
}
