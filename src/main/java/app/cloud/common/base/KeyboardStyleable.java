package app.cloud.common.base;

import com.fenvetra.android.cloud.R;

/**
 * Attribute sets that CustomKeyboard reads from its XML layouts (declared in res/values/keyboard.xml).
 * The index of each attribute in its array is the index CustomKeyboard passes to the TypedArray:
 * <ul>
 * <li>keyboard: 0 horizontalGap, 1 keyHeight, 2 keyWidth, 3 verticalGap;</li>
 * <li>row: 0 keyboardMode, 1 rowEdgeFlags;</li>
 * <li>key: 0 codes, 1 keyIcon, 2 isModifier, 3 isRepeatable, 4 isSticky, 5 keyEdgeFlags, 6 iconPreview,
 * 7 keyLabel, 8 keyHint, 9 popupCharacters, 10 keyOutputText, 11 popupKeyboard.</li>
 * </ul>
 */
public final class KeyboardStyleable {
    public static final int[] keyboard = R.styleable.KeyboardLayout;
    public static final int[] row = R.styleable.KeyboardRow;
    public static final int[] key = R.styleable.KeyboardKey;

    private KeyboardStyleable() {
    }
}
