package cloud.ui;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import d.a.b.c_2.l;

/**
 * Shows the empty message when the count is zero and hides the loading state otherwise.
 */
public final class ContentSelectionListener implements l {
    public final WolframCloudContentRecyclerViewFragment fragment;

    public ContentSelectionListener(final WolframCloudContentRecyclerViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Only zero shows the empty message. Any other count, including a negative one, hides the
     * loading state.
     */
    @Override
    public final void a(final int n) {
        if (n == 0) {
            this.fragment.showEmptyMessage(this.fragment.activity.titleList);
        }
        else {
            this.fragment.hideLoading();
        }
    }
}
