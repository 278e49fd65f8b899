/*
 * Configures Glide for the app when Glide starts up. applyOptions runs first and installs a
 * request-manager factory, so every manager Glide creates is a CloudImageRequestManager.
 * registerComponents then sends every GlideUrl fetch through the OkHttp loader built on the
 * application's HTTP client.
 */
package app.cloud.content;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestManagerFactoryAccess;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.io.InputStream;

@GlideModule
public final class CloudGlideModule extends AppGlideModule {

	public WolframCloudApplication application = WolframCloudApplication.instance;

	// Glide.with() hands out CloudImageRequestManager, whose builders GridCloudFileItem casts to.
	@Override public void applyOptions(Context context, GlideBuilder builder) {
		RequestManagerFactoryAccess.setRequestManagerFactory(builder, CloudImageRequestManager::new);
	}

	// Image URLs are fetched through the application's HTTP client.
	@Override public void registerComponents(Context context, Glide glide, Registry registry) {
		// replace drops every loader already registered for GlideUrl to InputStream, so only this
		// OkHttp-based loader serves these URLs.
		registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(application.httpClient));
	}
}
