/*
 * On click, sends the file browser fragment's WebView a notebook message, as a JavaScript URL,
 * that asks it to move the selection in the direction out; the clicked view is ignored.
 */
package cloud.ui;

import android.view.View;

public final class NavigateRightClickListener implements View.OnClickListener {
    public final FileBrowserFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        this.owner.webView.loadUrl("javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_RIGHT', 'command': 'moveSelection', 'direction' : 'out' };window.postMessage(messageData, '*');");
    }

    public NavigateRightClickListener(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }
}
