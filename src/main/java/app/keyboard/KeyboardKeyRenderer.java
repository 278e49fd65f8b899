/*
 * Builds keyboard keys whose faces are painted into bitmaps at layout time. For each parsed key
 * with codes, createKey looks up an attribute array by the first key code. drawKeyBackground
 * paints background and content into one bitmap kept as popupIcon, then a second bitmap gets the
 * face drawable and label and becomes key.icon. One static Paint and Canvas serve every key. State
 * passes between the helpers through the fields canvasBitmap, currentLabel and keyAttributes, so
 * resetCanvas must run before drawing, and keyAttributes must be set before applyTextStyle or
 * drawKeyContent. KeyboardKey repaints popupIcon on toggle and toggleWithLock.
 */
package app.keyboard;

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
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.keyboard.CustomKeyboard;
import com.fenvetra.android.cloud.keyboard.WolframCloudKeyboardPairView;
import com.fenvetra.android.cloud.keyboard.WolframCloudLowerKeyboardView;

import java.util.Locale;
import java.util.Objects;

public class KeyboardKeyRenderer extends CustomKeyboard {
    /**
     * Shared by every key and renderer. applyTextStyle changes only settings whose attribute is
     * present, so a size, color or typeface left unset keeps whatever the previously styled key
     * used.
     */
    public static Paint textPaint = new Paint();
    /**
     * One canvas, re-pointed by resetCanvas at each new bitmap. Drawing always lands in the bitmap
     * set last.
     */
    public static Canvas drawCanvas = new Canvas();
    public Bitmap canvasBitmap;
    /**
     * Label of the key being drawn. applyTextStyle sets it from attribute 1, and resetCanvas
     * clears it.
     */
    public String currentLabel;
    /**
     * Consulted by KeyboardKey.toggle to hide or enable the key preview on non-tablet devices.
     */
    public CloudKeyboardView keyboardHost;
    public Resources localResources;
    public Context appContext;
    /**
     * Attribute array for the key being drawn. Indices read here: 1 label string, 2 icon drawable,
     * 3 face drawable, 4 font asset name, 5 text size, 6 style name, 7 text color, 8 background, 9
     * toggled background.
     */
    public TypedArray keyAttributes;
    public WolframCloudApplication cloudApp;

    static {
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public KeyboardKeyRenderer(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
    }

    /**
     * Formats a key code as upper-case hex with a 0x prefix, for example 255 gives "0xFF". Special
     * keys are matched against these strings.
     */
    public static String keyCodeHex(int keyCode) {
        return "0x" + Integer.toHexString(keyCode).toUpperCase(Locale.US);
    }

    @Override
    public Key createKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        // A new Resources is built for every key from the given one's assets, metrics and
        // configuration. It is used for the later string, dimension, asset and bitmap lookups.
        localResources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
        Key key = new KeyboardKey(res, parent, x, y, parser);
        cloudApp = WolframCloudApplication.instance;
        appContext = cloudApp.getApplicationContext();

        // A key without codes gets no painted icon and is returned as parsed.
        if (key.codes != null) {
            int keyCode = key.codes[0];
            keyAttributes = WolframCloudLowerKeyboardView.getKeyTypedArray(keyCode);
            // Paints background and content into the first bitmap and stores it as popupIcon. The
            // resetCanvas call below starts an empty second bitmap, so popupIcon keeps the first
            // drawing.
            drawKeyBackground(key);
            key.popupIcon.setBounds(0, 0, key.popupIcon.getIntrinsicWidth(), key.popupIcon.getIntrinsicHeight());
            resetCanvas(key.width, key.height);

            if (keyAttributes != null) {
                // Sets currentLabel and returns its bounds. The bounds are measured before this
                // key's size, color and typeface are applied, so they use the paint state left by
                // the previous key. They stay empty when the key has no label.
                Rect bounds = applyTextStyle();
                if (keyAttributes.getResourceId(3, 0) != 0) {
                    // On tablets the face drawable is centered in a box 1.5 times the key height,
                    // which puts its center at three quarters of the key height. For example, with
                    // height 80 the box is 120 and the center is at 60.
                    if (cloudApp.isTablet) {
                        drawCentered(Objects.requireNonNull(ContextCompat.getDrawable(appContext, keyAttributes.getResourceId(3, 0))), key.width, (key.height * 3) / 2);
                    } else {
                        drawCentered(Objects.requireNonNull(ContextCompat.getDrawable(appContext, keyAttributes.getResourceId(3, 0))), key.width, key.height);
                    }
                }
                if (currentLabel != null) {
                    if (cloudApp.isTablet) {
                        // The baseline is the vertical center plus half the measured text height.
                        // On a phone key 80 high with bounds 20 high: y = 40 + 10 = 50. On tablets
                        // the center is taken at 3/4 of the height.
                        drawCanvas.drawText(currentLabel, key.width / 2, ((key.height * 3) / 4) + ((bounds.bottom - bounds.top) / 2), textPaint);
                    } else {
                        drawCanvas.drawText(currentLabel, key.width / 2, (key.height / 2) + ((bounds.bottom - bounds.top) / 2), textPaint);
                    }
                }
            }

            Drawable icon = new BitmapDrawable(res, canvasBitmap);
            key.icon = icon;
            // The bounds take the bitmap drawable's intrinsic size, which depends on the density
            // of res, not on key.width.
            key.icon.setBounds(0, 0, icon.getIntrinsicWidth(), key.icon.getIntrinsicHeight());
        }
        return key;
    }

