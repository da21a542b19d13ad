/*
 * Places Couchbase Lite's files directory in a fixed folder under the JVM working directory given
 * by user.dir. Nothing here creates that folder.
 */
package io.mpos.platform.android;

import com.couchbase.lite.JavaContext;

import java.io.File;

public final class SdkJavaContext extends JavaContext {

    @Override
    public final File getFilesDir() {
        final String userHome = System.getProperty("user.dir");
        final File rootDir = new File(userHome, "com.acmepay.sdk");

        return rootDir;
    }
}
