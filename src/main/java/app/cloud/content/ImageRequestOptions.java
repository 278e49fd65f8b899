package app.cloud.content;

import c.b.a.m.p.i;

import com.bumptech.glide.Priority;

/**
 * Each override casts the parent's result to this class so chained calls keep this type. A result
 * of any other class would throw ClassCastException.
 */
@SuppressWarnings({"NonCacheableFieldUsedInCache", "RestrictTo", "CheckResult"})
public final class ImageRequestOptions extends c.b.a.q.e_2 implements Cloneable {

	@Override public c.b.a.q.a_2 a(c.b.a.q.a_2 options) {
		return (ImageRequestOptions) super.a(options);
	}

	@Override public c.b.a.q.a_2 b() {
		return (ImageRequestOptions) super.b();
	}

	@Override public c.b.a.q.a_2 c_5() {
		return (ImageRequestOptions) super.c_5();
	}

	// clone gives the same result as c_5().
	@Override public Object clone() {
		return (ImageRequestOptions) super.c_5();
	}

	@Override public c.b.a.q.a_2 d(Class resourceClass) {
		return (ImageRequestOptions) super.d(resourceClass);
	}

	@Override public c.b.a.q.a_2 e(i strategy) {
		return (ImageRequestOptions) super.e(strategy);
	}

	@Override public c.b.a.q.a_2 f(int resourceId) {
		return (ImageRequestOptions) super.f(resourceId);
	}

	@Override public c.b.a.q.a_2 g(int resourceId) {
		return (ImageRequestOptions) super.g(resourceId);
	}

	// Sets v on this instance and returns it without calling the parent method.
	@Override public c.b.a.q.a_2 i() {
		v = true;
		return this;
	}

	@Override public c.b.a.q.a_2 j(int width, int height) {
		return (ImageRequestOptions) super.j(width, height);
	}

	@Override public c.b.a.q.a_2 k(int resourceId) {
		return (ImageRequestOptions) super.k(resourceId);
	}

	@Override public c.b.a.q.a_2 l(Priority priority) {
		return (ImageRequestOptions) super.l(priority);
	}

	@Override public c.b.a.q.a_2 o(c.b.a.m.i transformation) {
		return (ImageRequestOptions) super.o(transformation);
	}

	@Override public c.b.a.q.a_2 p(boolean b) {
		return (ImageRequestOptions) super.p(b);
	}

	@Override public c.b.a.q.a_2 s(boolean b) {
		return (ImageRequestOptions) super.s(b);
	}

	// CloudImageRequestManager uses this to copy options of another class into an instance of this
	// one.
	public ImageRequestOptions applyFrom(c.b.a.q.a_2<?> other) {
		return (ImageRequestOptions) super.a(other);
	}
}
