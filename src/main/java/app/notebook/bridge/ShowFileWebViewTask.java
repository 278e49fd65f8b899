package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

public final class ShowFileWebViewTask implements Runnable {

    public final WebMessageHandler host;

    public ShowFileWebViewTask(WebMessageHandler host) {
        this.host = host;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        // Skipped while a load is running or a reload is pending.
        if (!notebook.loading && !notebook.pendingReload) {
            WolframCloudFileWebViewActivity.loadFileWebView(notebook, false);
        }
    }
}
