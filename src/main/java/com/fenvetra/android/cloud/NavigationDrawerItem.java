package com.fenvetra.android.cloud;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Non-API data object. Use this class to store information
 * about each navigation drawer item.
 */
public class NavigationDrawerItem {

	/**
	 * The default Java constructor is private since the build method in full 
	 * handles the construction of the object.
	 */
	private NavigationDrawerItem() { }

	/**
	 * The label displayed by the drawer item.
	 */
	private String mLabel;
	
	/**
	 * The icon resource displayed by the drawer item.
	 */
	private int mIcon;
	
	/**
	 * The content type of the drawer item. 
	 */
	private int mType; 
	
	/**
	 * Gets the label displayed by the navigation drawer item.
	 * @return a label displayed by a navigation drawer item.
	 */
	public String getLabel() {
		return mLabel;
	}
	
	/**
	 * Sets the text label for the navigation drawer item. 
	 * @param label the text label for the navigation drawer item.
	 */
	public void setLabel(String label) {
		this.mLabel = label;
	}
	
	/**
	 * Gets the navigation drawer icon.
	 * @return the navigation drawer icon.
	 */
	public int getIcon() {
		return mIcon;
	}
	/**
	 * Sets the navigation drawer icon. Make sure the add the integer 
	 * corresponding to a valid drawable object to avoid error.
	 * @param icon a drawable object
	 */
	public void setIcon(int icon) {
		this.mIcon = icon;
	}

	/**
	 * Gets the content type of the drawer item. 
	 * @return the content type of the drawer item.
	 */
	public int getType() {
		return mType;
	}
	
	/**
	 * Sets the type of the drawer item.
	 * @param type the content type of the drawer item. 
	 */
	public void setType(int type) {
		this.mType = type;
	}

	/**
	 * Creates {@link NavigationDrawerItem} with the set icon, label, and type.
	 * @param label a non-null label.
	 * @param icon the associated icon.
	 * @param type the content type of the tab item.
	 * @param context app context
	 * @return the created item.
	 */
	public static NavigationDrawerItem create(final String label, final int icon, 
			final int type, Context context) {
		NavigationDrawerItem item = new NavigationDrawerItem();

		item.setLabel(label);

		// If icon exists, the description is generally the resource id of the icon.
		if (icon != 0) {
			// An icon of 0 means no icon. The field then keeps its default of 0, so getIcon
			// returns 0 either way.
			item.setIcon(icon);
		}
		item.setType(type);

		return item;
	}

	/**
	 * Creates an array of {@link NavigationDrawerItem} with the set icons, labels, and types.
	 * @param labelResArrayId an integer id of a resource array containing a set of labels 
	 *  describing each item.
	 * @param iconResArrayId an integer id of a resource array containing a set of icons
	 * corresponding to each item with the same index as the label array.
	 * @param typeResArrayId an integer id of a resource array containing a set of types
	 * corresponding to each item with the same index as the label array.
	 * @param context app context
	 * @return a non null array of items, otherwise label array size = 0.
	 */
	public static NavigationDrawerItem[] create(final int labelResArrayId, final int iconResArrayId, 
			final int typeResArrayId, Context context) {
		// Create item and start building/populating item info.
		final String[] labels = 
				context.getResources().getStringArray(labelResArrayId);
		// The label array decides the item count, and an empty label array yields an empty result.
		// The type array must hold at least as many entries as labels, or type[i] throws
		// ArrayIndexOutOfBoundsException.
		final NavigationDrawerItem[] items = new NavigationDrawerItem[labels.length];
		final TypedArray icons = 
				context.getResources().obtainTypedArray(iconResArrayId);
		final int[] type = context.getResources().getIntArray(typeResArrayId);

		for (int i = 0; i < labels.length; i++) {
			final NavigationDrawerItem item = new NavigationDrawerItem();
			item.setLabel(labels[i]);

			// If icon exists, the description is generally the resource id of the icon.
			// Note: Icon arrays can have a 0 value if an icon doesn't exist at that index.
			final int icon = icons.getResourceId(i, 0);
			if (icon != 0) {
				// Icons are matched to labels by index, so the icon array resource must list them
				// in label order.
				item.setIcon(icons.getResourceId(i, 0));
			}

			// Each type value is stored as read, with no check that it names a known content type.
			item.setType(type[i]);
			items[i] = item;
		}

		// Returns the TypedArray to the system after the last read. It must not be accessed after
		// recycle.
		icons.recycle();

		return items;
	}
	
}
