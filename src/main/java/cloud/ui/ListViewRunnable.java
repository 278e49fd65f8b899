package cloud.ui;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

/**
 * Leaves grid view, updates the layout manager and rebuilds the adapter
 * of the parent fragment.
 */
public final class ListViewRunnable implements Runnable {
    /**
     * The parent fragment.
     */
    public final WolframCloudContentRecyclerViewFragment fragment;

    public final void run() {
        // Always switches to list view, whatever mode was active, and only then updates the layout
        // manager and rebuilds the adapter with true.
        this.fragment.isGridView = false;
        this.fragment.updateLayoutManager();
        this.fragment.rebuildAdapter(true);
    }

    /**
     * Constructor.
     *
     * @param fragment - the parent fragment.
     */
    public ListViewRunnable(
            WolframCloudContentRecyclerViewFragment fragment) {
        this.fragment = fragment;
    }
}
