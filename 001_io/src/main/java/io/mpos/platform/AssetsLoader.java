package io.mpos.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the SDK's bundled resources on a platform.
 */
public interface AssetsLoader {

    /**
     * Opens a bundled resource.
     * @param resourcePath the path of the resource
     * @return the stream of the resource, or null if there is none
     * @throws IOException if the resource cannot be read
     */
    InputStream getResourceAsInputStream(String resourcePath) throws IOException;
}
