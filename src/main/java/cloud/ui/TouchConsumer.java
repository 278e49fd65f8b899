/*
 * Shared touch listener that returns true for every event, so the listener consumes each touch on
 * the view it is set on.
 */
package cloud.ui;

import android.view.MotionEvent;
import android.view.View;

public final class TouchConsumer implements View.OnTouchListener {

    public static final TouchConsumer INSTANCE = new TouchConsumer();

    @Override
    public final boolean onTouch(View view, MotionEvent event)  {
        return true;
    }

}
