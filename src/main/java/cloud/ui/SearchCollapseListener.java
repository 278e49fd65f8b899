/*
 * Handles expand and collapse of a content list fragment's search action item. Expanding is always
 * allowed. On collapse, unless keepQueryOnCollapse is set, the current searchQuery is copied into
 * the second entry of the activity's title list, and the fragment's query is then cleared.
 */
package cloud.ui;

import android.view.MenuItem;

import app.util.AppUtils;

import com.fenvetra.android.cloud.data.CloudFilesListTitle;
import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import java.util.List;

public class SearchCollapseListener implements MenuItem.OnActionExpandListener {

    public final WolframCloudContentRecyclerViewFragment fragment;
    public SearchCollapseListener(WolframCloudContentRecyclerViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Reset the search query
        if (!fragment.keepQueryOnCollapse) {
            String searchString = fragment.searchQuery;
            if (fragment.activity != null) {
                List<CloudFilesListTitle> cloudTitleList = fragment.activity.titleList;
                if (cloudTitleList != null && cloudTitleList.size() >= 1) {
                    CloudFilesListTitle cloudTitle = (CloudFilesListTitle)
                            AppUtils.getOrNull(cloudTitleList, 1);
                    if (cloudTitle != null && searchString != null) {
                        // Only a non-null query is copied, so a null searchQuery leaves the
                        // title's stored query as it was.
                        cloudTitle.searchQuery = searchString;
                    }
                }
            }
            fragment.searchQuery = "";
        }
        // Returning true lets the collapse go ahead in both branches.
        return true;
    }
}
