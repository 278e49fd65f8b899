package cloud.ui;

import android.view.View;

/**
 * Forwards clicks to the parent fragment.
 */
public final class FragmentActionListener
        implements View.OnClickListener {
    /**
     * The parent fragment.
     */
    public final FileBrowserFragment fragment;

    /**
     * Constructor.
     *
     * @param item - the parent fragment.
     */
    public FragmentActionListener(FileBrowserFragment item) {
        this.fragment = item;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored; every click goes to onActionClicked on the same fragment.
        this.fragment.onActionClicked();
    }
}
