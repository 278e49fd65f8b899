package cloud.ui;

import android.view.View;

public final class NoOpListener implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {

    public static final NoOpListener INSTANCE = new NoOpListener();

    /**
     * Returns false for every item, so no click is handled here.
     */
    @Override
    public final boolean onItemClick(View view, int position)  {  return false;  }

}
