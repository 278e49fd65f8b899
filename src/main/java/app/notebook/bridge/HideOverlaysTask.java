/*
 * Runnable that asks the host activity to close the notebook fragment's open overlay, passing
 * false, unless one of the fragment's two bottom-sheet flags is set.
 */
package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

public final class HideOverlaysTask implements Runnable {

    public final WebMessageHandler host;

    public HideOverlaysTask(WebMessageHandler host) {
        this.host = host;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        // Skipped while the font size or the insert image sheet is open.
        if (!notebook.isShowFontSizeBottomSheetSelected && !notebook.isShowInsertImageBottomSheetSelected) {
            // This passes false, whereas a configuration change in the fragment passes true.
            WolframCloudFileWebViewActivity.tryCloseFragment(notebook, false);
        }
    }
}
