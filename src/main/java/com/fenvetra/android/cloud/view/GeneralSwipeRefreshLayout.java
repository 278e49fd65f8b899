package com.fenvetra.android.cloud.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose child scroll test is answered by a callback, for content views that
 * are not its direct child.
 */
public class GeneralSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface Callback {
        boolean canChildScrollUp();
    }

    private Callback onChildScrollUpListener;

    public GeneralSwipeRefreshLayout(Context context) {
        super(context);
    }

    public GeneralSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(Callback listener) {
        onChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        return (onChildScrollUpListener != null) ? onChildScrollUpListener.canChildScrollUp() : super.canChildScrollUp();
    }
}
