package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class CellSelectionClickListener implements View.OnClickListener {

    public final FileBrowserFragment notebookHost;

    public CellSelectionClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(View view) {
        // Uses sendRaftCommand; CellSelectionRaftClickListener sends the same command through
        // sendRaftCommandAsync.
        notebookHost.sendRaftCommand("CELL_SELECTION_RAFT");
    }
}
