/*
 * Binds one cloud file into a list row of a FlexibleAdapter list. Unlike the grid item, it makes
 * no network request. bindViewHolder picks a bundled drawable from the file's kind, sets the name,
 * tags the row with the CloudFile and applies the expired or normal colours.
 * ListViewHolder.onClick reads that tag back and hands the file and its category to the hosting
 * activity.
 */
package app.cloud.content;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.viewholders.FlexibleViewHolder;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import java.io.Serializable;
import java.util.List;

public class ListCloudFileItem extends AbstractFlexibleItem implements IFilterable {

    /********************************************************************************************************************************************************/
    /************************************************************** NECESSARY ATTRIBUTES ********************************************************************/
    /********************************************************************************************************************************************************/

    public WolframCloudApplication application = WolframCloudApplication.instance;

    /********************************************************************************************************************************************************/
    /************************************************************* CLASS ATTRIBUTES *************************************************************************/
    /********************************************************************************************************************************************************/

    public String name = null;
    /**
     * Must be non-null once the item is bound or filtered, since bindViewHolder and filter
     * dereference it.
     */
    public CloudFile file = null;

    /********************************************************************************************************************************************************/
    /************************************************************** CLASS CONSTRUCTOR ***********************************************************************/
    /********************************************************************************************************************************************************/

    public ListCloudFileItem(String name, CloudFile file) {
        this.name = name;
        this.file = file;
    }

    /********************************************************************************************************************************************************/
    /******************************************************************* CLASS METHODS **********************************************************************/
    /********************************************************************************************************************************************************/

    public static Drawable loadIconDrawable(Context context, int id) {
        // Called with the application object as the context, so drawables resolve against the
        // application's theme.
        return ContextCompat.getDrawable(context, id);
    }

    @Override public boolean equals(Object o) {
        if (o instanceof ListCloudFileItem) {
            ListCloudFileItem item = (ListCloudFileItem) o;
            // Equality and hashCode use only name, so two items with the same name are equal
            // whatever file they hold; name must be non-null.
            return this.name.equals(item.name);
        } else {
            return false;
        }
    }

    @Override public boolean filter(Serializable query) {
        // The file name is lower-cased before the contains test but the query is not, so "api"
        // matches "MyAPI" while "API" does not. A file without a name never matches.
        String queryText = (String) query;
        return this.file.getName() != null && this.file.getName().toLowerCase().contains(queryText);
    }

    @Override public int hashCode() {
        return this.name.hashCode();
    }

    @Override public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ListViewHolder(view, adapter);
    }

    @Override public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        ListViewHolder viewHolder = (ListViewHolder) holder;
        final String fileLabel = this.file.getName();
        if (viewHolder.iconView != null) {
            CloudFile file = this.file;
            // The checks run in order and the first match wins: folders, then general forms, then
            // files whose type equals the literal type string checked below, then the notebook
            // icon for everything else. A folder therefore never gets the form icon.
            if (WolframCloudContentRecyclerViewFragment.isDirectory(file)) {
                // A folder without a status has "". The comparison ignores case.
                if (file.getStatus().equalsIgnoreCase(application.getResources().getString(R.string.published))) {
                    viewHolder.iconView.setImageDrawable(loadIconDrawable(this.application, R.drawable.folder_published_icon_list));
                } else {
                    viewHolder.iconView.setImageDrawable(loadIconDrawable(this.application, R.drawable.folder_icon_list));
                }
            } else if (WolframCloudContentActivity.isGeneralForm(file)) {
                viewHolder.iconView.setImageDrawable(loadIconDrawable(this.application, R.drawable.form_list_icon));
            } else if (file.getType() != null && file.getType().equals("Instant API")) {
                viewHolder.iconView.setImageDrawable(loadIconDrawable(this.application, R.drawable.api_icon_list));
            } else {
                viewHolder.iconView.setImageDrawable(loadIconDrawable(this.application, R.drawable.notebook_icon_list));
            }
        }
        if (viewHolder.nameView != null) {
            viewHolder.nameView.setText(fileLabel);
        }
        // ListViewHolder.onClick reads this tag. Rows are recycled, so each bind sets it again;
        // otherwise a click would report the previous file.
        viewHolder.itemView.setTag(this.file);
        CloudFile file = this.file;
        // Both branches reset the icon filter and the text colour because a recycled row keeps the
        // previous bind's state; clearColorFilter removes any expired tint left from before.
        if (!file.isExpired()) {
            viewHolder.iconView.clearColorFilter();
            viewHolder.nameView.setTextColor(ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.list_view_cloud_content_row_cloudfile_name_view_textColor));
        } else {
            // SRC_OVER paints the expired colour on top of the icon, so the colour's alpha decides
            // how much of the icon shows through.
            viewHolder.iconView.setColorFilter(ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.cloud_file_grid__list_icon_view_expired_backgroundColor), PorterDuff.Mode.SRC_OVER);
            viewHolder.nameView.setTextColor(ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.cloud_file_grid__list_name_view_expired_backgroundColor));
        }
    }

    /**
     * Holds one row's views and forwards clicks to the hosting activity.
     */
    public static class ListViewHolder extends FlexibleViewHolder {

        /****************************************************************************************************************************************************/
        /******************************************************** CLASS ATTRIBUTES **************************************************************************/
        /****************************************************************************************************************************************************/

        public WolframCloudContentActivity activity;
        /**
         * Hides RecyclerView.ViewHolder.itemView; access through a ListViewHolder reaches this
         * field, which is set to the row view only when an activity was found.
         */
        public View itemView;
        public ImageView iconView;
        public TextView nameView;

        /****************************************************************************************************************************************************/
        /****************************************************** CLASS CONSTRUCTOR ***************************************************************************/
        /****************************************************************************************************************************************************/

        public ListViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The view's context is resolved to its activity, which must be of the
            // content-activity type; if no activity is found, all four fields stay null.
            AppCompatActivity currentActivity = WolframCloudApplication.instance.findActivity(view.getContext());
            if (currentActivity != null) {
                this.activity = (WolframCloudContentActivity) currentActivity;
                this.itemView = view;
                // These ids must be present in the layout from getLayoutRes; otherwise
                // findViewById leaves the field null.
                this.iconView = view.findViewById(R.id.cloudfile_icon_view);
                this.nameView = view.findViewById(R.id.cloudfile_name_view);
            }
        }

        /****************************************************************************************************************************************************/
        /****************************************************** CLASS METHODS *******************************************************************************/
        /****************************************************************************************************************************************************/

        @Override public void onClick(View view) {
            // FlexibleViewHolder handles the click first. Then the CloudFile tagged in
            // bindViewHolder, with its category from getFileCategory, goes to onCloudFileAction;
            // an untagged view does nothing.
            super.onClick(view);
            if (view.getTag() != null) {
                CloudFile file = (CloudFile) view.getTag();
                int category = WolframCloudContentRecyclerViewFragment.getFileCategory(file);
                activity.onCloudFileAction(file, category);
            }
        }

    }

    @Override public int getLayoutRes() {
        // FlexibleAdapter inflates this layout for list items and passes the view to
        // createViewHolder.
        return R.layout.list_view_cloud_content_row;
    }
}
