package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

public final class MoveSelectionTask implements Runnable {

    public final WebMessageHandler host;
    public final String direction;

    public MoveSelectionTask(WebMessageHandler host, String direction) {
        this.host = host;
        this.direction = direction;
    }

    @Override
    public final void run() {
        final WebMessageHandler host = this.host;
        final String direction = this.direction;
        final FileBrowserFragment notebook = host.notebookView;
        String messageStr = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': '";
        // The direction travels as the rid. The command has no separate direction field, and a
        // single quote in direction would break the script.
        messageStr += direction;
        messageStr += "', 'command': 'moveSelectionDirections' };window.postMessage(messageData, '*');";
        notebook.webView.loadUrl(messageStr);
    }
}
