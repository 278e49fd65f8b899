package app.cloud.content;

import android.content.Context;

import com.bumptech.glide.Registry;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.io.InputStream;

public final class CloudGlideModule extends c.b.a.o.d_2 {

	/**
	 * Read when the module is constructed, so WolframCloudApplication.instance must already be set
	 * by then.
	 */
	public WolframCloudApplication application = WolframCloudApplication.instance;

	// Image URLs are fetched through the application's HTTP client.
	@Override public void a(Context context, c.b.a.c_2 glide, Registry registry) {
		registry.i(c.b.a.m.q.g_2.class, InputStream.class, new c.b.a.l.a.c_2.a_2(application.httpClient));
	}
}
