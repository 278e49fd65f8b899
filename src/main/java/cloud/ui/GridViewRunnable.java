package cloud.ui;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

/**
 * Switches the content fragment to the grid layout and rebuilds its adapter.
 */
public final class GridViewRunnable implements Runnable {
    public final WolframCloudContentRecyclerViewFragment fragment;

    public GridViewRunnable(final WolframCloudContentRecyclerViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The flag is set first so that updateLayoutManager and rebuildAdapter both run with grid
        // mode already on.
        this.fragment.isGridView = true;
        this.fragment.updateLayoutManager();
        this.fragment.rebuildAdapter(true);
    }
}
