package app.keyboard;

import android.app.Instrumentation;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import cloud.ui.CameraCaptureClickListener;
import cloud.ui.FileBrowserFragment;
import cloud.ui.PermissionClickListener;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;

/**
 * Keyboard view that is its own action listener. Ordinary keys go to targetView as down and up key
 * events. A few private-use key codes are sent instead to the notebook web view of the attached
 * activity.
 */
public class CloudKeyboardView extends SwipeKeyboardView implements SwipeKeyboardView.KeyboardActionListener {

    public static int pendingKeyCode = 0;
    public static String keyboardType;

    public static Instrumentation instrumentation;

    /*
     * view that receives the key events of ordinary keys;
     * set by the caller
     *
     */
    public View targetView;

    /*
     * reference to Wolfram Cloud application
     *
     */
    public WolframCloudApplication app;

    /**
     * the activity that this keyboard is attached to.
     * may be null.
     */
    public WolframCloudFileWebViewActivity activity;

    public KeyboardKeyRenderer keyRenderer;

    public CloudKeyboardView(Context context, android.util.AttributeSet attrs) {
        super(context, attrs);

        this.app = WolframCloudApplication.instance;
        if (app.isTabletDevice()) {
            this.setPreviewEnabled(false);
        }

        if (context instanceof WolframCloudFileWebViewActivity) {
            this.activity = (WolframCloudFileWebViewActivity)context;
        }

        // The field is static, so each new keyboard view replaces the instance shared by all
        // views.
        this.instrumentation = new Instrumentation();
        setOnKeyboardActionListener(this);
    }

    /**
     * tells whether or not the key code represents text input or a special function key (ie, an app navigation event)
     *
     */
    public static boolean isTextKey(int keyCode) {

        // Codes are compared as hex strings, so a code matches only when keyCodeHex renders it
        // exactly as written here.
        String keyCodeHex = KeyboardKeyRenderer.keyCodeHex(keyCode);

        boolean isNavigationKey = keyCode == KeyEvent.KEYCODE_ENTER ||
                                  keyCode == KeyEvent.KEYCODE_DEL   ||
                                  keyCodeHex.equals("0xFE020")      ||
                                  keyCodeHex.equals("0xFE028")      ||
                                  keyCodeHex.equals("0xFE030")      ||
                                  keyCodeHex.equals("0xFE050")      ||
                                  keyCodeHex.equals("0xFE080")      ||
                                  keyCodeHex.equals("0xFE121")      ||
                                  keyCodeHex.equals("0xFE127")      ||
                                  keyCodeHex.equals("0xFE151")      ||
								  keyCodeHex.equals("0xFE170")      || // evaluate selection
								  keyCodeHex.equals("0xFE171")      || // assistants
								  keyCodeHex.equals("0xFE172")      || // image
                                  keyCodeHex.equals("0xFE201")      ||
                                  keyCodeHex.equals("0xFE202")      ||
                                  keyCodeHex.equals("0xFE501")      ||
                                  keyCodeHex.equals("0xFE502");

        // Enter, delete and the listed codes are function keys. Every other code counts as text.
        return !isNavigationKey;

    }

    /*
     * returns true if the current key can be pressed, or false if it's supposed to be disabled.
     */
    public static boolean isKeyAvailable( int keyCode)
    {
        // Only 0xFE170 can be disabled, and only while
        // WolframCloudKeyboardPairView.isSelectedCellEvaluatable is false. Every other key is always
        // available.
        return (
            ! KeyboardKeyRenderer.keyCodeHex( keyCode).equals( "0xFE170" ) ||
            WolframCloudKeyboardPairView.isSelectedCellEvaluatable
        );
    }

