package cloud.ui;

import android.view.View;

import androidx.annotation.NonNull;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

public final class ListViewClickListener implements View.OnClickListener {

    public final WolframCloudContentRecyclerViewFragment cloudFragment;

    public ListViewClickListener(@NonNull final WolframCloudContentRecyclerViewFragment cloudFragment) {
        this.cloudFragment = cloudFragment;
    }

    @Override
    public final void onClick(final View view) {
        // The activity must be non-null; runOnUiThread runs the switch at once when already on
        // the UI thread, otherwise posts it.
        cloudFragment.activity.runOnUiThread(new ListViewRunnable(cloudFragment));
    }
}
