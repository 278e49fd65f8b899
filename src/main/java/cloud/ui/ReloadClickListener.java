/*
 * Forwards every click, whatever the view, to the fragment's reload method.
 */
package cloud.ui;

import android.view.View;

public final class ReloadClickListener implements View.OnClickListener {
    public final FileBrowserFragment fragment;

    public ReloadClickListener(final FileBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        this.fragment.reload();
    }
}
