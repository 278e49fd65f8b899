/*
 * A Glide bitmap target for grid icons that checks again, when loading starts and when it fails,
 * whether the bound file is a folder. It reads the CloudFile from the tag of the icon view's
 * parent and lets applyFolderIcon draw the folder icon. Only for other files does it show Glide's
 * placeholder or error drawable, with the row's icon padding.
 */
package app.cloud.content;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.data.CloudFile;

public class CloudIconTarget extends BitmapImageViewTarget {

    public final GridCloudFileItem fileItem;
    public final GridCloudFileItem.GridViewHolder holder;

    public CloudIconTarget(GridCloudFileItem fileItem, ImageView target, GridCloudFileItem.GridViewHolder holder) {
        super(target);
        this.fileItem = fileItem;
        this.holder = holder;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        final View parent = (View) view.getParent();
        CloudFile file = (CloudFile) parent.getTag();
        // applyFolderIcon returns false once it has drawn a folder icon; Glide's drawable is then
        // not shown, so the folder icon stays in place.
        if (fileItem.applyFolderIcon(file, holder.iconView)) {
            super.onLoadFailed(errorDrawable);
            int padding = (int) fileItem.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
            view.setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        final View parent = (View) view.getParent();
        CloudFile file = (CloudFile) parent.getTag();
        // Same check as in onLoadFailed, applied here to the placeholder that Glide shows while
        // the request runs.
        if (fileItem.applyFolderIcon(file, holder.iconView)) {
            super.onLoadStarted(placeholder);
            int padding = (int) fileItem.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
            view.setPadding(padding, padding, padding, padding);
        }
    }
}
