package cloud.ui;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Shows the empty message when the count is zero and hides the loading state otherwise.
 */
public final class EmptyViewUpdateListener implements FlexibleAdapter.OnUpdateListener {
    public final WolframCloudContentRecyclerViewFragment fragment;

    public EmptyViewUpdateListener(final WolframCloudContentRecyclerViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only zero shows the empty message. Any other count, including a negative one, hides the
     * loading state.
     */
    @Override
    public final void onUpdateEmptyView(final int count) {
        if (count == 0) {
            this.fragment.showEmptyMessage(this.fragment.activity.titleList);
        }
        else {
            this.fragment.hideLoading();
        }
    }
}