    /**
     * Allocates a new ARGB bitmap on every call and points the shared canvas at it. Clearing
     * currentLabel stops a previous key's label from being drawn on a key that has none.
     */
    public final void resetCanvas(int width, int height) {
        canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas.setBitmap(canvasBitmap);
        currentLabel = null;
    }

    /**
     * The offsets are integer halves of the spare space; for example, a 24-wide drawable in a
     * 100-wide box gets dx = 38. Translating back afterwards keeps later drawing unshifted. A
     * drawable larger than the box gets a negative offset and spills past both edges.
     */
    public final void drawCentered(Drawable drawable, int width, int height) {
        int dx = (width - drawable.getIntrinsicWidth()) / 2;
        int dy = (height - drawable.getIntrinsicHeight()) / 2;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawCanvas.translate(dx, dy);
        drawable.draw(drawCanvas);
        drawCanvas.translate(-dx, -dy);
    }

    /**
     * Requires keyAttributes to be non-null. Each setting applies only when its resource id is
     * non-zero, and later typeface settings win: a style name (6) replaces a font asset (4), which
     * replaces the regular typeface.
     */
    public final Rect applyTextStyle() {
        Rect bounds = new Rect();
        if (keyAttributes.getResourceId(1, 0) != 0) {
            currentLabel = localResources.getString(keyAttributes.getResourceId(1, 0));
            textPaint.getTextBounds(currentLabel, 0, currentLabel.length(), bounds);
            if (WolframCloudApplication.regularTypeface != null)
                textPaint.setTypeface(WolframCloudApplication.regularTypeface);
        }
        if (keyAttributes.getResourceId(5, 0) != 0) {
            textPaint.setTextSize(localResources.getDimensionPixelSize(keyAttributes.getResourceId(5, 0)));
        }
        if (keyAttributes.getResourceId(7, 0) != 0) {
            textPaint.setColor(ContextCompat.getColor(appContext, keyAttributes.getResourceId(7, 0)));
        }
        if (keyAttributes.getResourceId(4, 0) != 0) {
            Typeface tf = Typeface.createFromAsset(
                    localResources.getAssets(),
                    "fonts/" + localResources.getString(keyAttributes.getResourceId(4, 0))
            );
            textPaint.setTypeface(tf);
        }
        if (keyAttributes.getResourceId(6, 0) != 0) {
            // Any other style string leaves the typeface unchanged.
            switch (localResources.getString(keyAttributes.getResourceId(6, 0))) {
                case "italic":
                    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                    break;
                case "bold":
                    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    break;
                case "bolditalic":
                    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    break;
            }
        }
        return bounds;
    }

    /**
     * Calls applyTextStyle again so that currentLabel, which resetCanvas cleared, is set for this
     * key. The baseline is (height + textSize - descent) / 2 in integers; for example, height 80,
     * size 30 and descent 7 give 103 / 2 = 51.
     */
    public final void drawKeyContent(Key key) {
        if (keyAttributes != null) {
            applyTextStyle();
            if (currentLabel != null) {
                Canvas canvas = drawCanvas;
                int cx = key.width / 2;
                int baseline = (int) (key.height + textPaint.getTextSize() - (int) textPaint.descent()) / 2;
                canvas.drawText(currentLabel, cx, baseline, textPaint);
            }
            if (keyAttributes.getResourceId(2, 0) != 0) {
                int iconId = keyAttributes.getResourceId(2, 0);
                // Both substitutions are checked each time the key is drawn. Enter shows the go
                // icon when the keyboard type is FORM_KEYBOARD. Code 0xFE170 shows a disabled icon
                // while the selected cell is not evaluatable.
                if (key.codes[0] == KeyEvent.KEYCODE_ENTER && "FORM_KEYBOARD".equals(CloudKeyboardView.keyboardType)) {
                    iconId = R.drawable.keyboard_go;
                } else if (keyCodeHex(key.codes[0]).equals("0xFE170") && !WolframCloudKeyboardPairView.isSelectedCellEvaluatable) {
                    iconId = R.drawable.keyboard_evaluate_disabled;
                }
                drawCentered(Objects.requireNonNull(ContextCompat.getDrawable(appContext, iconId)), key.width, key.height);
            }
        }
    }

