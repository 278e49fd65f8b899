package com.bumptech.glide;

import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * GlideBuilder's request manager factory setter is package-private, and the factory the annotation
 * processor generates builds its own GlideRequests; this lets the app module install its own.
 */
public final class RequestManagerFactoryAccess {
	public static void setRequestManagerFactory(GlideBuilder builder, RequestManagerRetriever.RequestManagerFactory factory) {
		builder.setRequestManagerFactory(factory);
	}
}
