/*
 * A plain stand-in for the ad library's manager, which can't be had here. It holds no ads, so
 * stopping and clearing it have nothing to release.
 */
package com.vendor.lib.core;

public class ResourceManager {

    private static final ResourceManager INSTANCE = new ResourceManager();

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public void stop() {
    }

    public void clear() {
    }
}
