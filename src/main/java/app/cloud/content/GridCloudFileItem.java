package app.cloud.content;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import b.b.c.m;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import java.io.Serializable;
import java.util.List;

/**
 * Grid row for one CloudFile. It binds the icon, label and expired styling into a GridViewHolder.
 * Non-folder icons are loaded from the cloud by URL.
 */
public class GridCloudFileItem extends d.a.b.g.a_2 implements d.a.b.g.c_2 {

    /********************************************************************************************************************************************************/
    /************************************************************** NECESSARY ATTRIBUTES ********************************************************************/
    /********************************************************************************************************************************************************/

    public WolframCloudApplication application = WolframCloudApplication.instance;

    /********************************************************************************************************************************************************/
    /************************************************************* CLASS ATTRIBUTES *************************************************************************/
    /********************************************************************************************************************************************************/

    public String name = null;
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
        // Equality and hashCode use only name, so items with the same name are equal even when
        // their files differ. A null name on this item throws in both methods.
        if (o instanceof GridCloudFileItem) {
            GridCloudFileItem item = (GridCloudFileItem) o;
            return this.name.equals(item.name);
        } else {
            return false;
        }
    }

    /**
     * The query must be a String, or the cast throws. Only the file name is lowercased, so "plot"
     * matches "Plot.nb" but "Plot" never matches anything. A file with a null name never matches.
     */
    @Override public boolean h(Serializable query) {
        String nQuery = (String) query;
        return this.file.getName() != null && this.file.getName().toLowerCase().contains(nQuery);
    }

    @Override public int hashCode() {
        return this.name.hashCode();
    }

    @Override public RecyclerView.b0 n(View view, d.a.b.c_2 adapter) {
        return new GridViewHolder(view, adapter);
    }

    /**
     * The tag is set before the icon load starts because CloudIconTarget reads the CloudFile back
     * from a parent view's tag when its callbacks run.
     */
    @Override public void o(d.a.b.c_2 adapter, RecyclerView.b0 holder, int position, List payloads) {
        GridViewHolder item = (GridViewHolder) holder;
        final String fileLabel = this.file.getName();
        item.itemView.setTag(this.file);
        if (item.iconView != null) {
            CloudFile file = this.file;
            item.iconView.setElevation(application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_elevation));
            String parentId = file.getId();
            // No separator is added, so getBaseUrl() has to end with '/'. For example, id "abc"
            // gives the base URL followed by "files/abc/icon/IOS".
            String url = application.getBaseUrl() + "files/" + parentId + "/icon/IOS";
            // Folders get a local icon and skip the network request entirely.
            if (applyFolderIcon(file, item.iconView)) {
                try {
                    CloudImageRequestManager glide = (CloudImageRequestManager) c.b.a.c_2.d(application);
                    ((ImageRequestBuilder) ((ImageRequestBuilder) glide.l(Bitmap.class).u_3(c.b.a.h_2.c_4)).A(url))
                            .k(R.drawable.notebook_icon_grid)
                            .f(R.drawable.notebook_icon_grid)
                            .g(R.drawable.notebook_icon_grid)
                            .y(new CloudIconTarget(this, item.iconView, item));
                } catch (Exception ex) {
                    // An exception while building the request is only printed, so the label and
                    // colors below are still bound.
                    ex.printStackTrace();
                }
            }
        }
        if (item.nameView != null) {
            item.nameView.setText(fileLabel);
        }
        CloudFile file = this.file;
        // A recycled holder may still carry the expired tint, so a non-expired file clears it
        // explicitly rather than leaving the icon as it is.
        if (!file.isExpired()) {
            item.iconView.clearColorFilter();
            item.nameView.setTextColor(b.i.c.a_2.b(item.iconView.getContext(), R.color.list_view_cloud_content_row_cloudfile_name_view_textColor));
        } else {
            item.iconView.setColorFilter(b.i.c.a_2.b(item.iconView.getContext(), R.color.cloud_file_grid__list_icon_view_expired_backgroundColor), PorterDuff.Mode.SRC_OVER);
            item.nameView.setTextColor(b.i.c.a_2.b(item.iconView.getContext(), R.color.cloud_file_grid__list_name_view_expired_backgroundColor));
        }
    }

    // Shows the folder icon for directories; returns true when the file's own icon still has to be loaded.
    public final boolean applyFolderIcon(CloudFile item, ImageView iconView) {
        if (WolframCloudContentRecyclerViewFragment.isDirectory(item)) {
            Drawable icon;
            // Status is compared case-insensitively to the localized "published" string. A null
            // status throws here, but only for directories.
            if (item.getStatus().equalsIgnoreCase(application.getResources().getString(R.string.published))) {
                icon = b.i.c.a_2.c_2.b(application, R.drawable.folder_published_icon_grid);
                // Both branches set the same padding, so the folder icon looks the same whichever
                // drawable is chosen.
                int padding = (int) this.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
                iconView.setPadding(padding, padding, padding, padding);
                iconView.setImageDrawable(icon);
            } else {
                icon = b.i.c.a_2.c_2.b(application, R.drawable.folder_icon_grid);
                int padding = (int) this.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
                iconView.setPadding(padding, padding, padding, padding);
                iconView.setImageDrawable(icon);
            }
            return false;
        }
        return true;
    }

    /**
     * Holder for a grid row. Its fields stay null when no activity can be found for the view's
     * context.
     */
    public static class GridViewHolder extends d.a.c.b_2 {

        /****************************************************************************************************************************************************/
        /******************************************************** CLASS ATTRIBUTES **************************************************************************/
        /****************************************************************************************************************************************************/

        public WolframCloudContentActivity activity;
        public View itemView;
        public ImageView iconView;
        public TextView nameView;

        /****************************************************************************************************************************************************/
        /****************************************************** CLASS CONSTRUCTOR ***************************************************************************/
        /****************************************************************************************************************************************************/

        public GridViewHolder(View view, d.a.b.c_2 adapter) {
            super(view, adapter);
            // Views are looked up only when an activity is found. The cast requires that activity
            // to be a WolframCloudContentActivity.
            m currentActivity = WolframCloudApplication.instance.findActivity(view.getContext());
            if (currentActivity != null) {
                this.activity = (WolframCloudContentActivity) currentActivity;
                this.itemView = view;
                this.iconView = (ImageView) view.findViewById(R.id.cloudfile_icon_view);
                this.nameView = (TextView) view.findViewById(R.id.cloudfile_name_view);
            }
        }

        /****************************************************************************************************************************************************/
        /****************************************************** CLASS METHODS *******************************************************************************/
        /****************************************************************************************************************************************************/

        @Override public void onClick(View view) {
            super.onClick(view);
            // Only a view that carries a CloudFile tag triggers an action. The category is worked
            // out again on every click.
            if (view.getTag() != null) {
                CloudFile file = (CloudFile) view.getTag();
                int mCategory = WolframCloudContentRecyclerViewFragment.getFileCategory(file);
                activity.onCloudFileAction(file, mCategory);
            }
        }

    }

    /**
     * Layout inflated for every grid row.
     */
    @Override public int b() {
        return R.layout.grid_view_cloud_content_row;
    }

}
