package io.mpos.shared.helper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers where downloaded files (e.g. firmware) were stored, by file name.
 */
public final class CacheHelper {

    private static final CacheHelper INSTANCE = new CacheHelper();

    private final Map<String, File> cachedFiles = new HashMap<String, File>();

    private CacheHelper() {
    }

    public static CacheHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void addCachedFile(String filename, File location) {
        cachedFiles.put(filename, location);
    }

    /**
     * @return where the file is stored, or null if it is not cached
     */
    public synchronized File getLocation(String filename) {
        return cachedFiles.get(filename);
    }
}
