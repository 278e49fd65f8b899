/*
 * Passes each spinner selection to the fragment's applySortOrder by its position, so the third
 * entry arrives as 2; clearing the selection does nothing.
 */
package cloud.ui;

import android.view.View;
import android.widget.AdapterView;

import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

public class SortOrderSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

    public final WolframCloudContentRecyclerViewFragment fragment;

    public SortOrderSelectedListener(WolframCloudContentRecyclerViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.applySortOrder(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
