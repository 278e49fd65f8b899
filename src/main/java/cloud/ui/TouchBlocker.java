/*
 * Stateless touch listener shared through INSTANCE; it returns true for every event, so the view
 * treats each one as consumed.
 */
package cloud.ui;

import android.view.MotionEvent;
import android.view.View;

public final class TouchBlocker implements View.OnTouchListener {

    public final static TouchBlocker INSTANCE = new TouchBlocker();

    @SuppressWarnings("SameReturnValue")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
