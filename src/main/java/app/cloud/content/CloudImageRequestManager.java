/*
 * A Glide request manager whose builders and default options are the app's own subclasses, so
 * callers can cast what it returns to ImageRequestBuilder and chain its typed methods.
 */
package app.cloud.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings({"Duplicates", "CheckResult", "RestrictTo"})
public class CloudImageRequestManager extends RequestManager {

	public CloudImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	// Every builder this manager hands out is an ImageRequestBuilder built from its glide and context.
	@Override public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
		return new ImageRequestBuilder<>(glide, this, resourceClass, context);
	}

	@Override public RequestBuilder<Bitmap> asBitmap() {
		// super.asBitmap goes through the overridden as(), so the builder it returns is an
		// ImageRequestBuilder and this cast holds.
		return (ImageRequestBuilder<Bitmap>) super.asBitmap();
	}

	@Override protected void setRequestOptions(RequestOptions toSet) {
		// Options of any other class are first copied into a fresh ImageRequestOptions, so the
		// manager's default options are always that subclass.
		if (toSet instanceof ImageRequestOptions) {
			super.setRequestOptions(toSet);
		} else {
			super.setRequestOptions(new ImageRequestOptions().applyFrom(toSet));
		}
	}

}
