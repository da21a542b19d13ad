/*
 * Loads assets from the classpath root. The leading slash stops paths from resolving against this
 * class's package, and a missing resource yields null.
 */
package io.mpos.platform.android;

import io.mpos.platform.AssetsLoader;

import java.io.InputStream;

public final class ResourceAssetsLoader implements AssetsLoader {

    @Override
    public final InputStream getResourceAsInputStream(final String resourcePath) {
        return this.getClass().getResourceAsStream("/" + resourcePath);
    }
}
