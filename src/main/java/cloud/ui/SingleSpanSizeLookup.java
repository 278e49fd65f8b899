/*
 * Gives every grid item a span of one, so each row holds as many items as the GridLayoutManager
 * has spans; the fragment argument is not stored.
 */
package cloud.ui;

import androidx.recyclerview.widget.GridLayoutManager;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

public class SingleSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public SingleSpanSizeLookup(final WolframCloudContentRecyclerViewFragment fragment) {
    }

    @Override
    public int getSpanSize(int position) {
        return 1;
    }
}
