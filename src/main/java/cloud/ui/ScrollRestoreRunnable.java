/*
 * Restores the host web view's vertical scroll to the saved selection.scrollPosition; the cast to
 * int drops any fraction, so 120.9 scrolls to 120.
 */
package cloud.ui;

import androidx.annotation.NonNull;

public final class ScrollRestoreRunnable implements Runnable {
    public final FileBrowserFragment notebookHost;

    public ScrollRestoreRunnable(@NonNull final FileBrowserFragment notebookHost) {
        this.notebookHost = notebookHost;
    }

    @Override
    public final void run() {
        notebookHost.webView.setScrollY((int) notebookHost.selection.scrollPosition);
    }
}
