/*
 * Click handler for the default font-size row. Each click resets the notebook magnification to 1.0
 * and sends it to the page.
 */
package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class DefaultFontSizeClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookHost;

    public DefaultFontSizeClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(final View view) {
        // Option 1 belongs to this default size row; SmallerFontSizeClickListener passes 0.
        notebookHost.changeMagnification(1);
    }
}
