/*
 * Upper half of the form and notebook keyboards. setKeyboardMode shows the view and loads the
 * first upper layout for the mode. onKey swaps in a layout whenever a key's cached attributes name
 * one.
 */
package com.fenvetra.android.cloud.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import app.keyboard.CloudKeyboardView;
import app.keyboard.KeyboardKeyRenderer;

import com.fenvetra.android.cloud.R;

/**
 * @class WolframCloudUpperKeyboardView
 *
 * Used in conjunction with the {@link WolframCloudLowerKeyboardView} for the form and notebook
 * keyboards.
 */
public class WolframCloudUpperKeyboardView extends CloudKeyboardView
{

	public WolframCloudUpperKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	private void setKeyboardResource(int resourceId) {
			keyRenderer = new KeyboardKeyRenderer(getContext(), resourceId, 0);
			this.setKeyboard(keyRenderer);
			keyRenderer.keyboardHost = this;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		// Uses the lower view's lookup, so attributes come from the same resource cache, keyed by
		// hex code or, for enter and delete, by decimal code.
		TypedArray keyAttributes = WolframCloudLowerKeyboardView.getKeyTypedArray(primaryCode);
		if (keyAttributes != null) {
			int layoutResId = keyAttributes.getResourceId(10,0);
			// A nonzero layout id at index 10 replaces this view's keyboard and consumes the key.
			// Otherwise the base class handles it.
			if (layoutResId != 0) {
				setKeyboardResource(keyAttributes.getResourceId(10,0));
				return;
			}
		}
		super.onKey(primaryCode, keyCodes);
	}
	
	public void setKeyboardMode(String mode) {
		// Any other mode leaves the visibility and the loaded layout unchanged.
		if (mode.equals("FORM_KEYBOARD")) {
			setVisibility(View.VISIBLE);
			setKeyboardResource(R.xml.form_upperkeyboard1);
		} else if (mode.equals("NOTEBOOK_KEYBOARD")) {
			setVisibility(View.VISIBLE);
			setKeyboardResource(R.xml.notebook_upperkeyboard1);
		}
	}
}
