package cloud.ui;

import android.view.View;

public final class NoOpListener implements eu.davidea.flexibleadapter.FlexibleAdapter.OnItemClickListener {

    public static final NoOpListener INSTANCE = new NoOpListener();

    /**
     * Returns false for every key, so no event is handled here.
     */
    @Override
    public final boolean onItemClick(View view, int keyCode)  {  return false;  }

}
