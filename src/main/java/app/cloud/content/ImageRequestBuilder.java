/*
 * A Glide RequestBuilder whose option methods return ImageRequestBuilder instead of the base type,
 * so a chain such as load, placeholder, error and fallback keeps the subclass type. Every override
 * only calls the superclass method and casts its result. CloudImageRequestManager.as creates these
 * builders.
 */
package app.cloud.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

@SuppressWarnings({"NonCacheableFieldUsedInCache", "RestrictTo", "CheckResult"})
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

	public ImageRequestBuilder(Glide glide, RequestManager requestManager,
						Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> clone() {
		// The cast holds because clone copies this object along with its runtime class. The other
		// overrides rely on the superclass returning either this builder or such a copy.
		return (ImageRequestBuilder<TranscodeType>) super.clone();
	}

	@Override
	public ImageRequestBuilder<TranscodeType> error(int resourceId) {
		// error, fallback and placeholder take drawable resource ids, shown on failure, on a null
		// model and while loading respectively.
		return (ImageRequestBuilder<TranscodeType>) super.error(resourceId);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> fallback(int resourceId) {
		return (ImageRequestBuilder<TranscodeType>) super.fallback(resourceId);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> placeholder(int resourceId) {
		return (ImageRequestBuilder<TranscodeType>) super.placeholder(resourceId);
	}

	@Override public ImageRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
		return (ImageRequestBuilder<TranscodeType>) super.decode(resourceClass);
	}

	@Override public ImageRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
		return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
	}

	// After lock, further option changes throw unless the options are auto-cloned.
	@Override public ImageRequestBuilder<TranscodeType> lock() {
		return (ImageRequestBuilder<TranscodeType>) super.lock();
	}

	// Sets the decode size in pixels, used in place of the target view's measured size.
	@Override public ImageRequestBuilder<TranscodeType> override(int width, int height) {
		return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
	}

	@Override public ImageRequestBuilder<TranscodeType> priority(Priority priority) {
		return (ImageRequestBuilder<TranscodeType>) super.priority(priority);
	}

	@Override public ImageRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
		return (ImageRequestBuilder<TranscodeType>) super.transform(transformation);
	}

	@Override public ImageRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
		return (ImageRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
	}

	@Override public ImageRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
		return (ImageRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
	}

	@Override public ImageRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> target) {
		return (ImageRequestBuilder<TranscodeType>) super.addListener(target);
	}

	@Override public ImageRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
		// Merges the given options into this builder's own; options set explicitly in the argument
		// replace the current ones.
		return (ImageRequestBuilder<TranscodeType>) super.apply(options);
	}

	// GridCloudFileItem passes its icon URL here.
	@Override public ImageRequestBuilder<TranscodeType> load(Object model) {
		// Glide turns a String model into a GlideUrl, which the loader registered in
		// CloudGlideModule then fetches.
		return (ImageRequestBuilder<TranscodeType>) super.load(model);
	}
}
