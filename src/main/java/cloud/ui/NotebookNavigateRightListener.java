/*
 * Runs JavaScript in the fragment's WebView that posts a notebook moveSelection command with
 * direction 'out' and request id 'NAVIGATE_RIGHT' to the page's window, with target origin '*'.
 */
package cloud.ui;

import android.view.View;

/**
 * Asks the notebook page to move the selection out.
 */
public final class NotebookNavigateRightListener implements View.OnClickListener {
    public final FileBrowserFragment fragment;

    public NotebookNavigateRightListener(final FileBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        this.fragment.webView.loadUrl("javascript:var messageData = { 'api': 'notebook', 'version': 1, " +
                "'rid': 'NAVIGATE_RIGHT', 'command': 'moveSelection', 'direction' : 'out' };" +
                "window.postMessage(messageData, '*');");
    }
}
