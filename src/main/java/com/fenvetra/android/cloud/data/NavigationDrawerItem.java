/*
 * Builds drawer entries that each hold a label, an icon resource id and an integer type. The
 * constructor and setters are private, so entries are made only through the two factories. One
 * factory takes the values directly; the other reads three parallel resource arrays and pairs them
 * by index into an array of items.
 */
package com.fenvetra.android.cloud.data;

import android.content.Context;
import android.content.res.TypedArray;

/********************************
 * NavigationDrawerItem
 ********************************/
public class NavigationDrawerItem {
    private int mIcon;
    private String mLabel;
    private int mType;

    /**
     * Private, so callers must go through one of the create factories.
     */
    private NavigationDrawerItem() {}

    public static NavigationDrawerItem create(String label, int icon, int type, Context context) {
        NavigationDrawerItem item = new NavigationDrawerItem();
        item.setLabel(label);
        // An icon of 0 is skipped, which leaves mIcon at its default 0, so getIcon returns 0 for
        // "no icon" either way.
        if (icon != 0) {
            item.setIcon(icon);
        }
        item.setType(type);

        return item;
    }

    /**
     * The label array sets the output length. The icon and type arrays are read at the same index,
     * so each must have at least as many entries as the labels.
     */
    public static NavigationDrawerItem[] create(int labelResArrayId, int iconResArrayId, int typeResArrayId, Context context) {
        String[] labels = context.getResources().getStringArray(labelResArrayId);
        NavigationDrawerItem[] output = new NavigationDrawerItem[labels.length];

        TypedArray iconValues = context.getResources().obtainTypedArray(iconResArrayId);
        int[] typeValues = context.getResources().getIntArray(typeResArrayId);

        for (int i = 0; i < labels.length; i++) {
            NavigationDrawerItem item = new NavigationDrawerItem();
            item.setLabel(labels[i]);
            // getResourceId returns the default 0 when slot i holds no resource, and that item is
            // left without an icon.
            int iconId = iconValues.getResourceId(i,0);
            if (iconId != 0) {
                item.setIcon(iconValues.getResourceId(i, 0));
            }
            item.setType(typeValues[i]);

            output[i] = item;
        }
        // Returns the TypedArray to the system; this has to come after the loop because every read
        // above uses it.
        iconValues.recycle();

        return  output;
    }

    public String getLabel() {
        return mLabel;
    }

    private void setLabel(String label) {
        this.mLabel = label;
    }

    public int getIcon() {
        return mIcon;
    }

    private void setIcon(int icon) {
        this.mIcon = icon;
    }

    public int getType() {
        return mType;
    }

    private void setType(int type) {
        this.mType = type;
    }
}
