package cloud.ui;

import android.view.View;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import d.a.b.c_2.g_2;

public final class LongClickDisabler implements g_2 {
    /**
     * Holds no state, so one shared instance serves every caller.
     */
    public static final LongClickDisabler INSTANCE = new LongClickDisabler();

    /**
     * Always returns false, whatever the view or position.
     */
    @Override
    public final boolean a(final View view, final int n) {
        int defaultSort = WolframCloudContentRecyclerViewFragment.DEFAULT_SORT;
        return false;
    }
}
