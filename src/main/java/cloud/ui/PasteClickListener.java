package cloud.ui;

import android.view.View;

/**
 * Forwards clicks to the parent fragment.
 */
public final class PasteClickListener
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
    public PasteClickListener(FileBrowserFragment item) {
        this.fragment = item;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view is ignored; every click goes to paste on the same fragment.
        this.fragment.paste();
    }
}
