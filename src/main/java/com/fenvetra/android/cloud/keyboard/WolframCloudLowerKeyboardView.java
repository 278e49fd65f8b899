package com.fenvetra.android.cloud.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;

import app.keyboard.CloudKeyboardView;
import app.keyboard.KeyboardKeyRenderer;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

/**
 * @class WolframCloudLowerKeyboardView
 *
 * Lower keyboard view used for the form and notebook keyboards.
 */
public class WolframCloudLowerKeyboardView extends CloudKeyboardView
{
	public WolframCloudLowerKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Builds a new renderer on every switch, and the previous one is dropped.
	 */
	private void setKeyboardResource(int resourceId) {
		keyRenderer = new KeyboardKeyRenderer(getContext(), resourceId, 0);
		this.setKeyboard(keyRenderer);
		keyRenderer.keyboardHost = this;
	}

	/**
	 * Returns null when the code is not in the resource cache.
	 */
	public static TypedArray getKeyTypedArray(int keyCode) {
		TypedArray keyAttributes;
		// Enter and delete are cached under their decimal key code
		if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DEL) {
			keyAttributes = WolframCloudApplication.resourceCache.get(KeyboardKeyRenderer.keyCodeHex(keyCode));
		} else {
			keyAttributes = WolframCloudApplication.resourceCache.get(Integer.toString(keyCode));
		}
		return keyAttributes;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes)
	{
		TypedArray keyAttributes = getKeyTypedArray(primaryCode);
		if (keyAttributes != null) {
			// A nonzero layout id at index 10 makes the key switch keyboards instead of producing
			// input, so super.onKey is skipped.
			int layoutResId = keyAttributes.getResourceId(10, 0);
			if (layoutResId != 0) {
				// The form keyboard uses its own variant of the fourth lower keyboard
				if (layoutResId == R.xml.notebook_lowerkeyboard4 && keyboardType.equals("FORM_KEYBOARD"))
					layoutResId = R.xml.form_lowerkeyboard4;
				setKeyboardResource(layoutResId);
				return;
			}
		}
		super.onKey(primaryCode, keyCodes);
	}

	/**
	 * Other modes only record keyboardType and leave the current keyboard in place.
	 */
	public void setKeyboardMode(String mode) {
		keyboardType = mode;
		if (mode.equals("FORM_KEYBOARD") || mode.equals("NOTEBOOK_KEYBOARD")) {
			setKeyboardResource(R.xml.notebook_lowerkeyboard1);
		}
	}
}
