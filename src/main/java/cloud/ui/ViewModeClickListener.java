package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class ViewModeClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookHost;

    public ViewModeClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(final View view) {
        // Mode 0 belongs to this view button; EditModeClickListener passes 1.
        notebookHost.setMode(0);
    }
}
