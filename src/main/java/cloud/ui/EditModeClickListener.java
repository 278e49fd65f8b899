package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class EditModeClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookHost;

    public EditModeClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(final View view) {
        // Mode 1 belongs to this edit button; ViewModeClickListener passes 0.
        notebookHost.setMode(1);
    }
}
