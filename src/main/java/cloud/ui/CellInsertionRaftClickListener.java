package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class CellInsertionRaftClickListener implements View.OnClickListener {

    public final FileBrowserFragment feedbackHost;

    public CellInsertionRaftClickListener(@NonNull final FileBrowserFragment feedbackHost) {
        this.feedbackHost = feedbackHost;
    }

    @Override
    public final void onClick(View view) {
        // Uses sendRaftCommand, while CellSelectionRaftClickListener uses sendRaftCommandAsync.
        feedbackHost.sendRaftCommand("CELL_INSERTION_RAFT");
    }
}
