package cloud.ui;

import android.view.View;

public final class NoOpListener implements d.a.b.c_2.g_2 {

    public static final NoOpListener INSTANCE = new NoOpListener();

    /**
     * Returns false for every key, so no event is handled here.
     */
    @Override
    public final boolean a(View view, int keyCode)  {  return false;  }

}
