/*
 * Binds one cloud file into a grid cell of a FlexibleAdapter list. bindViewHolder tags the row
 * with the CloudFile. It then draws a folder icon directly through applyFolderIcon, or for other
 * files starts a Glide bitmap request for the file's icon URL into a CloudIconTarget. Last, it
 * sets the name and the expired or normal colours. GridViewHolder.onClick and CloudIconTarget read
 * the tag back, and the Glide path depends on CloudGlideModule having made Glide.with return a
 * CloudImageRequestManager.
 */
package app.cloud.content;

import android.graphics.Bitmap;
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

import com.bumptech.glide.Glide;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import java.io.Serializable;
import java.util.List;

public class GridCloudFileItem extends AbstractFlexibleItem implements IFilterable {

    /********************************************************************************************************************************************************/
    /************************************************************** NECESSARY ATTRIBUTES ********************************************************************/
    /********************************************************************************************************************************************************/

    public WolframCloudApplication application = WolframCloudApplication.instance;

    /********************************************************************************************************************************************************/
    /************************************************************* CLASS ATTRIBUTES *************************************************************************/
    /********************************************************************************************************************************************************/

    public String name = null;
    /**
     * The file this cell shows; bindViewHolder and filter dereference it, so it must be non-null
     * by the time the item is bound or filtered.
     */
    public CloudFile file = null;

    /********************************************************************************************************************************************************/
    /************************************************************** CLASS CONSTRUCTOR ***********************************************************************/
    /********************************************************************************************************************************************************/

    public GridCloudFileItem(String name, CloudFile file) {
        this.name = name;
        this.file = file;
    }

    /********************************************************************************************************************************************************/
    /******************************************************************* CLASS METHODS **********************************************************************/
    /********************************************************************************************************************************************************/

    @Override public boolean equals(Object o) {
        if (o instanceof GridCloudFileItem) {
            GridCloudFileItem item = (GridCloudFileItem) o;
            // Two items are equal exactly when their name strings are equal; the file plays no
            // part, and hashCode below agrees with this. name must be non-null.
            return this.name.equals(item.name);
        } else {
            return false;
        }
    }

    @Override public boolean filter(Serializable query) {
        // The query must be a String. It is matched as given against the lower-cased file name, so
        // "note" matches "MyNotebook" but "Note" does not. A file with no name never matches.
        String queryText = (String) query;
        return this.file.getName() != null && this.file.getName().toLowerCase().contains(queryText);
    }

    @Override public int hashCode() {
        return this.name.hashCode();
    }

