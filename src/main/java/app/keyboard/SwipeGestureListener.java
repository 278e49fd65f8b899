/*
 * Turns a fling on the keyboard view into one of four swipe callbacks, unless flinging is
 * disabled. A direction needs three things: a reported velocity beyond minSwipeVelocity, that axis
 * dominating the other, and travel past half the view's width or height. With velocityGate on, an
 * estimate from the view's pointer history must also reach a quarter of the reported velocity in
 * the same direction. A fling that matched a direction but failed that check is dispatched as a
 * gesture at the recorded down position.
 */
package app.keyboard;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final SwipeKeyboardView keyboardView;

    public SwipeGestureListener(SwipeKeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    @Override
    public boolean onFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        if (this.keyboardView.flingDisabled) {
            return false;
        }
        float absX = Math.abs(velocityX);
        float absY = Math.abs(velocityY);
        float deltaX = me2.getX() - me1.getX();
        float deltaY = me2.getY() - me1.getY();
        // Travel must exceed half the view. For example, on a 1080-wide view, a horizontal swipe
        // needs more than 540 pixels between the down and up events.
        int travelX = this.keyboardView.getWidth() / 2;
        int travelY = this.keyboardView.getHeight() / 2;
        SwipeKeyboardView.PointerHistory tracker = this.keyboardView.tracker;
        float[] xs = tracker.xs;
        float[] ys = tracker.ys;
        long[] times = tracker.times;
        float currX = xs[0];
        float currY = ys[0];
        long pastTime = times[0];
        int count = 0;
        // Counts recorded samples, at most four, stopping at the first zero timestamp.
        while (count < 4 && times[count] != 0) {
            count++;
        }
        float avgX = 0.0f;
        float avgY = 0.0f;
        // Each later sample gives a speed in pixels per second relative to sample 0, computed with
        // integer milliseconds. Speeds fold into a running average in which the newest counts
        // half. For example, 1000 then 3000 gives 2000. Samples with equal timestamps are skipped,
        // and an average of exactly 0 counts as no value yet.
        for (int i = 1; i < count; i++) {
            int dt = (int) (times[i] - pastTime);
            if (dt != 0) {
                float speed = ((xs[i] - currX) / dt) * 1000;
                avgX = (avgX == 0.0f) ? speed : (avgX + speed) * 0.5f;
                speed = ((ys[i] - currY) / dt) * 1000;
                avgY = (avgY == 0.0f) ? speed : (avgY + speed) * 0.5f;
            }
        }
        // Clamps an infinite estimate to the largest finite float of the same sign.
        tracker.velocityX = (avgX < 0.0f) ? Math.max(avgX, -Float.MAX_VALUE) : Math.min(avgX, Float.MAX_VALUE);
        tracker.velocityY = (avgY < 0.0f) ? Math.max(avgY, -Float.MAX_VALUE) : Math.min(avgY, Float.MAX_VALUE);
        float finalVelX = this.keyboardView.tracker.velocityX;
        float finalVelY = this.keyboardView.tracker.velocityY;
        boolean swiped = true;
        SwipeKeyboardView kv = this.keyboardView;
        int threshold = kv.minSwipeVelocity;
        // right
        if (velocityX > threshold && absY < absX && deltaX > travelX) {
            // With the gate on, an estimate below a quarter of the reported velocity rejects the
            // swipe. For example, reported 2000 px/s against an estimate of 400 fails, since 400 <
            // 500.
            if (!kv.velocityGate || !(finalVelX < velocityX / 4.0f)) {
                kv.swipeRight();
                return true;
            }
            // left
        } else if (velocityX < -threshold && absY < absX && deltaX < -travelX) {
            if (!kv.velocityGate || !(finalVelX > velocityX / 4.0f)) {
                kv.swipeLeft();
                return true;
            }
        } else if (velocityY < -threshold && absX < absY && deltaY < -travelY) {
            if (!kv.velocityGate || !(finalVelY > velocityY / 4.0f)) {
                kv.swipeUp();
                return true;
            }
        } else if (velocityY > threshold && absX < absY / 2 && deltaY > travelY) {
            // Reaching here needed vertical speed at least twice the horizontal, a stricter
            // dominance than the other three directions use.
            if (!kv.velocityGate || !(finalVelY < velocityY / 4.0f)) {
                kv.swipeDown();
                return true;
            }
        } else {
            swiped = false;
        }
        // a fling that matched a direction but was rejected by the velocity check is passed on as a gesture
        if (swiped) {
            SwipeKeyboardView sv = this.keyboardView;
            sv.dispatchGesture(sv.downKeyIndex, sv.downX, sv.downY, me1.getEventTime());
        }
        return false;
    }
}
