package app.cloud.content;

import android.content.Context;
import android.graphics.Bitmap;

import c.b.a.n.l;
import c.b.a.n.q;

@SuppressWarnings({"Duplicates", "CheckResult", "RestrictTo"})
public class CloudImageRequestManager extends c.b.a.h_2 {

	public CloudImageRequestManager(c.b.a.c_2 glide, l lifecycle, q treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	// Every builder this manager hands out is an ImageRequestBuilder built from fields d and e.
	@Override public c.b.a.g_2 l(Class resourceClass) {
		return new ImageRequestBuilder<>(d, this, resourceClass, e);
	}

	@Override public c.b.a.g_2 m() {
		return (ImageRequestBuilder<Bitmap>) l(Bitmap.class).u_3(c_4);
	}

	// Options of any other class are copied into a new ImageRequestOptions, so the parent only
	// ever receives that class.
	@Override public void q(c.b.a.q.e_2 toSet) {
		if (toSet instanceof ImageRequestOptions) {
			super.q(toSet);
		} else {
			super.q(new ImageRequestOptions().applyFrom(toSet));
		}
	}

}
