/*
 * Shared click handler for a FlexibleAdapter that ignores the view and position and returns false
 * for every item.
 */
package cloud.ui;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class ContentItemClickListener implements FlexibleAdapter.OnItemClickListener {
    public static final ContentItemClickListener INSTANCE = new ContentItemClickListener();

    @Override
    public final boolean onItemClick(final View view, final int position) {
        return false;
    }
}
