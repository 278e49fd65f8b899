/*
 * Sends a getElements command for the given group id to the notebook page by loading a script URL
 * that uses the fixed rid GET_ELEMENTS.
 */
package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

public final class GetElementsTask implements Runnable {

    public final WebMessageHandler host;
    public final String groupId;

    public GetElementsTask(WebMessageHandler host, String groupId) {
        this.host = host;
        this.groupId = groupId;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        String messageStr = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'GET_ELEMENTS', 'command': 'getElements', 'groupId' : '";
        // Each piece closes the string literal opened by the previous one, so the pieces must be
        // joined in this order to form one object literal.
        messageStr += groupId + "' };";
        messageStr += "window.postMessage(messageData, '*');";
        notebook.webView.loadUrl(messageStr);
    }
}
