// Stand-in for the flipboard bottomsheet library (com.flipboard:bottomsheet-core, not served by any registry
// here): a small working replacement with only the members this app calls.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout whose first child is the content; a sheet view shown with showWithSheetView sits at the
 * bottom over it, at full height at once (no animation), with the content behind dimmed by the sheet's
 * ViewTransformer. While a sheet is shown and content touches are intercepted, a touch on the content
 * dismisses the sheet and goes no further; otherwise it reaches the content.
 */
public class BottomSheetLayout extends FrameLayout {

    private View sheetView;
    private ViewTransformer viewTransformer;
    private final View dimView;
    private boolean interceptContentTouch = true;
    private boolean eatingTouch;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /**
     * Shows the view as the sheet, in place of a sheet already shown.
     */
    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        dismissSheet();
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        dimView.setAlpha(0f);
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        if (sheetView.getLayoutParams() != null && sheetView.getLayoutParams().height >= 0) {
            params.height = sheetView.getLayoutParams().height;
        }
        addView(sheetView, params);
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public View getSheetView() {
        return sheetView;
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            removeView(dimView);
            sheetView = null;
            viewTransformer = null;
        }
    }

    /**
     * Whether a touch on the content while a sheet is shown dismisses the sheet (true) or reaches the
     * content (false).
     */
    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView != null && viewTransformer != null && sheetView.getHeight() > 0) {
            // The sheet is fully shown, so translation, maximum and peeked position are its height.
            float height = sheetView.getHeight();
            viewTransformer.transformView(height, height, height, this, sheetView);
            dimView.setAlpha(viewTransformer.getDimAlpha(height, height, height, this, sheetView));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            eatingTouch = sheetView != null && interceptContentTouch && ev.getY() < sheetView.getTop();
            if (eatingTouch) {
                dismissSheet();
            }
        }
        return eatingTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return eatingTouch || super.onTouchEvent(ev);
    }
}
