package com.fenvetra.android.cloud.keyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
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
	private void setKeyboardResource(int keyId) {
		keyNames = new KeyboardKeyRenderer(getContext(), keyId, 0);
		this.setKeyboard(keyNames);
		keyNames.keyboardHost = this;
	}

	/**
	 * Returns null when the code is not in the resource cache.
	 */
	public static TypedArray getKeyTypedArray(int keyCode) {
		TypedArray r;
		// Enter and delete are cached under their decimal key code
		if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DEL) {
			r = WolframCloudApplication.resourceCache.get(KeyboardKeyRenderer.keyCodeHex(keyCode));
		} else {
			r = WolframCloudApplication.resourceCache.get(Integer.toString(keyCode));
		}
		return r;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes)
	{
		TypedArray buttonkey = getKeyTypedArray(primaryCode);
		if (buttonkey != null) {
			Canvas canvas = KeyboardKeyRenderer.drawCanvas;
			// A nonzero layout id at index 10 makes the key switch keyboards instead of producing
			// input, so super.onKey is skipped.
			int buttonMode = buttonkey.getResourceId(10, 0);
			if (buttonMode != 0) {
				// The form keyboard uses its own variant of the fourth lower keyboard
				if (buttonMode == R.xml.notebook_lowerkeyboard4 && lastKeyText.equals("FORM_KEYBOARD"))
					buttonMode = R.xml.form_lowerkeyboard4;
				setKeyboardResource(buttonMode);;
				return;
			}
		}
		super.onKey(primaryCode, keyCodes);
	}

	/**
	 * Other modes only record lastKeyText and leave the current keyboard in place.
	 */
	public void setKeyboardMode(String mode) {
		lastKeyText = mode;
		if (mode.equals("FORM_KEYBOARD") || mode.equals("NOTEBOOK_KEYBOARD")) {
			setKeyboardResource(R.xml.notebook_lowerkeyboard1);
		}
	}
}
