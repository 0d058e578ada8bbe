/*
 * Registers an empty Glide app module, so Glide keeps its default configuration.
 */
package com.lantetor.navexplorer;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide's annotation processor finds this class through the annotation.
 */
@GlideModule
public class NavAppGlideModule extends AppGlideModule {
}
