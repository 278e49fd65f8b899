package cloud.ui;

import android.view.View;

import com.fenvetra.android.cloud.data.NotebookMessageResponse;

/**
 * Click handler for the group button on the cell selection raft. It sends an open or close group
 * command to the page, then flips the stored closed state.
 */
public final class GroupToggleClickListener implements View.OnClickListener {

    public final FileBrowserFragment notebook;

    public GroupToggleClickListener(FileBrowserFragment notebook) {
        this.notebook = notebook;
    }

    @Override
    public final void onClick(View v) {
        final FileBrowserFragment notebook = this.notebook;
        // With no group selected the click does nothing.
        if (notebook.selection.selectedGroupId != null) {
            String messageStr =
                    "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_OPEN_CLOSE_GROUP', 'command': '";
            // A closed group is opened and an open one closed, picked before the flip below. The
            // button is then updated with the flipped value.
            messageStr += notebook.selection.elementsResponse.getIsClosed() ? "openGroup" : "closeGroup";
            messageStr += "', 'groupId' : '";
            messageStr += notebook.selection.selectedGroupId;
            messageStr += "' };window.postMessage(messageData, '*');";
            notebook.webView.loadUrl(messageStr);
            NotebookMessageResponse response = notebook.selection.elementsResponse;
            response.setIsClosed(!response.getIsClosed());
            notebook.updateGroupToggle(notebook.selection.elementsResponse.getIsClosed());
        }
    }
}
