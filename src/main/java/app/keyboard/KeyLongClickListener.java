/*
 * Long-click listener for keyboard keys that keeps the pair view and key text but acts on neither.
 * onLongClick returns false, so the long click is reported as not consumed.
 */
package app.keyboard;

import android.view.View;
import android.widget.TextView;

import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;

public final class KeyLongClickListener implements View.OnLongClickListener {
    public final TextView textView;
    public final WolframCloudKeyboardPairView pairView;

    public KeyLongClickListener(WolframCloudKeyboardPairView pairView, TextView textView) {
        this.pairView = pairView;
        this.textView = textView;
    }

    @Override
    public final boolean onLongClick(View v) {
        return false;
    }
}
