package cloud.ui;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;
import com.fenvetra.android.cloud.view.GeneralSwipeRefreshLayout;

/**
 * Swipe refresh callback bound to a content fragment.
 */
public final class SwipeRefreshListener implements GeneralSwipeRefreshLayout.Callback
{
    /**
     * The parent fragment.
     */
    public final WolframCloudContentRecyclerViewFragment fragment;
    /**
     * Constructor.
     * @param frag - the parent fragment.
     */
    public SwipeRefreshListener(
            WolframCloudContentRecyclerViewFragment frag)
    {
        // Only stores the fragment. The field is final, so this listener stays bound to one
        // fragment.
        this.fragment = frag;
    }

    /**
     * True while the recycler view can still scroll up, which keeps the refresh gesture off.
     */
    @Override
    public boolean canChildScrollUp()
    {
        return fragment.recyclerView != null && fragment.recyclerView.canScrollVertically(-1);
    }
}
