package cloud.ui;

import androidx.recyclerview.widget.GridLayoutManager;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

public class FullRowSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    /**
     * The fragment argument is ignored.
     */
    public FullRowSpanSizeLookup(final WolframCloudContentRecyclerViewFragment fragment) {
    }

    @Override
    public int getSpanSize(int position) {
        // Every item takes exactly one span.
        return 1;
    }
}