    /**
     * Inserts the string into this notebook:
     * <li> if the virtual keyboard cannot produce key events for the string and there is an activity,
     * executes JS code via the web view that inserts the string into the notebook,
     * <li> sends the string as key-press events on a new thread otherwise.
     *
     * @param string the string to insert
     * @param targetView the target view (not used here)
     */
    public static void insertText(final CharSequence string, final View targetView, WolframCloudFileWebViewActivity activity) {
        // getEvents returns null when the virtual keyboard map has no key sequence for some
        // character. Such text is inserted through the editor instead of as key events.
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        KeyEvent[] events = keyCharacterMap.getEvents(string.toString().toCharArray());
        // With no activity, text goes to the key-event thread even when events is null.
        if (events == null && activity != null) {
            String args = string.toString();

            FileBrowserFragment fragment = activity.cloudFileFragment;
            if(fragment != null) {
                // Outside a notebook, no insertion script is loaded and the text is not
                // inserted.
                args = fragment.isNotebook()
                        ? ("javascript: var editor = documentInterface.getCurrentEditor(); " +
                                "if(editor) editor.insertTextAtCursor(" + jsStringLiteral(args) + ");")
                        : "";

                fragment.webView.loadUrl(args);
            }
        } else {

            Thread t = new Thread(new StringSendRunnable(string));
            t.start();

        }
    }

    /**
     * Returns the string as a JavaScript string literal in single quotes,
     * with every character other than ASCII letters, digits and spaces written as a unicode escape.
     */
    private static String jsStringLiteral(String s) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : String.valueOf(s).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int i = hex.length(); i < 4; i++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.append('\'').toString();
    }

    @Override
    public void onKey(int keyCode, int[] keyCodes)
    {
		// A disabled key is dropped without any feedback.
		if( ! isKeyAvailable( keyCode))
			return ; // disabled

		String keyCodeHex = KeyboardKeyRenderer.keyCodeHex( keyCode);

        // Each special key is handled only when an activity is attached. Without one it falls
        // through and is dispatched to targetView as an ordinary key event.
        if (keyCodeHex.equals("0xFE029") && this.activity != null) {
            this.getId();
            this.activity.startSpeechRecognition();
            return;
        }

		if( keyCodeHex.equals( "0xFE170") && this.activity != null) {

			// evaluate selection
			FileBrowserFragment fragment = this.activity.cloudFileFragment;
			if( fragment != null) {
				// The key is consumed even when there is no file browser fragment to post to.
				fragment.webView.loadUrl(
					"javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': 'EVALUATE_SELECTION', 'command': 'evaluateSelection'};window.postMessage(messageData, '*');"
				);
			}

			return; // done
		}

		if( keyCodeHex.equals( "0xFE171") && this.activity != null)
		{
			FileBrowserFragment fragment = this.activity.cloudFileFragment;
			if(fragment != null) {

				fragment.webView.loadUrl("javascript: var messageData = { 'api': 'notebook', 'version': 1, 'rid': '1', 'command': 'insertInputAssistant', 'type': 'Linguistic' }; "
					+ "window.postMessage(messageData, '*');");
			}
			return;
		}

		if( keyCodeHex.equals( "0xFE172") && this.activity != null)
		{
			FileBrowserFragment fragment = this.activity.cloudFileFragment;
			if(fragment != null) {
				// The image sheet is built only when its view is not yet in the bottom sheet
				// layout, so repeated presses do not inflate a second copy.
				RelativeLayout sheetView = fragment.bottomSheetLayout.findViewById(R.id.insert_image_bottom_sheet_view);
				if (sheetView == null) {
					fragment.isShowInsertImageBottomSheetSelected = true;
					fragment.hideOverlays();
					fragment.bottomSheetLayout.setInterceptContentTouch(true);


					sheetView = (RelativeLayout) fragment.requireActivity().getLayoutInflater()
							.inflate(R.layout.insert_image_bottom_sheet_view,
									fragment.bottomSheetLayout, false);

					fragment.bottomSheetLayout.showWithSheetView(sheetView, fragment.sheetViewTransformer);
					View takePhoto = sheetView.findViewById(R.id.take_photo_insert_image_layout);
					View chooseImage = sheetView.findViewById(R.id.choose_image_insert_image_layout);
					takePhoto.setOnClickListener(new CameraCaptureClickListener(fragment));
					chooseImage.setOnClickListener(new PermissionClickListener(fragment));
				}

			}
			return;
		}


        // targetView must be set before an ordinary key is pressed; it is not null-checked here.
        targetView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        targetView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public void setTargetView(View target) {

        this.targetView = target;

    }

    // don't care about these events
    @Override
    public void onPress() {}
    @Override
    public void onRelease() {}
    @Override
    public void onLongPress() {}
    @Override
    public void onSwipe() {}
}
