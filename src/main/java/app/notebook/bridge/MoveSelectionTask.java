package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

public final class MoveSelectionTask implements Runnable {

    public final WebMessageHandler host;
    public final String rid;

    public MoveSelectionTask(WebMessageHandler host, String rid) {
        this.host = host;
        this.rid = rid;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        String messageStr = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': '";
        // The command has no separate direction field, and a single quote in rid would break the
        // script.
        messageStr += rid;
        messageStr += "', 'command': 'moveSelectionDirections' };window.postMessage(messageData, '*');";
        notebook.webView.loadUrl(messageStr);
    }
}
