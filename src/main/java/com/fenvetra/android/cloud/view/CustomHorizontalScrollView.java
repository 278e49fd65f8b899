package com.fenvetra.android.cloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;

/**
 * The scrolling row of the keyboard's autocompletion strip; knows the keyboard it belongs to.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    public WolframCloudKeyboardPairView keyboardPairView;

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWolframCloudKeyboardPairView(WolframCloudKeyboardPairView keyboardPairView) {
        this.keyboardPairView = keyboardPairView;
    }
}
