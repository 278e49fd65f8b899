/*
 * Forwards each click to the held FileBrowserFragment's changeMagnification with a fixed argument;
 * the clicked view is not read, and the host is the only state kept.
 */
package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class SmallerFontSizeClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookHost;

    public SmallerFontSizeClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(final View view) {
        // Option 0 belongs to this smaller size row; DefaultFontSizeClickListener passes 1.
        notebookHost.changeMagnification(0);
    }
}
