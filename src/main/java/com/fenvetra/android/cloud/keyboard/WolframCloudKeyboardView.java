package com.fenvetra.android.cloud.keyboard;

import android.app.Instrumentation;
import android.content.Context;
import android.content.res.TypedArray;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

// This class extends the class android.inputmethodservice.KeyboardView for constructing keyboard views for Wolfram Cloud app.
public class WolframCloudKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener{
    /**
     * Compared with "FORM_KEYBOARD" when key icons are drawn, so it must be set before layouts are
     * built.
     */
    public static String sKeyboardType;
    private static Instrumentation sInstrumentation;
    private View mTargetView;
    /**
     * Static and shared: written by WolframCloudKey.onReleased() and read and reset by onText().
     */
    public static int sKeyCodeReleased;
    WolframCloudKeyboardLayout wolframCloudKeyboardLayout;
    int xmlResId;
    private Vibrator mVibrator;
    private WolframCloudFileWebViewActivity mWolframCloudFileWebViewActivity;
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();

    public WolframCloudKeyboardView (Context context, AttributeSet a) {
        super(context, a);
        // Tablets never show previews. On phones onPressed() switches them per key.
        if(mWolframCloudApplication.isTablet()) {
            setPreviewEnabled(false);
        }
        // Stays null outside that activity. The special keys in onKey() then fall through to plain
        // key events.
        if(context instanceof  WolframCloudFileWebViewActivity) {
            mWolframCloudFileWebViewActivity = (WolframCloudFileWebViewActivity) context;
        } // End of if(context instanceof...)
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Static, so every new view replaces the instance that setText() uses.
        sInstrumentation = new Instrumentation();
        setOnKeyboardActionListener(this);
    } // End of constructor

    public void setTargetView(View targetView) {
        mTargetView = targetView;
    } // End of method: setTargetView()

    @Override
    public void swipeUp() {}

    @Override
    public void swipeDown() {}

    @Override
    public void swipeLeft() {}

    @Override
    public void swipeRight() {}

    @Override
    public void onPress(int primaryCode) {
        if(mWolframCloudApplication.isHapticFeedbackEnabled()) {
            mVibrator.vibrate(25);
        }

        // Dismisses any open popup on every press.
        closing();
    } // End of method: onPress()

    @Override
    public void onRelease(int primaryCode) {}

    @Override
    public void onText(CharSequence text) {

        setText(text, mTargetView, mWolframCloudFileWebViewActivity);
        // Switches to the layout linked to the released key, if there is one.
        if(!text.equals(" ")) {
            final TypedArray typedArrayIndividualKeyMatched = WolframCloudLowerKeyboardView.matchIndividualKey(sKeyCodeReleased);
            if(typedArrayIndividualKeyMatched != null && typedArrayIndividualKeyMatched.getResourceId(WolframCloudKeyboardLayout.CHANGE_TO_LAYOUT_NAME_ID, 0) != 0) {
                int xmlResID = typedArrayIndividualKeyMatched.getResourceId(WolframCloudKeyboardLayout.CHANGE_TO_LAYOUT_NAME_ID, 0);
                wolframCloudKeyboardLayout = new WolframCloudKeyboardLayout(getContext(), xmlResID, 0);
                setKeyboard(wolframCloudKeyboardLayout);
                // Must follow every layout switch: onPressed() on phones uses this view and would
                // fail on null.
                wolframCloudKeyboardLayout.setKeyboardView(this);
                // Resets the released keycode after switching layouts
                sKeyCodeReleased = 0;
            }
        } // End of if(!text.equals(" "))

    } // End of method: onText()

