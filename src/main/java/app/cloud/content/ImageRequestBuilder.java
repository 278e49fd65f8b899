package app.cloud.content;

import android.content.Context;

import c.b.a.m.p.i;

import com.bumptech.glide.Priority;

/**
 * The overrides cast the parent's results back to this class. GridCloudFileItem's chained cast to
 * ImageRequestBuilder depends on that holding at every step.
 */
@SuppressWarnings({"NonCacheableFieldUsedInCache", "RestrictTo", "CheckResult"})
public class ImageRequestBuilder<TranscodeType> extends c.b.a.g_2 implements Cloneable {

	public ImageRequestBuilder(c.b.a.c_2 glide, c.b.a.h_2 requestManager,
						Class transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> c_5() {
		return (ImageRequestBuilder<TranscodeType>) super.c_5();
	}

	@Override
	public ImageRequestBuilder<TranscodeType> f(int resourceId) {
		return (ImageRequestBuilder<TranscodeType>) super.f(resourceId);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> g(int resourceId) {
		return (ImageRequestBuilder<TranscodeType>) super.g(resourceId);
	}

	@Override
	public ImageRequestBuilder<TranscodeType> k(int resourceId) {
		return (ImageRequestBuilder<TranscodeType>) super.k(resourceId);
	}

	// Routed to the parent's u_3, not to the parent's a.
	@Override public c.b.a.q.a_2 a(c.b.a.q.a_2 options) {
		return (ImageRequestBuilder<TranscodeType>) super.u_3(options);
	}

	// clone returns the same result as c_5().
	@Override public Object clone() {
		return c_5();
	}

	@Override public c.b.a.q.a_2 d(Class resourceClass) {
		return (ImageRequestBuilder<TranscodeType>) super.d(resourceClass);
	}

	@Override public c.b.a.q.a_2 e(i strategy) {
		return (ImageRequestBuilder<TranscodeType>) super.e(strategy);
	}

	// Sets v on this instance and returns it without calling the parent method.
	@Override public c.b.a.q.a_2 i() {
		v = true;
		return this;
	}

	@Override public c.b.a.q.a_2 j(int width, int height) {
		return (ImageRequestBuilder<TranscodeType>) super.j(width, height);
	}

	@Override public c.b.a.q.a_2 l(Priority priority) {
		return (ImageRequestBuilder<TranscodeType>) super.l(priority);
	}

	@Override public c.b.a.q.a_2 o(c.b.a.m.i transformation) {
		return (ImageRequestBuilder<TranscodeType>) super.o(transformation);
	}

	@Override public c.b.a.q.a_2 p(boolean b) {
		return (ImageRequestBuilder<TranscodeType>) super.p(b);
	}

	@Override public c.b.a.q.a_2 s(boolean b) {
		return (ImageRequestBuilder<TranscodeType>) super.s(b);
	}

	@Override public c.b.a.g_2 t(c.b.a.q.d_2 target) {
		return (ImageRequestBuilder<TranscodeType>) super.t(target);
	}

	@Override public c.b.a.g_2 u_3(c.b.a.q.a_2 options) {
		return (ImageRequestBuilder<TranscodeType>) super.u_3(options);
	}

	// Delegates to A(model), the same call GridCloudFileItem uses to pass its icon URL.
	@Override public c.b.a.g_2 z(Object model) {
		return (ImageRequestBuilder<TranscodeType>) A(model);
	}
}
