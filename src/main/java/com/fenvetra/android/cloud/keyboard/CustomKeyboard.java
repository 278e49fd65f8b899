package com.fenvetra.android.cloud.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import app.cloud.common.base.KeyboardStyleable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * @class CustomKeyboard
 *
 * Keyboard loaded from an XML layout in which rows can be tied to a mode.  Rows whose mode
 * differs from the keyboard's mode are skipped, so a single .xml file can hold several
 * keyboards.
 */
public class CustomKeyboard
{
	/**
	 * @class Row
	 * 
	 * A class for describing the properties of a single row of keys on a keyboard.
	 */
	public static class Row
	{
		/** Default width of a key in this row. */
		public int defaultKeyWidth;
		/** Default height of a key in this row. */ 
		public int defaultHeight;
		/** Default horizontal gap between keys in this row. */
		public int defaultHorizontalGap;
		/** Vertical gap following this row. */
		public int verticalGap;

		/** Edge flags for this row of keys. */
		public int rowEdgeFlags;

		/** The keyboard mode for this row */
		public int mode;

		public CustomKeyboard keyboard;
		/** The keys in this row. */
		public ArrayList<Key> keys = new ArrayList<Key>();

		public Row(Resources res, CustomKeyboard parent, XmlResourceParser parser)
		{
			this.keyboard = parent;
			// Widths and gaps are measured against the screen width and heights against the screen
			// height. Attributes missing from the row fall back to the keyboard's values, so the
			// keyboard's attributes must already be read.
			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
					KeyboardStyleable.keyboard);
			defaultKeyWidth = CustomKeyboard.readDimension(a, 2, this.keyboard.screenWidth,
					keyboard.keyWidth);
			defaultHeight = CustomKeyboard.readDimension(a, 1, this.keyboard.screenHeight,
					keyboard.keyHeight);
			defaultHorizontalGap = CustomKeyboard.readDimension(a, 0, this.keyboard.screenWidth,
					keyboard.leftPadding);
			verticalGap = CustomKeyboard.readDimension(a, 3, this.keyboard.screenHeight,
					keyboard.rowGap);
			a.recycle();
			a = res.obtainAttributes(Xml.asAttributeSet(parser), KeyboardStyleable.row);
			rowEdgeFlags = a.getInt(1, 0);
			// A mode of 0 keeps the row in every keyboard mode. Any other value keeps it only when
			// it equals the keyboard's mode.
			mode = a.getResourceId(0, 0);
			a.recycle();
		}

