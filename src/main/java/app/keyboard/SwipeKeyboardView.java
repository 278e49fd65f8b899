/*
 * Every touch first goes into a PointerHistory and a GestureDetector, and when the detector takes
 * an event the touch ends on the spot. Otherwise down, move and up events follow the key under the
 * finger through downKeyIndex, currentKey and keySent. A plain key is sent on up, while a
 * repeatable one is sent on down and then by repeatRunnable. Repeat and long press run on a
 * main-looper handler and are cancelled on a key change, release, swipe, keyboard change or
 * detach. pressKey and releaseKey toggle the key state that onDraw reads and keep the single
 * preview popup in step.
 */
package app.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.keyboard.CustomKeyboard;

import java.util.List;

/**
 * Draws the keys of a CustomKeyboard and turns touches into calls of its KeyboardActionListener: a tap
 * sends the key under the finger on release (a repeatable key is sent at once and repeats while held),
 * a fling across more than half the view is a swipe, and a pressed key shows its preview above it.
 * Each key is drawn from its popupIcon (the face KeyboardKeyRenderer paints, background included); the
 * preview shows its icon. A key without a face gets a plain background with its icon or label.
 */
public class SwipeKeyboardView extends View {

    public interface KeyboardActionListener {
        void onKey(int primaryCode, int[] keyCodes);

        void onPress();

        void onRelease();

        void onLongPress();

        void onSwipe();
    }

    /**
     * The last samples of the current touch, at most four and none older than 200 ms before the newest.
     * A zero time ends the samples. SwipeGestureListener computes the velocities from them.
     */
    public static class PointerHistory {
        public static final int NUM_PAST = 4;
        public static final int LONGEST_PAST_TIME = 200;
        public final float[] xs = new float[NUM_PAST];
        public final float[] ys = new float[NUM_PAST];
        public final long[] times = new long[NUM_PAST];
        public float velocityX;
        public float velocityY;

        public void clear() {
            // Zeroing only the first time empties the history, because readers stop at the first
            // zero time.
            times[0] = 0;
        }

        public void addMovement(MotionEvent ev) {
            // Batched historical samples go in first, oldest to newest, then the current position,
            // so times stay increasing.
            for (int i = 0; i < ev.getHistorySize(); i++) {
                addPoint(ev.getHistoricalX(i), ev.getHistoricalY(i), ev.getHistoricalEventTime(i));
            }
            addPoint(ev.getX(), ev.getY(), ev.getEventTime());
        }

        /**
         * Example: with times 100, 250, 300 and 420 arriving, 100 is below 220 and is dropped. The
         * rest move down, giving 250, 300, 420 and a zero end mark.
         */
        private void addPoint(float x, float y, long time) {
            int drop = -1;
            int i;
            // Counts the stored samples into i and records in drop the last index that is too old.
            // Because times increase, every slot before drop is too old as well.
            for (i = 0; i < NUM_PAST; i++) {
                if (times[i] == 0) {
                    break;
                } else if (times[i] < time - LONGEST_PAST_TIME) {
                    drop = i;
                }
            }
            // When all slots are full and none is too old (100, 150, 200, 250 with 260 arriving),
            // the oldest sample is dropped to make room.
            if (i == NUM_PAST && drop < 0) {
                drop = 0;
            }
            if (drop == i) {
                drop--;
            }
            if (drop >= 0) {
                int start = drop + 1;
                // Shifts the kept samples to the front and moves the write index back by the
                // number dropped.
                int count = NUM_PAST - drop - 1;
                System.arraycopy(xs, start, xs, 0, count);
                System.arraycopy(ys, start, ys, 0, count);
                System.arraycopy(times, start, times, 0, count);
                i -= drop + 1;
            }
            xs[i] = x;
            ys[i] = y;
            times[i] = time;
            i++;
            // The zero end mark follows the newest sample unless all four slots are used.
            if (i < NUM_PAST) {
                times[i] = 0;
            }
        }
    }

