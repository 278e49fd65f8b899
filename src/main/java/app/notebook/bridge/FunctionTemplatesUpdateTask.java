/*
 * Passes a notebook message response to the function templates fragment of the hosting activity
 * and asks that fragment to rebuild its templates. The cast requires the hosting activity to be
 * the file web view activity. If that fragment is not set yet, the response is dropped.
 */
package app.notebook.bridge;

import cloud.ui.FileBrowserFragment;
import cloud.ui.FunctionTemplatesFragment;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;

public final class FunctionTemplatesUpdateTask implements Runnable {

    public final WebMessageHandler host;
    public final NotebookMessageResponse response;

    public FunctionTemplatesUpdateTask(WebMessageHandler host, NotebookMessageResponse response) {
        this.host = host;
        this.response = response;
    }

    @Override
    public final void run() {
        // Nothing runs when the fragment has no activity.
        if (host.notebookView.getActivity() == null) {
            return;
        }
        final FileBrowserFragment notebook = host.notebookView;
        FunctionTemplatesFragment templatesFragment = ((WolframCloudFileWebViewActivity) notebook.getActivity()).functionTemplatesFragment;
        if (templatesFragment != null) {
            templatesFragment.messageResponse = response;
            templatesFragment.populateTemplates();
        }
    }
}
