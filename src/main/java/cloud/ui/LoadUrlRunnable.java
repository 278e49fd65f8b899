/*
 * Loads the URL given at construction into the file browser fragment's WebView when run; the
 * fragment's webView is read at run time, not at construction.
 */
package cloud.ui;

public final class LoadUrlRunnable implements Runnable {
    public final FileBrowserFragment owner;
    public final String url;

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.webView.loadUrl(this.url);
    }

    public LoadUrlRunnable(FileBrowserFragment fileBrowserFragment, String url) {
        this.owner = fileBrowserFragment;
        this.url = url;
    }
}
