/*
 * A RequestOptions subclass whose builder methods return ImageRequestOptions, so chained calls
 * keep the subclass type; each override calls the superclass and casts. CloudImageRequestManager
 * keeps its default options in this type and fills a fresh instance through applyFrom.
 */
package app.cloud.content;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

@SuppressWarnings({"NonCacheableFieldUsedInCache", "RestrictTo", "CheckResult"})
public final class ImageRequestOptions extends RequestOptions implements Cloneable {

	@Override public ImageRequestOptions apply(BaseRequestOptions<?> options) {
		return (ImageRequestOptions) super.apply(options);
	}

	@Override public ImageRequestOptions autoClone() {
		// With auto-clone on, later changes to locked options work on a copy instead of throwing;
		// the copy keeps this runtime class, so the cast stays valid.
		return (ImageRequestOptions) super.autoClone();
	}

	@Override public ImageRequestOptions clone() {
		return (ImageRequestOptions) super.clone();
	}

	@Override public ImageRequestOptions decode(Class<?> resourceClass) {
		return (ImageRequestOptions) super.decode(resourceClass);
	}

	@Override public ImageRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
		return (ImageRequestOptions) super.diskCacheStrategy(strategy);
	}

	@Override public ImageRequestOptions error(int resourceId) {
		return (ImageRequestOptions) super.error(resourceId);
	}

	@Override public ImageRequestOptions fallback(int resourceId) {
		return (ImageRequestOptions) super.fallback(resourceId);
	}

	// Marks these options immutable; later changes throw unless autoClone was called.
	@Override public ImageRequestOptions lock() {
		return (ImageRequestOptions) super.lock();
	}

	@Override public ImageRequestOptions override(int width, int height) {
		return (ImageRequestOptions) super.override(width, height);
	}

	@Override public ImageRequestOptions placeholder(int resourceId) {
		return (ImageRequestOptions) super.placeholder(resourceId);
	}

	@Override public ImageRequestOptions priority(Priority priority) {
		return (ImageRequestOptions) super.priority(priority);
	}

	@Override public ImageRequestOptions transform(Transformation<Bitmap> transformation) {
		return (ImageRequestOptions) super.transform(transformation);
	}

	@Override public ImageRequestOptions useAnimationPool(boolean flag) {
		return (ImageRequestOptions) super.useAnimationPool(flag);
	}

	@Override public ImageRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
		return (ImageRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
	}

	// Same as apply but not an override, so the manager can copy any BaseRequestOptions into a new
	// instance; for example, a plain RequestOptions with a placeholder set yields an
	// ImageRequestOptions with that placeholder.
	public ImageRequestOptions applyFrom(BaseRequestOptions<?> other) {
		return (ImageRequestOptions) super.apply(other);
	}
}
