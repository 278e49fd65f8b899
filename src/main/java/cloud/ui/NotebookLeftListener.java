/*
 * On each click, runs JavaScript in the file browser's web view. The script posts a notebook
 * moveSelection message, rid NAVIGATE_LEFT with direction "in", to the page through
 * window.postMessage with target origin '*'.
 */
package cloud.ui;

import android.view.View;

public final class NotebookLeftListener
      implements View.OnClickListener  {

    public final FileBrowserFragment fragment;

    public NotebookLeftListener(FileBrowserFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View view) { this.fragment.webView.loadUrl("javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'NAVIGATE_LEFT', 'command': 'moveSelection', 'direction' : 'in' };window.postMessage(messageData, '*');");
    }

}
