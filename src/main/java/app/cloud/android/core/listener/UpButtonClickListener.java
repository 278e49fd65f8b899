package app.cloud.android.core.listener;

import android.app.Activity;
import android.view.View;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

/**
 * The toolbar's own up button: it goes back like the home item, without closing overlays first.
 */
public final class UpButtonClickListener implements View.OnClickListener {
    public final Activity activity;

    public UpButtonClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ((WolframCloudFileWebViewActivity) activity).navigateBack(false);
    }
}
