/*
 * Builds a script that posts an isEvaluatable command to the notebook page, carrying the given rid
 * and the currently selected cell id, then loads it into the web view.
 */
package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

public final class CheckEvaluatableTask implements Runnable {

    public final WebMessageHandler host;
    public final String rid;

    public CheckEvaluatableTask(WebMessageHandler host, String rid) {
        this.host = host;
        this.rid = rid;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        String messageStr = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': '";
        // The cellId field is the cell this handler selected last.
        messageStr += rid;
        messageStr += "', 'command': 'isEvaluatable', 'cellId' : '";
        messageStr += notebook.selection.selectedCellId;
        messageStr += "' };window.postMessage(messageData, '*');";
        // Loading a javascript: URL runs the script inside the current page instead of navigating
        // away.
        notebook.webView.loadUrl(messageStr);
    }
}
