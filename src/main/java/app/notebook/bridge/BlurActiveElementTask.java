/*
 * When blur is set, it resets the notebook's keyboard adjustment and then blurs the page's focused
 * element through a script URL. Otherwise it does nothing.
 */
package app.notebook.bridge;

public final class BlurActiveElementTask implements Runnable {

    public final WebMessageHandler host;
    public final boolean blur;

    public BlurActiveElementTask(WebMessageHandler host, boolean blur) {
        this.host = host;
        this.blur = blur;
    }

    @Override
    public final void run() {
        if (blur) {
            host.notebookView.adjustForKeyboard(false);
            host.notebookView.webView.loadUrl("javascript: document.activeElement.blur();");
        }
    }
}
