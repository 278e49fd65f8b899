/*
 * Popup keyboard view whose keys come from an XML layout resource. Each setKeyboardResource call
 * builds a fresh KeyboardKeyRenderer, installs it, then points the renderer's host back at this
 * view.
 */
package com.fenvetra.android.cloud.keyboard;

import android.content.Context;
import android.util.AttributeSet;

import app.keyboard.CloudKeyboardView;
import app.keyboard.KeyboardKeyRenderer;

/**
 * Keyboard view whose keyboard is loaded from an XML resource.
 */
public class WolframCloudPopupKeyboardView extends CloudKeyboardView {

	public WolframCloudPopupKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardResource(int resourceId) {
		keyRenderer = new KeyboardKeyRenderer(getContext(), resourceId, 0);
		this.setKeyboard(keyRenderer);
		keyRenderer.keyboardHost = this;
	}

}
