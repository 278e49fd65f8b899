package app.cloud.content;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.data.CloudFile;

/**
 * Image target for one grid icon. It keeps the row item and holder so the failure and placeholder
 * callbacks can run the same folder check that binding uses.
 */
public class CloudIconTarget extends c.b.a.q.i.c_2<Bitmap> {

    public final GridCloudFileItem adapter;
    public final GridCloudFileItem.GridViewHolder holder;

    public CloudIconTarget(GridCloudFileItem adapter, ImageView target, GridCloudFileItem.GridViewHolder holder) {
        super(target);
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void b(Drawable errorDrawable) {
        // The file comes from the parent view's tag, not from the item's own field, so the check
        // follows whatever file that row was last bound to.
        final View parent = (View) c_4.getParent();
        CloudFile file = (CloudFile) parent.getTag();
        // For a folder this call already shows the folder icon and returns false, so the supplied
        // drawable is skipped.
        if (adapter.applyFolderIcon(file, holder.iconView)) {
            l(null);
            c_4.setImageDrawable(errorDrawable);
            int padding = (int) adapter.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
            c_4.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Same as above, applied to the placeholder drawable.
     */
    @Override
    public void d(Drawable placeholder) {
        final View parent = (View) c_4.getParent();
        CloudFile file = (CloudFile) parent.getTag();
        if (adapter.applyFolderIcon(file, holder.iconView)) {
            l(null);
            c_4.setImageDrawable(placeholder);
            int padding = (int) adapter.application.getResources().getDimension(R.dimen.grid_view_cloud_content_row_icon_view_padding);
            c_4.setPadding(padding, padding, padding, padding);
        }
    }
}
