package com.fenvetra.android.cloud.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.support.v4.content.ContextCompat;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.util.Locale;

// This class extends the class android.inputmethodservice.Keyboard for constructing keyboards for Wolfram Cloud app.
// Its keys are instances of the inner class WolframCloudKey.
public class WolframCloudKeyboardLayout extends Keyboard{

    // Related to coding block: START
    // Indices of the attributes in the TypedArray of an individual key.
    public static int KEYCODE_ID                           = 0;
    /**
     * Positions within the TypedArray returned by matchIndividualKey(). They must follow the order
     * of that array's attributes.
     */
    private static int DISPLAYTEXT_ID                      = 1;
    private static int DISPLAYICON_ID                      = 2;
    private static int DISPLAYICONHIGHLIGHT_ID             = 3;
    private static int FONTFAMILY_ID                       = 4;
    private static int FONTSIZE_ID                         = 5;
    private static int FONTSTYLE_ID                        = 6;
    private static int FONTCOLOR_ID                        = 7;
    private static int KEYBACKGROUND_DRAWABLE_ID           = 8;
    private static int KEY_ONPRESSED_DRAWABLE_ID           = 9;
    public  static int CHANGE_TO_LAYOUT_NAME_ID            = 10;
    private static Canvas sCanvasKey                       = new Canvas();
    /**
     * Paint state carries over between keys. A key that sets no font size, color or typeface keeps
     * the values of the last key that did.
     */
    private static Paint sPaintKey                         = new Paint();
    static {
        sPaintKey.setAntiAlias(true);
        // With CENTER alignment, the x given to drawText() is the middle of the text, which is why
        // callers pass width / 2.
        sPaintKey.setTextAlign(Paint.Align.CENTER);
    }
    /**
     * These fields get values in createKeyFromXml(), which runs inside the super() call of the
     * constructor. Giving any of them an initializer, even "= null", would wipe those values once
     * super() returns.
     */
    private Bitmap mBitmapKey;
    private String mDisplayTextKey;
    private TypedArray mTypedArrayIndividualKeyMatched;
    private Context mContext;
    private WolframCloudApplication mWolframCloudApplication;
    private Resources mResources;
    /**
     * Upper case with a fixed locale, so the result always matches the "0xFE..." literals.
     * Example: 1040432 gives "0xFE030". A negative code gives the two's complement, e.g. -5 gives
     * "0xFFFFFFFB".
     */
    public static String getHexKeyCode(int keyCode) {
        return "0x" + Integer.toHexString(keyCode).toUpperCase(Locale.US);
    }
    // Related to coding block: END

    private WolframCloudKeyboardView mWolframCloudKeyboardView;
    public void setKeyboardView (WolframCloudKeyboardView wolframCloudKeyboardView) {
        mWolframCloudKeyboardView = wolframCloudKeyboardView;
    } // End of setKeyboardView()

    public WolframCloudKeyboardLayout (Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
    }

    // This class is constructed for setting custom Key background and icon
    public class WolframCloudKey extends Keyboard.Key {

        public WolframCloudKey (Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
        } // End of constructor: WolframCloudKey()

        // Gets called when a key of keyboard is being down.
        @Override
        public void onPressed() {
            // On phones, keys without a popup preview dismiss any open popup, and the preview is
            // turned on or off per key before the press is shown.
            if (!mWolframCloudApplication.isTablet()) {
                if (!WolframCloudKeyboardView.hasIconPreview(this.codes[0])) {
                    mWolframCloudKeyboardView.closing();
                }

                mWolframCloudKeyboardView.setPreviewEnabled(WolframCloudKeyboardView.hasIconPreview(this.codes[0]));
            } // End of if(!mWolframCloudApplication.isTablet())

            // A disabled key is neither redrawn nor marked as pressed.
            if(!WolframCloudKeyboardView.isKeyDisabled(codes[0])) {
                InitKeyParams(width, height);
                mTypedArrayIndividualKeyMatched = WolframCloudLowerKeyboardView.matchIndividualKey(codes[0]);
                // Only keys with an on-pressed color are redrawn. That attribute is a color
                // resource, not a drawable.
                if(mTypedArrayIndividualKeyMatched != null && mTypedArrayIndividualKeyMatched.getResourceId(KEY_ONPRESSED_DRAWABLE_ID, 0) != 0) {
                    addDrawableToCanvasEntire(new ColorDrawable(ContextCompat.getColor(mContext, mTypedArrayIndividualKeyMatched.getResourceId(KEY_ONPRESSED_DRAWABLE_ID, 0))), width, height);
                    // On phones, a key with a preview popup shows only the pressed color. Every
                    // other key draws its icon and text on top of that color.
                    if (!mWolframCloudApplication.isTablet() && WolframCloudKeyboardView.hasIconPreview(this.codes[0])) {} else {
                        keyboardIconDrawableCanvas(this);
                    }

                    this.icon = new BitmapDrawable(mResources, mBitmapKey);
                } // End of if(mTypedArrayIndividualKeyMatched != null && ...)
                // Called after the icon is replaced, so the pressed state shows the new face.
                super.onPressed();
            } // End of if(!isKeyDisabled(...))
        } // End of method: onPressed()