    // Sends text to the target view. From Android 4.4 KitKat on, text that cannot be mapped to key events
    // is passed to the activity, if there is one; before that, each character is dispatched as a key event.
    public static void setText(CharSequence text, View targetView, WolframCloudFileWebViewActivity wolframCloudFileWebViewActivity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
            // getEvents() returns null if the text cannot be mapped to key events of the virtual keyboard.
            KeyEvent[] keyEvents = keyCharacterMap.getEvents(text.toString().toCharArray());

            if (keyEvents != null) {
                // Instrumentation.sendStringSync() may not run on the main thread, hence the new
                // thread. The cast requires text to be a String.
                new Thread(() -> sInstrumentation.sendStringSync((String) text)).start();
            } else {
                if (wolframCloudFileWebViewActivity == null) {
                    new Thread(() -> sInstrumentation.sendStringSync((String) text)).start();
                } else {
                    wolframCloudFileWebViewActivity.handleNonAsciiKeyPressActivity(text.toString());
                } // End of if-else
            } // End of if-else
        } else {
            for (int i = 0; i < text.length(); i++) {
                // One event per character, carrying that character as text. targetView must be
                // non-null on this path.
                KeyEvent kEvent = new KeyEvent(SystemClock.uptimeMillis(), text.subSequence(i, i + 1).toString(), 4098, 0);
                targetView.dispatchKeyEvent(kEvent);
            } // End of for
        } // End of if-else(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    } // End of setText()

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if(!isKeyDisabled(primaryCode)) {
            String hexKeyCode = WolframCloudKeyboardLayout.getHexKeyCode(primaryCode);

            if(hexKeyCode.equals("0xFE029") && mWolframCloudFileWebViewActivity != null) {
                mWolframCloudFileWebViewActivity.startVoiceRecognitionActivity(this.getId());
            } // End of if(hexKeyCode...)
            else if(hexKeyCode.equals("0xFE170") && mWolframCloudFileWebViewActivity != null) {
                mWolframCloudFileWebViewActivity.handleEvaluationKeyPressActivity();
            } // End of else if(hexKeyCode...)
            else if(hexKeyCode.equals("0xFE171") && mWolframCloudFileWebViewActivity != null) {
                mWolframCloudFileWebViewActivity.handleWolframAlphaKeyPressActivity();
            } // End of else if(hexKeyCode...)
            else if(hexKeyCode.equals("0xFE172") && mWolframCloudFileWebViewActivity != null) {
                mWolframCloudFileWebViewActivity.handleInsertImageKeyPressActivity();
            } // End of else if(hexKeyCode...)
            else {
                // A down and up pair for each key. mTargetView must have been set through
                // setTargetView() before.
                mTargetView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
                mTargetView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
            } // End of else
        } // End of if(!isKeyDisabled(primaryCode))
    } // End of method: onKey()

    public static boolean hasIconPreview(int primaryCode) {
        String hexKeyCode =  WolframCloudKeyboardLayout.getHexKeyCode(primaryCode);
        // Keys listed here get no popup preview.
        return !(primaryCode == KeyEvent.KEYCODE_ENTER || primaryCode == KeyEvent.KEYCODE_DEL || hexKeyCode.equals("0xFE020") || hexKeyCode.equals("0xFE028") ||
                hexKeyCode.equals("0xFE030") || hexKeyCode.equals("0xFE050") || hexKeyCode.equals("0xFE080") || hexKeyCode.equals("0xFE121") ||
                hexKeyCode.equals("0xFE127") || hexKeyCode.equals("0xFE151") || hexKeyCode.equals("0xFE170") || hexKeyCode.equals("0xFE171") ||
                hexKeyCode.equals("0xFE172") || hexKeyCode.equals("0xFE201") || hexKeyCode.equals("0xFE202") || hexKeyCode.equals("0xFE501") ||
                hexKeyCode.equals("0xFE502"));
    } // End of method: hasIconPreview()

    public static boolean isKeyDisabled(int primaryCode) {
        String hexKeyCode =  WolframCloudKeyboardLayout.getHexKeyCode(primaryCode);
        // Only 0xFE170 can be disabled. It depends on a static flag of
        // WolframCloudKeyboardPairView.
        if (hexKeyCode.equals("0xFE170") &&
                !WolframCloudKeyboardPairView.isSelectedCellEvaluatable) {
            return true;
        } else {
            return false;
        } //  End of if-else
    } // End of method: isKeyDisabled()

} // End of class: WolframCloudKeyboardView
