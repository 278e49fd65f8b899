package cloud.ui;

import android.view.View;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

/**
 * Switches the parent fragment to the grid view on the UI thread when clicked.
 */
public final class GridViewClickListener implements View.OnClickListener
{
    /**
     * The parent fragment.
     */
    public final WolframCloudContentRecyclerViewFragment fragment;

    /**
     * Switch the fragment to the grid view.
     * @param view the view which was clicked.
     */
    public final void onClick(View view)
    {
        // Clicks arrive on the UI thread, so runOnUiThread runs the switch immediately rather
        // than posting it. fragment.activity must not be null.
        this.fragment.activity.runOnUiThread(
                new GridViewRunnable(this.fragment));
    }

    /**
     * Constructor.
     * @param frag - the parent fragment.
     */
    public GridViewClickListener(
            WolframCloudContentRecyclerViewFragment frag)
    {
        this.fragment = frag;
    }
}