    @Override public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new GridViewHolder(view, adapter);
    }

    @Override public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        GridViewHolder viewHolder = (GridViewHolder) holder;
        final String fileLabel = this.file.getName();
        // The tag carries the CloudFile to GridViewHolder.onClick and to CloudIconTarget, which
        // reads it from the icon view's parent.
        viewHolder.itemView.setTag(this.file);
        if (viewHolder.iconView != null) {
            CloudFile file = this.file;
            viewHolder.iconView.setElevation(application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_elevation));
            String fileId = file.getId();
            // The URL is the base URL followed by a path built from the file id; for example, id
            // abc gives the base URL, then files/abc/icon/, then the fixed suffix.
            String url = application.getBaseUrl() + "files/" + fileId + "/icon/IOS";
            // Folders get their drawable synchronously and make no network request; only other
            // files go on to Glide.
            if (applyFolderIcon(file, viewHolder.iconView)) {
                try {
                    // The cast holds because CloudGlideModule installed a factory that makes every
                    // request manager a CloudImageRequestManager, and that manager's asBitmap
                    // returns an ImageRequestBuilder, which the casts in the chain rely on. One
                    // notebook drawable serves as placeholder, error and fallback, and
                    // CloudIconTarget repeats the folder check when loading starts and when it
                    // fails.
                    CloudImageRequestManager glide = (CloudImageRequestManager) Glide.with(application);
                    ((ImageRequestBuilder) ((ImageRequestBuilder) glide.asBitmap()).load(url))
                            .placeholder(R.drawable.notebook_icon_grid)
                            .error(R.drawable.notebook_icon_grid)
                            .fallback(R.drawable.notebook_icon_grid)
                            .into(new CloudIconTarget(this, viewHolder.iconView, viewHolder));
                } catch (Exception ex) {
                    // Any exception from the casts or the request is only logged; binding then
                    // goes on to set the name and colours.
                    ex.printStackTrace();
                }
            }
        }
        if (viewHolder.nameView != null) {
            viewHolder.nameView.setText(fileLabel);
        }
        CloudFile file = this.file;
        // Both branches set the icon filter and the text colour because recycled holders keep what
        // the previous bind left; without clearColorFilter a reused cell could keep the expired
        // tint.
        if (!file.isExpired()) {
            viewHolder.iconView.clearColorFilter();
            viewHolder.nameView.setTextColor(ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.list_view_cloud_content_row_cloudfile_name_view_textColor));
        } else {
            viewHolder.iconView.setColorFilter(ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.cloud_file_grid__list_icon_view_expired_backgroundColor), PorterDuff.Mode.SRC_OVER);
            viewHolder.nameView.setTextColor(ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.cloud_file_grid__list_name_view_expired_backgroundColor));
        }
    }

    // Shows the folder icon for directories; returns true when the file's own icon still has to be loaded.
    public final boolean applyFolderIcon(CloudFile file, ImageView iconView) {
        // Non-directories return true without touching iconView, which leaves the icon to the
        // caller or to Glide.
        if (WolframCloudContentRecyclerViewFragment.isDirectory(file)) {
            Drawable icon;
            // Status is compared case-insensitively to the localized "published" string; a folder
            // without a status has "".
            if (file.getStatus().equalsIgnoreCase(application.getResources().getString(R.string.published))) {
                icon = ContextCompat.getDrawable(application, R.drawable.folder_published_icon_grid);
                // getDimension gives pixels as a float and the int cast truncates, so 12.75 px
                // becomes 12 px on every side.
                int padding = (int) this.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
                iconView.setPadding(padding, padding, padding, padding);
                iconView.setImageDrawable(icon);
            } else {
                icon = ContextCompat.getDrawable(application, R.drawable.folder_icon_grid);
                int padding = (int) this.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
                iconView.setPadding(padding, padding, padding, padding);
                iconView.setImageDrawable(icon);
            }
            // false tells bindViewHolder to skip the Glide request and tells CloudIconTarget not
            // to replace the folder drawable.
            return false;
        }
        return true;
    }

    public static class GridViewHolder extends FlexibleViewHolder {

        /****************************************************************************************************************************************************/
        /******************************************************** CLASS ATTRIBUTES **************************************************************************/
        /****************************************************************************************************************************************************/

        public WolframCloudContentActivity activity;
        /**
         * Hides the inherited itemView; code that goes through a GridViewHolder reads this field,
         * which the constructor sets to the row view.
         */
        public View itemView;
        public ImageView iconView;
        public TextView nameView;

        /****************************************************************************************************************************************************/
        /****************************************************** CLASS CONSTRUCTOR ***************************************************************************/
        /****************************************************************************************************************************************************/

        public GridViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The four fields are filled only when an activity is found for the view's context,
            // and that activity must be of the content-activity type, or the cast throws.
            AppCompatActivity currentActivity = WolframCloudApplication.instance.findActivity(view.getContext());
            if (currentActivity != null) {
                this.activity = (WolframCloudContentActivity) currentActivity;
                this.itemView = view;
                // These ids must exist in the layout from getLayoutRes, or findViewById leaves the
                // fields null.
                this.iconView = view.findViewById(R.id.cloudfile_icon_view);
                this.nameView = view.findViewById(R.id.cloudfile_name_view);
            }
        }

        /****************************************************************************************************************************************************/
        /****************************************************** CLASS METHODS *******************************************************************************/
        /****************************************************************************************************************************************************/

        @Override public void onClick(View view) {
            // super.onClick lets FlexibleViewHolder handle the click first; the file then comes
            // from the tag set in bindViewHolder, and a view with no tag is ignored.
            super.onClick(view);
            if (view.getTag() != null) {
                CloudFile file = (CloudFile) view.getTag();
                // The category from the fragment's getFileCategory goes along with the file, so
                // the activity can choose the action for that kind of file.
                int category = WolframCloudContentRecyclerViewFragment.getFileCategory(file);
                activity.onCloudFileAction(file, category);
            }
        }

    }

    @Override public int getLayoutRes() {
        // FlexibleAdapter inflates this layout for the item and passes the view to
        // createViewHolder.
        return R.layout.grid_view_cloud_content_row;
    }

}
