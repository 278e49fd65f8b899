package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class CellSelectionRaftClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookHost;

    public CellSelectionRaftClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(final View view) {
        // Async variant; CellSelectionClickListener sends the same command via sendRaftCommand.
        notebookHost.sendRaftCommandAsync("CELL_SELECTION_RAFT");
    }
}
