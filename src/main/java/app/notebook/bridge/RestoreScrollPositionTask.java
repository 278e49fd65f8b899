/*
 * Reapplies saved view state when a notebook opens. If the application's stored NotebookState
 * belongs to this file's uuid, it restores magnification and, for a nonzero saved top, asks the
 * page to scroll there. Otherwise it clears the stored state.
 */
package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.data.NotebookState;

public final class RestoreScrollPositionTask implements Runnable {

    public final WebMessageHandler host;

    public RestoreScrollPositionTask(WebMessageHandler host) {
        this.host = host;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        final NotebookState notebookState = notebook.app.notebookState;
        if (notebookState != null && notebookState.uuId.equals(notebook.cloudFile.getUuid())) {
            notebook.magnification = notebookState.magnification;
            notebook.applyMagnification();
            double savedScrollPositionTop = notebookState.scrollPositionTop;
            if (savedScrollPositionTop != 0.0) {
                // The cast to int drops any fraction, so a saved top of 812.7 is sent as 812.
                String top = Integer.toString((int) savedScrollPositionTop);
                String messageStr = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'SET_SCROLL_POSITION', 'command': 'setScrollPosition', 'left': 0, 'top': ";
                messageStr += top;
                messageStr += "};window.postMessage(messageData, '*');";
                notebook.webView.loadUrl(messageStr);
            }
        } else {
            // Clearing the state means a later restore finds null and does nothing.
            notebook.app.notebookState = null;
        }
    }
}
