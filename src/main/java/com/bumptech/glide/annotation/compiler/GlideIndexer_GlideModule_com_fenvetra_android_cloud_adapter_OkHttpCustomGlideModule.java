/*
 * Empty class whose @Index annotation names one Glide module by its qualified class name.
 */
package com.bumptech.glide.annotation.compiler;

@Index(
    modules = {
      "com.fenvetra.android.cloud.adapter.OkHttpCustomGlideModule",
    }
)
public class GlideIndexer_GlideModule_com_fenvetra_android_cloud_adapter_OkHttpCustomGlideModule {}
