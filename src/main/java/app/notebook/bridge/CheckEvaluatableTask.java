package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

public final class CheckEvaluatableTask implements Runnable {

    public final WebMessageHandler host;
    public final String cellId;

    public CheckEvaluatableTask(WebMessageHandler host, String cellId) {
        this.host = host;
        this.cellId = cellId;
    }

    @Override
    public final void run() {
        final WebMessageHandler host = this.host;
        final String cellId = this.cellId;
        final FileBrowserFragment notebook = host.notebookView;
        String messageStr = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': '";
        // The given cellId goes in as the rid, while the cellId field is the cell this handler
        // selected last. The two may differ.
        messageStr += cellId;
        messageStr += "', 'command': 'isEvaluatable', 'cellId' : '";
        messageStr += notebook.selection.selectedCellId;
        messageStr += "' };window.postMessage(messageData, '*');";
        notebook.webView.loadUrl(messageStr);
    }
}