        // Called when the user releases a pressed key.
        @Override
        public void onReleased(boolean inside) {
            if(!WolframCloudKeyboardView.isKeyDisabled(codes[0])) {
                // onText() reads this to find the layout to switch to.
                WolframCloudKeyboardView.sKeyCodeReleased = codes[0];
                mTypedArrayIndividualKeyMatched = WolframCloudLowerKeyboardView.matchIndividualKey(this.codes[0]);
                // Redraws the normal face, replacing the pressed color.
                setKeyIconAndBackground(this);
                super.onReleased(inside);
            } // End of if(!isKeyDisabled(...))
        } // End of method: onReleased()

    } // End of inner class: WolframCloudKey()

    // Creates a custom key and renders its icon and its popup preview.
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        // Rebuilt for each key from the same assets, display metrics and configuration. The icons
        // and strings of every key are read through it.
        mResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        Key wolframCloudKey = new WolframCloudKey(res, parent, x, y, parser);
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
        mContext = mWolframCloudApplication.getApplicationContext();
        mTypedArrayIndividualKeyMatched = WolframCloudLowerKeyboardView.matchIndividualKey(wolframCloudKey.codes[0]);
        setKeyIconAndBackground(wolframCloudKey);
        wolframCloudKey.icon.setBounds(0, 0, wolframCloudKey.icon.getIntrinsicWidth(), wolframCloudKey.icon.getIntrinsicHeight());
        // Renders the popup key preview:
        InitKeyParams(wolframCloudKey.width, wolframCloudKey.height);
        keyboardIconPreviewDrawableCanvas(wolframCloudKey);
        wolframCloudKey.iconPreview = new BitmapDrawable(res, mBitmapKey);
        wolframCloudKey.iconPreview.setBounds(0, 0, wolframCloudKey.iconPreview.getIntrinsicWidth(), wolframCloudKey.iconPreview.getIntrinsicHeight());

