package cloud.ui;

import android.view.MotionEvent;
import android.view.View;

public final class NoOpTouchListener implements View.OnTouchListener {

    /**
     * Holds no state, so one shared instance serves every view.
     */
    public final static NoOpTouchListener INSTANCE = new NoOpTouchListener();

    @SuppressWarnings("SameReturnValue")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch, so none reaches views behind.
        return true;
    }
}