    public static final int REPEAT_START_DELAY = 400;
    public static final int REPEAT_INTERVAL = 50;

    public CustomKeyboard keyboard;
    public KeyboardActionListener listener;
    public final PointerHistory tracker = new PointerHistory();
    public final GestureDetector gestureDetector;

    /** Set while more than one finger is down; no swipe is taken then. */
    public boolean flingDisabled;
    /** A fling whose last samples are much slower than its velocity counts as a tap, not a swipe. */
    public boolean velocityGate = true;
    /** Least fling velocity of a swipe, in pixels per second. */
    public int minSwipeVelocity;
    /** Index in keyboard.allKeys of the key the touch went down on, or -1. */
    public int downKeyIndex = -1;
    /** Where the touch went down, in keyboard coordinates. */
    public int downX;
    public int downY;
    /** Index of the key under the finger, shown pressed, or -1. */
    public int currentKey = -1;
    /** Set once the current touch has sent a key (by repeating, or by a fling taken as a tap). */
    public boolean keySent;

    public boolean previewEnabled = true;
    public PopupWindow previewPopup;
    public ImageView previewView;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int keyGap;
    public final Rect keyRect = new Rect();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeats only while the finger stays on the key it went down on, sending it with the
            // down position. It reposts itself every 50 ms until a removal stops it.
            if (currentKey != -1 && currentKey == downKeyIndex) {
                dispatchGesture(currentKey, downX, downY, SystemClock.uptimeMillis());
                handler.postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    /**
     * Posted on every down, even one on no key, and it reports the long press without naming a
     * key.
     */
    public final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onLongPress();
            }
        }
    };

    public SwipeKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 500 density-independent pixels per second in pixels, for example 1000 px/s at density 2.
        minSwipeVelocity = (int) (500 * getResources().getDisplayMetrics().density);
        keyGap = getResources().getDimensionPixelSize(R.dimen.keyboard_key_gap);
        paint.setTextAlign(Paint.Align.CENTER);
        gestureDetector = new GestureDetector(context, new SwipeGestureListener(this));
        // The detector's own long press is off, and longPressRunnable is used instead so it can be
        // cancelled per key.
        gestureDetector.setIsLongpressEnabled(false);
    }

    public void setOnKeyboardActionListener(KeyboardActionListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels the preview and pending runnables and forgets the pressed and down keys, since those
     * indexes belong to the old keyboard. requestLayout follows because the measured size comes
     * from the keyboard.
     */
    public void setKeyboard(CustomKeyboard keyboard) {
        hidePreview();
        handler.removeCallbacks(repeatRunnable);
        handler.removeCallbacks(longPressRunnable);
        this.keyboard = keyboard;
        currentKey = -1;
        downKeyIndex = -1;
        requestLayout();
        invalidate();
    }

    public void setPreviewEnabled(boolean previewEnabled) {
        this.previewEnabled = previewEnabled;
    }

    public void hidePreview() {
        if (previewPopup != null && previewPopup.isShowing()) {
            previewPopup.dismiss();
        }
    }

    public void swipeLeft() {
        swiped();
    }

    public void swipeRight() {
        swiped();
    }

    public void swipeUp() {
        swiped();
    }

    public void swipeDown() {
        swiped();
    }

    /**
     * All four directions end here and report the same onSwipe, without the direction.
     */
    private void swiped() {
        if (listener != null) {
            listener.onSwipe();
        }
    }

    /**
     * Sends the key with the given index to the listener. x, y and eventTime say where and when it was
     * pressed.
     */
    public void dispatchGesture(int keyIndex, int x, int y, long eventTime) {
        // A null keyboard or an index outside allKeys sends nothing. Otherwise keySent is set even
        // without a listener, and codes[0] is the primary code, so each key needs at least one
        // code.
        List<CustomKeyboard.Key> keys = keyboard == null ? null : keyboard.allKeys;
        if (keys != null && keyIndex >= 0 && keyIndex < keys.size()) {
            keySent = true;
            CustomKeyboard.Key key = keys.get(keyIndex);
            if (listener != null) {
                listener.onKey(key.codes[0], key.codes);
            }
        }
    }

    /**
     * The key containing the point, else the nearest key within the keyboard's touch slop, else -1.
     */
    public int getKeyIndex(int x, int y) {
        // Needs a non-null keyboard, which onTouchEvent checks before any call.
        List<CustomKeyboard.Key> keys = keyboard.allKeys;
        int nearest = -1;
        int nearestDistance = keyboard.touchSlopSquared;
        for (int i = 0; i < keys.size(); i++) {
            CustomKeyboard.Key key = keys.get(i);
            // Bounds are half-open, and the first containing key in list order wins.
            if (x >= key.left && x < key.left + key.width && y >= key.top && y < key.top + key.height) {
                return i;
            }
            int distance = key.distanceSquared(x, y);
            // The comparison is strict. With touchSlopSquared 100, a key 6 px away (36) beats one
            // 9 px away (81), and a key exactly 10 px away is never taken.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    /** Shows the key with the given index pressed (and its preview), after releasing the one before. */
    private void pressKey(int keyIndex) {
        // Releasing first keeps at most one key toggled, and an index of -1 only clears the
        // pressed state.
        releaseKey(false);
        currentKey = keyIndex;
        if (keyIndex != -1) {
            CustomKeyboard.Key key = keyboard.allKeys.get(keyIndex);
            key.toggle();
            if (previewEnabled) {
                showPreview(key);
            } else {
                hidePreview();
            }
        }
        invalidate();
    }

    private void releaseKey(boolean inside) {
        // The argument inside is true only for a release by ACTION_UP, and currentKey is cleared
        // either way.
        if (currentKey != -1 && keyboard != null && currentKey < keyboard.allKeys.size()) {
            keyboard.allKeys.get(currentKey).toggleWithLock(inside);
            invalidate();
        }
        currentKey = -1;
    }

    private void showPreview(CustomKeyboard.Key key) {
        // No preview is shown for a key without an icon, or when the view has no window token for
        // the popup to attach to.
        if (key.icon == null || getWindowToken() == null) {
            hidePreview();
            return;
        }
        // The popup and its image view are built once and reused for every key.
        if (previewPopup == null) {
            previewView = new ImageView(getContext());
            previewView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.keyboard_key_preview_background));
            previewPopup = new PopupWindow(previewView);
            previewPopup.setTouchable(false);
            previewPopup.setClippingEnabled(false);
        }
        previewView.setImageDrawable(key.icon);
        int[] location = new int[2];
        getLocationInWindow(location);
        int x = location[0] + getPaddingLeft() + key.left;
        // Window coordinates are the view's position plus padding plus the key's offset, raised by
        // one key height so the preview sits above the key.
        int y = location[1] + getPaddingTop() + key.top - key.height;
        if (previewPopup.isShowing()) {
            previewPopup.update(x, y, key.width, key.height);
        } else {
            previewPopup.setWidth(key.width);
            previewPopup.setHeight(key.height);
            previewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Returning false without a keyboard leaves the touch to other handlers.
        if (keyboard == null) {
            return false;
        }
        int action = me.getActionMasked();
        // A new touch resets the multi-finger flag and the history, and a second finger disables
        // swipes for the rest of the touch.
        if (action == MotionEvent.ACTION_DOWN) {
            flingDisabled = false;
            tracker.clear();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            flingDisabled = true;
        }
        // The sample is added before the detector runs, so the history already holds this event.
        tracker.addMovement(me);
        if (gestureDetector.onTouchEvent(me)) {
            // a swipe: the pressed key is released without being sent
            handler.removeCallbacks(repeatRunnable);
            handler.removeCallbacks(longPressRunnable);
            releaseKey(false);
            hidePreview();
            if (listener != null) {
                listener.onRelease();
            }
            return true;
        }
        // Moves into keyboard space by removing the padding that onDraw adds.
        int x = (int) me.getX() - getPaddingLeft();
        int y = (int) me.getY() - getPaddingTop();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                keySent = false;
                downX = x;
                downY = y;
                downKeyIndex = getKeyIndex(x, y);
                if (listener != null) {
                    listener.onPress();
                }
                pressKey(downKeyIndex);
                // keySent, set by this send, keeps the release from sending the key again, and
                // repeats begin after 400 ms.
                if (downKeyIndex != -1 && keyboard.allKeys.get(downKeyIndex).repeatable) {
                    dispatchGesture(downKeyIndex, x, y, me.getEventTime());
                    handler.postDelayed(repeatRunnable, REPEAT_START_DELAY);
                }
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                int keyIndex = getKeyIndex(x, y);
                // Sliding to another key, or off all keys, stops repeat and long press for the
                // rest of the touch, even if the finger comes back.
                if (keyIndex != currentKey) {
                    handler.removeCallbacks(repeatRunnable);
                    handler.removeCallbacks(longPressRunnable);
                    pressKey(keyIndex);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(repeatRunnable);
                handler.removeCallbacks(longPressRunnable);
                // Captured before releaseKey resets currentKey to -1.
                int upKey = currentKey;
                releaseKey(action == MotionEvent.ACTION_UP);
                hidePreview();
                // The key sent is the one under the finger at release, not necessarily the one
                // pressed down. A cancel, a touch that already sent a key, or a release off all
                // keys sends nothing.
                if (action == MotionEvent.ACTION_UP && !keySent && upKey != -1) {
                    dispatchGesture(upKey, x, y, me.getEventTime());
                }
                if (listener != null) {
                    listener.onRelease();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboard == null) {
            // Without a keyboard only the padding is measured.
            setMeasuredDimension(resolveSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    getPaddingTop() + getPaddingBottom());
            return;
        }
        // The width is resolved against the parent's spec, but the height is always the keyboard's
        // total height plus padding.
        int width = keyboard.totalWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                keyboard.totalHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (keyboard == null) {
            return;
        }
        for (CustomKeyboard.Key key : keyboard.allKeys) {
            // Each key is inset by keyGap on every side, so a key at left 0 and 100 wide with a
            // gap of 4 spans 4 to 96 past the padding.
            keyRect.set(getPaddingLeft() + key.left + keyGap, getPaddingTop() + key.top + keyGap,
                    getPaddingLeft() + key.left + key.width - keyGap, getPaddingTop() + key.top + key.height - keyGap);
            Drawable face = key.popupIcon;
            // toggled is read only for keys without a face, so the pressed colour is never drawn
            // over a face.
            if (face != null) {
                face.setBounds(keyRect);
                face.draw(canvas);
                continue;
            }
            paint.setColor(ContextCompat.getColor(getContext(),
                    key.toggled ? R.color.keyboard_key_pressed : R.color.keyboard_key_background));
            canvas.drawRect(keyRect, paint);
            if (key.icon != null) {
                // The icon keeps its intrinsic size and is centred in the inset rectangle.
                int left = keyRect.centerX() - key.icon.getIntrinsicWidth() / 2;
                int top = keyRect.centerY() - key.icon.getIntrinsicHeight() / 2;
                key.icon.setBounds(left, top, left + key.icon.getIntrinsicWidth(), top + key.icon.getIntrinsicHeight());
                key.icon.draw(canvas);
            } else if (key.label != null) {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.keyboard_key_text));
                paint.setTextSize(getResources().getDimension(R.dimen.keyboard_key_text_size));
                // Subtracting half of descent plus ascent centres the text vertically. With ascent
                // -30 and descent 8, the baseline sits 11 px below the centre.
                canvas.drawText(key.label.toString(), keyRect.centerX(),
                        keyRect.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismissing the popup and removing both runnables keeps nothing from firing once the view
        // is detached.
        hidePreview();
        handler.removeCallbacks(repeatRunnable);
        handler.removeCallbacks(longPressRunnable);
        super.onDetachedFromWindow();
    }
}