		/**
		 * Creates a row without reading its values from an XML file.
		 */
		public Row(CustomKeyboard parent)
		{
			this.keyboard = parent;
		}
	}

	/**
	 * @class Key
	 * 
	 * A key on a keyboard.
	 */
	public static class Key
	{
		public static final int[] STATE_CHECKABLE = { android.R.attr.state_checkable };

		public static final int[] STATE_PRESSED_CHECKABLE = { android.R.attr.state_pressed,
				android.R.attr.state_checkable };

		public static final int[] STATE_CHECKABLE_CHECKED = { android.R.attr.state_checkable,
				android.R.attr.state_checked };

		public static final int[] STATE_PRESSED_CHECKABLE_CHECKED = {
				android.R.attr.state_pressed, android.R.attr.state_checkable,
				android.R.attr.state_checked };

		public static final int[] STATE_EMPTY = { };

		public static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
		
		/**
		 * All the key codes (unicode or custom code) that this key could generate, zero'th
		 * being the most important.
		 */
		public int[] codes;
		/** Label to display */
		public CharSequence label;
		/** Hint label to display on the key in conjunction with the label */
		public CharSequence hint;
		/** Icon to display instead of a label. Icon takes precedence over a label */
		public Drawable icon;
		/** Width of the key, not including the gap */
		public int width;
		/** Height of the key, not including the gap */
		public int height;
		/** The horizontal gap before this key */
		public int gapWidth;
		/** X coordinate of the key in the keyboard layout */
		public int left;
		/** Y coordinate of the key in the keyboard layout */
		public int top;
		/** Whether a sticky key is locked */
		public boolean locked;
		/**
		 * Key is sticky, i.e., acts like a toggle button
		 */
		public boolean sticky;
		/** Is this a toggled key */
		public boolean toggled;
		/**
		 * Whether this key repeats itself when held down.
		 */
		public boolean repeatable;
		/**
		 * If this key pops up a mini keyboard, this is the resource id for the XML layout for that
		 * keyboard.
		 */
		public int popupResId;

		/** Additional flags */
		public int flags;

		/** Popup icon */
		public Drawable popupIcon;

		public CustomKeyboard keyboard;

		/** Create an empty key with no attributes. */
		public Key(Row parent)
		{
			keyboard = parent.keyboard;
			height = parent.defaultHeight;
			width = parent.defaultKeyWidth;
			gapWidth = parent.defaultHorizontalGap;
			flags = parent.rowEdgeFlags;
		}

		/** Create a key with the given top-left coordinate and extract its attributes from
		 * the XML parser.
		 * @param res resources associated with the caller's context
		 * @param parent the row that this key belongs to. The row must already be attached to
		 * a {@link CustomKeyboard}.
		 * @param x the x coordinate of the top-left
		 * @param y the y coordinate of the top-left
		 * @param parser the XML parser containing the attributes for this key
		 */
		public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser)
		{
			// Seeds size, gap and flags from the row so that attributes missing on the key inherit
			// the row's values.
			this(parent);

			left = x;
			top = y;

			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), KeyboardStyleable.keyboard);
			width = CustomKeyboard.readDimension(a, 2, keyboard.screenWidth, parent.defaultKeyWidth);
			height = CustomKeyboard.readDimension(a, 1, keyboard.screenHeight, parent.defaultHeight);
			gapWidth = CustomKeyboard.readDimension(a, 0, keyboard.screenWidth,
					parent.defaultHorizontalGap);
			
			a.recycle();
			a = res.obtainAttributes(Xml.asAttributeSet(parser), KeyboardStyleable.key);

			// The x passed in is where the preceding gap starts, so left is the start of the key
			// face. For example, x = 0 and a gap of 5 give left = 5.
			this.left += gapWidth;

			TypedValue codesValue = new TypedValue();
			a.getValue(0, codesValue);
			// Codes come from one integer or from a comma-separated string. For any other type,
			// codes stays null until the label fallback below.
			if (codesValue.type == TypedValue.TYPE_INT_DEC
					|| codesValue.type == TypedValue.TYPE_INT_HEX) {
				codes = new int[] { codesValue.data };
			} else if (codesValue.type == TypedValue.TYPE_STRING) {
				codes = parseCSV(codesValue.string.toString());
			}

			icon = a.getDrawable(1);
			if (icon != null) {
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			}

			a.getText(10);

			popupResId = a.getResourceId(11, 0);
			repeatable = a.getBoolean(3, false);
			a.getBoolean(2, false);
			sticky = a.getBoolean(4, false);
			// Key-level flags replace the row flags copied by this(parent), so the row flags are
			// OR'd back in.
			flags = a.getInt(5, 0);
			flags |= parent.rowEdgeFlags;
			
			// Popup icon
			popupIcon = a.getDrawable(6);
			if (popupIcon != null) {
				popupIcon.setBounds(0, 0, popupIcon.getIntrinsicWidth(),
						popupIcon.getIntrinsicHeight());
			}
			
			label = a.getText(7);
			hint = a.getText(8);
			
			// With neither codes nor a label, codes stays null and parseKeyboard drops the key.
			if (codes == null && !TextUtils.isEmpty(label)) {
				codes = new int[] { label.charAt(0) };
			}
			a.recycle();
		}

		/**
		 * Flips the toggled state of the key.
		 */
		public void toggle() {
			toggled = !toggled;
		}

		/**
		 * Flips the toggled state of the key. If it is a sticky key, it will also change the
		 * locked state of the key if the finger was released inside.
		 * @param inside whether the finger was released inside the key
		 */
		public void toggleWithLock(boolean inside) {
			toggled = !toggled;
			if (sticky && inside) {
				locked = !locked;
			}
		}

		/**
		 * Returns the square of the distance between the center of the key and the given point.
		 * 
		 * @param x the x-coordinate of the point
		 * @param y the y-coordinate of the point
		 * @return the square of the distance of the point from the center of the key
		 */
		public int distanceSquared(int x, int y) {
			// Integer halves: left 10 and width 41 give a center x of 30.
			int dx = left + width / 2 - x;
			int dy = top + height / 2 - y;
			return dx * dx + dy * dy;
		}

		/**
		 * The array size is the comma count plus one, so "1,2,3" gives 3 slots and an empty string
		 * gives an empty array. Empty tokens are skipped, which leaves trailing zeros. A token
		 * that fails to parse still consumes its slot and leaves 0 there.
		 */
		private int[] parseCSV(String value)
		{
			int count = 0;
			int lastIndex = 0;
			if (value.length() > 0) {
				count++;
				while ((lastIndex = value.indexOf(",", lastIndex + 1)) > 0) {
					count++;
				}
			}
			int[] values = new int[count];
			count = 0;
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens()) {
				try {
					values[count++] = Integer.parseInt(st.nextToken());
				} catch (NumberFormatException nfe) {
					Log.e("CustomKeyboard", "Error parsing keycodes " + value);
				}
			}
			return values;
		}
	}

	public List<Key> modifierKeys;
	public List<Key> allKeys;
	public Key[] shiftKeys = new Key[] { null, null } ;
	public int[] shiftKeyIndices = new int[] { -1, -1 };
	public ArrayList<Row> rows = new ArrayList<Row>();
	public int[][] keyCodes;
	public int cellWidth;
	public int cellHeight;

	public int screenWidth;
	public int screenHeight;
	/** Total height of the keyboard, including the padding and keys */
	public int totalHeight;
	/** Total width of the keyboard, including left side gaps and keys, but not any gaps on the right side. */
	public int totalWidth;

	public int leftPadding;
	public int keyWidth;
	public int rowGap;
	public int keyHeight;

	public int touchSlopSquared;

	public int mode;

	public boolean enabled;

	/**
	 * An absent attribute, or a type other than dimension or fraction, yields defValue. A fraction
	 * is taken of base, so 10%p of 1080 gives 108.
	 */
	public static int readDimension(TypedArray a, int index, int base, int defValue)
	{
		TypedValue value = a.peekValue(index);
		if (value == null) {
			return defValue;
		}
		if (value.type == TypedValue.TYPE_DIMENSION) {
			return a.getDimensionPixelOffset(index, defValue);
		} else if (value.type == TypedValue.TYPE_FRACTION) {
			// Fractions are relative to the given base size
			return Math.round(a.getFraction(index, base, base, defValue));
		}
		return defValue;
	}

	/**
	 * A keyboard tag must precede the rows, because row defaults read keyWidth, keyHeight,
	 * leftPadding and rowGap when each row is created.
	 */
	public final void parseKeyboard(Context context, XmlResourceParser parser)
	{
		Resources res = context.getResources();
		boolean inKey = false;
		boolean inRow = false;
		int x = 0;
		int y = 0;
		Key key = null;
		Row currentRow = null;
		boolean skipRow = false;
		try {
			int event;
			while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
				if (event == XmlResourceParser.START_TAG) {
					String tag = parser.getName();
					if (CustomKeyboard.Row.class.getCanonicalName().equals(tag)) {
						inRow = true;
						x = 0;
						currentRow = new Row(res, this, parser);
						// A skipped row is still added to rows, with no keys, and it does not
						// advance y.
						rows.add(currentRow);
						skipRow = currentRow.mode != 0 && currentRow.mode != this.mode;
						if (skipRow) {
							inRow = false;
							// Consumes everything up to the row's end tag, so that row's keys are
							// never created.
							while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
								if (event == XmlResourceParser.END_TAG
										&& parser.getName().equals(
												CustomKeyboard.Row.class.getCanonicalName())) {
									skipRow = false;
									break;
								}
							}
						}
					} else if (CustomKeyboard.Key.class.getCanonicalName().equals(tag)) {
						inKey = true;
						key = createKey(res, currentRow, x, y, parser);

						// Keys without codes go into no list, but the end tag still advances x by
						// their width and gap.
						if (key.codes != null) {
							allKeys.add(key);
							
							if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
								// Only the first two such keys are recorded, together with their
								// index in allKeys. Later ones go only to modifierKeys.
								for (int i = 0; i < shiftKeys.length; i++) {
									if (shiftKeys[i] == null) {
										shiftKeys[i] = key;
										shiftKeyIndices[i] = allKeys.size() - 1;
										break;
									}
								}
								modifierKeys.add(key);
							}

							if (key.codes[0] == Keyboard.KEYCODE_ALT) {
								modifierKeys.add(key);
							}
							
							currentRow.keys.add(key);
						}
					} else if (CustomKeyboard.class.getCanonicalName().equals(tag)) {
						readKeyboardAttributes(res, parser);
					}
				} else if (event == XmlResourceParser.END_TAG) {
					if (inKey) {
						inKey = false;
						// totalWidth tracks the widest row, measured up to the right edge of its
						// last key.
						x += key.gapWidth + key.width;
						if (x > totalWidth) {
							totalWidth = x;
						}
					} else if (inRow) {
						inRow = false;
						y += currentRow.verticalGap;
						y += currentRow.defaultHeight;
					}
				}
			}
		} catch (Exception e) {
			Log.e("CustomKeyboard", "Parse error:" + e);
			e.printStackTrace();
		}

		/** Remove the trailing vertical gap from the total height */
		y -= rowGap;
		totalHeight = y;
	}

	public final void readKeyboardAttributes(Resources res, XmlResourceParser parser)
	{
		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), KeyboardStyleable.keyboard);

		// The defaults are one tenth of the screen width for key width and 50 px for key height.
		keyWidth = CustomKeyboard.readDimension(a, 2, screenWidth, screenWidth / 10);
		keyHeight = CustomKeyboard.readDimension(a, 1, screenHeight, 50);
		leftPadding = CustomKeyboard.readDimension(a, 0, screenWidth, 0);
		rowGap = CustomKeyboard.readDimension(a, 3, screenHeight, 0);
		// The slop is 1.8 key widths, stored squared for comparison with distanceSquared: a width
		// of 100 gives 180, stored as 32400.
		touchSlopSquared = (int) (keyWidth * 1.8f);
		touchSlopSquared *= touchSlopSquared;
		a.recycle();
	}

	/**
	 * Only rows wider than width are scaled. Gaps are kept, and key widths shrink by (width -
	 * gaps) / widths. For example, widths of 1100 with gaps of 50 into 1000 scale each key by
	 * about 0.864, truncated to int. Rows that already fit keep their positions.
	 */
	public final void fitRowsToWidth(int width)
	{
		int rowCount = rows.size();
		for (int r = 0; r < rowCount; ++r) {
			Row row = rows.get(r);
			int keyCount = row.keys.size();
			int totalGap = 0;
			int totalWidth = 0;
			for (int c = 0; c < keyCount; ++c) {
				Key key = row.keys.get(c);
				if (c > 0) {
					totalGap += key.gapWidth;
				}
				totalWidth += key.width;
			}

			if (totalGap + totalWidth > width) {
				int x = 0;
				float scaleFactor = (float) (width - totalGap) / totalWidth;
				for (int c = 0; c < keyCount; ++c) {
					Key key = row.keys.get(c);
					key.width *= scaleFactor;
					key.left = x;
					x += key.width + key.gapWidth;
				}
			}
		}
		this.totalWidth = width;
	}

	/**
	 * Creates a keyboard from the given xml key layout file.
	 * @param context the application or service context
	 * @param xmlLayoutResId the resource file that contains the keyboard layout and keys.
	 * @param mode the keyboard mode to initially load
	 * @param screenWidth the width that dimensions and fractions are based on
	 * @param screenHeight the height that dimensions and fractions are based on
	 */
	public CustomKeyboard(Context context, int xmlLayoutResId, int mode, int screenWidth,
			int screenHeight)
	{
		// Screen sizes and defaults must be set before parsing, because readDimension uses them as
		// bases and fallbacks.
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		leftPadding = 0;
		keyWidth = keyHeight = screenWidth / 10;
		rowGap = 0;
		allKeys = new ArrayList<Key>();
		modifierKeys = new ArrayList<Key>();
        this.mode = mode;
		XmlResourceParser parser = context.getResources().getXml(xmlLayoutResId);
		parseKeyboard(context, parser);
		parser.close();
	}

	public CustomKeyboard(Context context, int xmlLayoutResId, int mode)
	{
		/* automatically choose screenWidth and screenHeight */
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.screenWidth = dm.widthPixels;
		this.screenHeight = dm.heightPixels;
		leftPadding = 0;
		keyWidth = keyHeight = screenWidth / 10;
		rowGap = 0;
		allKeys = new ArrayList<Key>();
		modifierKeys = new ArrayList<Key>();
        this.mode = mode;
		XmlResourceParser parser = context.getResources().getXml(xmlLayoutResId);
		parseKeyboard(context, parser);
		parser.close();
	}

	/**
	 * Mode 0 keeps only rows without a mode.
	 */
	private CustomKeyboard(Context context, int xmlLayoutResId)
	{
		this(context, xmlLayoutResId, 0);
	}

	/**
	 * Subclasses can override this to produce their own Key instances.
	 */
	public Key createKey(Resources res, Row currentRow, int x, int y, XmlResourceParser parser)
	{
		return new Key(res, currentRow, x, y, parser);
	}

	/**
	 * Creates a keyboard with one key for each of the given characters.  The keys share a
	 * single row object and wrap onto new lines.
	 *
	 * @param context the application or service context
	 * @param layoutTemplateResId the keyboard layout resource that supplies the key sizes
	 * @param characters The characters to include in the keyboard as keys.
	 * @param columns If -1, will automatically wrap on width.  Otherwise the maximum number of
	 * keys on each line.
	 * @param spacing Extra space reserved at the end of a line before wrapping.
	 */
	public CustomKeyboard(Context context, int layoutTemplateResId, CharSequence characters,
			int columns, int spacing)
	{
		// The template's rows and keys stay in rows and allKeys. The generated keys are appended
		// after them.
		this(context, layoutTemplateResId);
		totalWidth = 0;

		int x = 0;
		int y = 0;

		Row row = new Row(this);
		row.defaultHeight = keyHeight;
		row.defaultKeyWidth = keyWidth;
		row.defaultHorizontalGap = leftPadding;
		row.verticalGap = rowGap;
		row.rowEdgeFlags = Keyboard.EDGE_TOP | Keyboard.EDGE_BOTTOM;
		// Columns of 0 puts every key on its own line.
		final int maxColumns = columns == -1 ? Integer.MAX_VALUE : columns;
		int col = 0;
		for (int i = 0; i < characters.length(); i++) {
			char c = characters.charAt(i);
			// The wrap is decided before placing each key. With a screen width of 1080, a key
			// width of 108 and spacing 0, lines hold 10 keys.
			if (col >= maxColumns || x + keyWidth + spacing > screenWidth) {
				x = 0;
				y += rowGap + keyHeight;
				col = 0;
			}
			final Key key = new Key(row);
			key.left = x;
			key.top = y;
			key.label = String.valueOf(c);
			key.codes = new int[] { c };

			col++;
			x += key.width + key.gapWidth;
			allKeys.add(key);
			row.keys.add(key);
			if (x > totalWidth) {
				totalWidth = x;
			}
		}
		// The last line's top plus one key height. Empty characters still give keyHeight.
		totalHeight = y + keyHeight;
		rows.add(row);
	}
}