        return wolframCloudKey;
    } // End of method: createKeyFromXml

    // Helper method for initialization of parameters of "mBitmapKey" and "mDisplayTextKey"
    private void InitKeyParams(int width, int height) {
        mBitmapKey = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The canvas is shared by all keys and layouts and draws into whichever bitmap was bound
        // last, so this must run before any drawing for a key.
        sCanvasKey.setBitmap(mBitmapKey);
        // Cleared so that a key without display text draws no text left over from the previous
        // key.
        mDisplayTextKey = null;
    } // End of method: InitKeyParams()

    @Override
    public int getVerticalGap() {
        return super.getVerticalGap();
    } // End of method: getVerticalGap()

    // Draws the background of the Key, if the key has one.
    private void setKeyBackgroundDrawable(Key wolframCloudKey) {
        int drawableResId = 0;
        // A resource id of 0 means the key has no such attribute.
        if(mTypedArrayIndividualKeyMatched != null && mTypedArrayIndividualKeyMatched.getResourceId(KEYBACKGROUND_DRAWABLE_ID, 0) != 0) {
            drawableResId = mTypedArrayIndividualKeyMatched.getResourceId(KEYBACKGROUND_DRAWABLE_ID, 0);
        } // End of if(mTypedArrayIndividualKeyMatched != null && ...)

        if(drawableResId != 0) {
            Drawable keyboardBackgroundDrawable;
            // Only key 0xFE030 has a background image. All other keys have a background color.
            if(getHexKeyCode(wolframCloudKey.codes[0]).equals("0xFE030")) {
                keyboardBackgroundDrawable = ContextCompat.getDrawable(mContext, drawableResId);
            } else {
                // Every key other than 0xFE030 must supply a color resource here, since getColor()
                // is used on it.
                keyboardBackgroundDrawable = new ColorDrawable(ContextCompat.getColor(mContext, drawableResId));
            } // End of if(getHexKeyCode(...).equals("0xFE030"))
            addDrawableToCanvasEntire(keyboardBackgroundDrawable, wolframCloudKey.width, wolframCloudKey.height);
        } // End of if(drawableResId != 0)

    } // End of setKeyBackgroundDrawable()

    // Helper method for setting background and icon for one individual Key
    private void setKeyIconAndBackground(Key wolframCloudKey) {
        InitKeyParams(wolframCloudKey.width, wolframCloudKey.height);
        setKeyBackgroundDrawable(wolframCloudKey);
        keyboardIconDrawableCanvas(wolframCloudKey);
        wolframCloudKey.icon = new BitmapDrawable(mResources, mBitmapKey);
    } // End of method: setKeyIconAndBackground()

    // Places the highlight icon and the text of the key onto the preview.
    private void keyboardIconPreviewDrawableCanvas(Key wolframCloudKey) {

        if(mTypedArrayIndividualKeyMatched != null) {
            Rect mRectKey = commonPropertiesKeyIconKeyIconPreviewCanvas();

            if(mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYICONHIGHLIGHT_ID, 0) != 0) {
                if(mWolframCloudApplication.isXlargeDevice()) {
                    // Centered within 1.5 times the key height, to match the taller preview.
                    // Example: height 100 centers the icon on y = 75.
                    addDrawableToCanvasCentered(ContextCompat.getDrawable(mContext, mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYICONHIGHLIGHT_ID, 0)), wolframCloudKey.width, wolframCloudKey.height * 3 / 2);
                } else {
                    addDrawableToCanvasCentered(ContextCompat.getDrawable(mContext, mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYICONHIGHLIGHT_ID, 0)), wolframCloudKey.width, wolframCloudKey.height);
                }
            } // End of if(mTypedArrayIndividualKeyMatched.getResourceId (DISPLAYICONHIGHLIGHT_ID, 0) != 0)

            // Set by the call above, so it must follow
            // commonPropertiesKeyIconKeyIconPreviewCanvas().
            if(mDisplayTextKey != null) {
                if(mWolframCloudApplication.isXlargeDevice()) {
                    // The preview on extra-large devices is 1.5 times the key height, so its
                    // middle is at height * 3 / 4. Example: height 100 and text bounds 30 high
                    // give a baseline of 75 + 15 = 90.
                    sCanvasKey.drawText(mDisplayTextKey, (wolframCloudKey.width / 2), wolframCloudKey.height * 3 / 4 + (mRectKey.bottom - mRectKey.top) / 2, sPaintKey);
                } else {
                    // Baseline = middle + half the text height. Example: height 100 and bounds 30
                    // high give 50 + 15 = 65.
                    sCanvasKey.drawText(mDisplayTextKey, (wolframCloudKey.width / 2), wolframCloudKey.height / 2 + (mRectKey.bottom - mRectKey.top) / 2, sPaintKey);
                }
            } // End of if(mDisplayTextKey != null)

        } // End of if(mTypedArrayIndividualKeyMatched != null)

    } // End of method: keyboardIconPreviewDrawableCanvas()

    // The following methods are interface methods for drawing text or image onto Key
    // Pattern #1:
    private void addDrawableToCanvasEntire(Drawable drawable, int width, int height) {
        // Stretched over the whole key, unlike addDrawableToCanvasCentered().
        drawable.setBounds(0, 0, width, height);
        drawable.draw(sCanvasKey);
    } // End of method: addDrawableToCanvasEntire()

    // Pattern #2:
    private void addDrawableToCanvasCentered(Drawable drawable, int width, int height) {
        final int drawableX = (width - drawable.getIntrinsicWidth()) / 2;
        final int drawableY = (height - drawable.getIntrinsicHeight()) / 2;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The translation is undone after drawing, so the shared canvas is back at its origin for
        // the next drawing. Example: width 100 and an icon 40 wide give x = 30. An icon larger
        // than the key gets a negative offset and is clipped.
        sCanvasKey.translate(drawableX, drawableY);
        drawable.draw(sCanvasKey);
        sCanvasKey.translate(-drawableX, -drawableY);
    } // End of method: addDrawableToCanvasCentered()

    // Places the text and the icon of the key onto the key itself.
    // Unlike keyboardIconPreviewDrawableCanvas(), this method uses the normal icon instead of the highlight icon.
    private void keyboardIconDrawableCanvas(Key wolframCloudKey) {
        if(mTypedArrayIndividualKeyMatched != null) {
            commonPropertiesKeyIconKeyIconPreviewCanvas();
            if(mDisplayTextKey != null) {
                // Baseline = (height + textSize - descent) / 2. Example: height 100, text size 40
                // and descent 9 give 65.
                sCanvasKey.drawText(mDisplayTextKey, (wolframCloudKey.width / 2),
                        (int) (wolframCloudKey.height + sPaintKey.getTextSize() - (int) (sPaintKey.descent())) / 2, sPaintKey);
            } // End of if(mDisplayTextKey != null)
            if(mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYICON_ID, 0) != 0) {
                int drawableResId = mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYICON_ID, 0);
                // sKeyboardType must be set before a layout containing key 66 with an icon is
                // built, or equals() is called on null.
                if(wolframCloudKey.codes[0] == 66 && (WolframCloudKeyboardView.sKeyboardType.equals("FORM_KEYBOARD"))) {
                    drawableResId = R.drawable.keyboard_go;
                } else if(getHexKeyCode(wolframCloudKey.codes[0]).equals("0xFE170") && !WolframCloudKeyboardPairView.isSelectedCellEvaluatable) {
                    drawableResId = R.drawable.keyboard_evaluate_disabled;
                }
                addDrawableToCanvasCentered(ContextCompat.getDrawable(mContext, drawableResId), wolframCloudKey.width, wolframCloudKey.height);
            } // End of mTypedArrayIndividualKeyMatched.getResourceId (DISPLAYICON_ID, 0)
        } // End of if(mTypedArrayIndividualKeyMatched != null)

    } // End of method: keyboardIconDrawableCanvas()

    // The following method is called in both the following methods:
    // 1) method: keyboardIconPreviewDrawableCanvas()
    // 2) method: keyboardIconDrawableCanvas()
    // Sets up the text and paint of the key and returns the bounds of its text.
    private Rect commonPropertiesKeyIconKeyIconPreviewCanvas() {

        // Stays empty when the key has no text, so the text offsets computed from it are 0.
        Rect r = new Rect();
        if(mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYTEXT_ID, 0) != 0) {
            mDisplayTextKey = mResources.getString(mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYTEXT_ID, 0));
            // Measured before the font size and typeface of this key are applied below, so the
            // bounds reflect the paint as the previous key left it.
            sPaintKey.getTextBounds(mDisplayTextKey, 0, mDisplayTextKey.length(), r);
            if(WolframCloudApplication.fontRobotoRegular != null) {
                sPaintKey.setTypeface(WolframCloudApplication.fontRobotoRegular);
            }
        } // End of if(mTypedArrayIndividualKeyMatched.getResourceId(DISPLAYTEXT_ID, 0) != 0)

        if(mTypedArrayIndividualKeyMatched.getResourceId(FONTSIZE_ID, 0) != 0) {
            sPaintKey.setTextSize(mResources.getDimensionPixelSize(mTypedArrayIndividualKeyMatched.getResourceId(FONTSIZE_ID, 0)));
        }

        if(mTypedArrayIndividualKeyMatched.getResourceId(FONTCOLOR_ID, 0) != 0) {
            sPaintKey.setColor(ContextCompat.getColor(mContext, mTypedArrayIndividualKeyMatched.getResourceId(FONTCOLOR_ID, 0)));
        }

        if(mTypedArrayIndividualKeyMatched.getResourceId(FONTFAMILY_ID, 0) != 0) {
            // The string resource is a file name under assets/fonts/, e.g. "x.ttf" loads
            // "fonts/x.ttf".
            Typeface font = Typeface.createFromAsset(mResources.getAssets(), "fonts/" + mResources.getString(mTypedArrayIndividualKeyMatched.getResourceId(FONTFAMILY_ID, 0)));
            sPaintKey.setTypeface(font);
        }

        // This runs last, so a style replaces any family font set above with the default family in
        // that style.
        if(mTypedArrayIndividualKeyMatched.getResourceId(FONTSTYLE_ID, 0) != 0) {
            // The style of the font is set separately, since Typeface.createFromAsset() does not take a style such as bold.
            if(mResources.getString(mTypedArrayIndividualKeyMatched.getResourceId(FONTSTYLE_ID, 0)).equals("bold")) {
                sPaintKey.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else if(mResources.getString(mTypedArrayIndividualKeyMatched.getResourceId(FONTSTYLE_ID, 0)).equals("italic")) {
                sPaintKey.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            } else if(mResources.getString(mTypedArrayIndividualKeyMatched.getResourceId(FONTSTYLE_ID, 0)).equals("bolditalic")) {
                sPaintKey.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            }
        } // if(mTypedArrayIndividualKeyMatched.getResourceId(FONTSTYLE_ID, 0) != 0)

        return r;
    } // End of method: commonPropertiesKeyIconKeyIconPreviewCanvas()

} // End of class: WolframCloudKeyboardLayout