    /**
     * Starts a new bitmap, fills it with the attribute 8 background, and paints the content over
     * it. The result replaces popupIcon. A key whose background attribute is 0 is left transparent
     * under its content.
     */
    public final void drawKeyBackground(Key key) {
        resetCanvas(key.width, key.height);
        int bgResId = 0;
        if (keyAttributes != null && keyAttributes.getResourceId(8, 0) != 0) {
            bgResId = keyAttributes.getResourceId(8, 0);
        }
        if (bgResId != 0) {
            Drawable bgDrawable;
            // Only code 0xFE030 reads attribute 8 as a drawable. Every other key reads it as a
            // color resource.
            if (keyCodeHex(key.codes[0]).equals("0xFE030")) {
                bgDrawable = ContextCompat.getDrawable(appContext, bgResId);
            } else {
                bgDrawable = new ColorDrawable(ContextCompat.getColor(appContext, bgResId));
            }
            Objects.requireNonNull(bgDrawable);
            bgDrawable.setBounds(0, 0, key.width, key.height);
            bgDrawable.draw(drawCanvas);
        }
        drawKeyContent(key);
        key.popupIcon = new BitmapDrawable(localResources, canvasBitmap);
    }

    /**
     * A key whose toggle and lock changes repaint the shared canvas and replace popupIcon.
     */
    public class KeyboardKey extends Key {
        public KeyboardKey(Resources res, Row row, int x, int y, XmlResourceParser parser) {
            super(res, row, x, y, parser);
        }

        @Override
        public void toggle() {
            // On phones the preview popup is enabled only for text keys, and a non-text key also
            // hides any preview already showing.
            if (!cloudApp.isTabletDevice()) {
                if (!CloudKeyboardView.isTextKey(codes[0])) {
                    keyboardHost.hidePreview();
                }
                keyboardHost.setPreviewEnabled(CloudKeyboardView.isTextKey(codes[0]));
            }
            // For unavailable keys nothing is redrawn and toggled is left unchanged.
            if (CloudKeyboardView.isKeyAvailable(codes[0])) {
                resetCanvas(width, height);
                keyAttributes = WolframCloudLowerKeyboardView.getKeyTypedArray(codes[0]);
                // Without a toggled background (attribute 9), the canvas was reset but popupIcon
                // is not replaced, so it keeps its earlier drawing.
                if (keyAttributes != null && keyAttributes.getResourceId(9, 0) != 0) {
                    Drawable bgDrawable = new ColorDrawable(ContextCompat.getColor(appContext, keyAttributes.getResourceId(9, 0)));
                    bgDrawable.setBounds(0, 0, width, height);
                    bgDrawable.draw(drawCanvas);
                    // Text keys on phones get only the background, with no label or icon.
                    if (cloudApp.isTabletDevice() || !CloudKeyboardView.isTextKey(codes[0])) {
                        drawKeyContent(this);
                    }
                    popupIcon = new BitmapDrawable(localResources, canvasBitmap);
                }
                toggled = !toggled;
            }
        }

        @Override
        public void toggleWithLock(boolean lockable) {
            if (CloudKeyboardView.isKeyAvailable(codes[0])) {
                // Records the code in the static pendingKeyCode before repainting.
                CloudKeyboardView.pendingKeyCode = codes[0];
                keyAttributes = WolframCloudLowerKeyboardView.getKeyTypedArray(codes[0]);
                // Repaints with the normal attribute 8 background, replacing any look painted by
                // toggle.
                drawKeyBackground(this);
                toggled = !toggled;
                // The lock flips only for sticky keys, and only when the caller allows it.
                if (sticky && lockable) {
                    locked = !locked;
                }
            }
        }
    }
}
