/*
 * Sends a cutData command to the page in the host fragment's web view. Loading a javascript: URL
 * runs the script, which posts a message object (api "notebook", version 1, rid NAVIGATE_CUT_TEXT)
 * to the page's own window.
 */
package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

public final class CutTextClickListener implements View.OnClickListener {
    public final FileBrowserFragment notebookHost;

    public CutTextClickListener(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void onClick(final View view) {
        notebookHost.webView
                .loadUrl("javascript:"
                        + "var messageData = { "
                        + "'api': 'notebook', "
                        + "'version': 1, "
                        + "'rid': 'NAVIGATE_CUT_TEXT', "
                        + "'command': 'cutData'};"
                        + "window.postMessage(messageData, '*');");
    }
}
