package app.cloud.client.core.listener;

import android.app.Activity;
import android.view.View;

/**
 * The toolbar's up button: it does what the Back key does, through the activity's own
 * onBackPressed.
 */
public final class ToolbarUpClickListener implements View.OnClickListener {
    public final Activity activity;

    public ToolbarUpClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
