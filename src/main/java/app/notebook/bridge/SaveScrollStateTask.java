/*
 * Stores the scroll top, the notebook's magnification and the file uuid in a new NotebookState on
 * the application, then exits the file. RestoreScrollPositionTask later reads this same state
 * back.
 */
package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.data.NotebookState;

public final class SaveScrollStateTask implements Runnable {

    public final WebMessageHandler host;
    public final double scrollTop;

    public SaveScrollStateTask(WebMessageHandler host, double scrollTop) {
        this.host = host;
        this.scrollTop = scrollTop;
    }

    @Override
    public final void run() {
        final FileBrowserFragment notebook = host.notebookView;
        // A new object replaces any earlier state, so only the last saved file's state is kept.
        NotebookState notebookState = new NotebookState(scrollTop, notebook.magnification,
                notebook.cloudFile.getUuid());

        notebook.app.notebookState = notebookState;
        // The file is left once the state is stored.
        notebook.exitFile(notebook.hostActivity);
    }
}
