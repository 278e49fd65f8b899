package cloud.ui;

import android.view.View;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

/**
 * Refreshes the parent fragment on the UI thread when clicked.
 */
public final class RefreshClickListener implements View.OnClickListener
{
    /**
     * The parent fragment.
     */
    public final WolframCloudContentRecyclerViewFragment fragment;

    /**
     * Refresh the fragment.
     * @param view the view which was clicked.
     */
    public final void onClick(View view)
    {
        // Clicks arrive on the UI thread, so runOnUiThread runs the refresh immediately rather
        // than posting it. fragment.activity must not be null.
        this.fragment.activity.runOnUiThread(
                new ContentRefreshRunnable(this.fragment));
    }

    /**
     * Constructor.
     * @param frag - the parent fragment.
     */
    public RefreshClickListener(
            WolframCloudContentRecyclerViewFragment frag)
    {
        this.fragment = frag;
    }
}
