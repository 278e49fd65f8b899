/*
 * Handles a form keyboard request and always sets selectionRequested first. In a notebook, it asks
 * the page for its selection with a GET_SELECTION message. Otherwise it records the web view
 * scroll position, works out selectionOffset from top, and opens the form keyboard.
 */
package app.notebook.bridge;

import androidx.appcompat.app.AppCompatActivity;

public final class FormKeyboardTask implements Runnable {

    public final WebMessageHandler host;
    public final String top;

    public FormKeyboardTask(WebMessageHandler host, String top) {
        this.host = host;
        this.top = top;
    }

    @Override
    public final void run() {
        host.selectionRequested = true;
        if (host.notebookView.isNotebook()) {
            String messageStr = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'GET_SELECTION', 'command': 'getSelection' };";
            messageStr += "window.postMessage(messageData, '*');";
            host.notebookView.webView.loadUrl(messageStr);
        } else {
            host.scrollPosition = host.notebookView.webView.getScrollY();
            // selectionOffset is updated only when the fragment has an activity, but the keyboard
            // is shown either way.
            if (host.notebookView.getActivity() != null) {
                // top is a number, possibly with a fraction. With top "300", scrollY 400 and
                // density 2, the offset is 300 - 200 = 100.
                host.selectionOffset = Double.parseDouble(top) -
                        (host.scrollPosition / host.cloudApp.getDisplayMetrics((AppCompatActivity) host.notebookView.getActivity()).density);
            }
            host.notebookView.showKeyboard("FORM_KEYBOARD");
        }
    }
}
