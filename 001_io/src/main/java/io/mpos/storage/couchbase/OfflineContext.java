/*
 * Wraps another Couchbase Lite context and passes the temp dir, storage engine factory, user agent
 * and reachability setter through to it. It also moves data files into a folder per provider mode
 * and merchant, and always reports the network as offline.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import io.mpos.provider.ProviderOptions;

import java.io.File;

/**
 * Couchbase context that keeps files in a folder per provider mode and merchant
 * and always reports being offline.
 */
public final class OfflineContext implements Context {

    private final Context context;

    private final ProviderOptions providerOptions;

    public OfflineContext(Context context, ProviderOptions providerOptions) {
        this.context = context;
        this.providerOptions = providerOptions;
    }

    @Override
    public final File getFilesDir() {
        String path = this.context.getFilesDir().getPath();
        // For example, base /files, mode name X and merchant m1 give /files/offline/X/m1, so each
        // merchant and mode keeps separate files.
        String subPath = "offline" + File.separator + this.providerOptions.getProviderMode().name() + File.separator + this.providerOptions.getMerchantIdentifier();
        return new File(path, subPath);
    }

    @Override
    public final File getTempDir() {
        return this.context.getTempDir();
    }

    @Override
    public final void setNetworkReachabilityManager(NetworkReachabilityManager manager) {
        this.context.setNetworkReachabilityManager(manager);
    }

    @Override
    public final NetworkReachabilityManager getNetworkReachabilityManager() {
        // This ignores any manager set above: each call returns a new manager whose listening does
        // nothing and whose isOnline is always false.
        return new OfflineReachabilityManager();
    }

    @Override
    public final SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return this.context.getSQLiteStorageEngineFactory();
    }

    @Override
    public final String getUserAgent() {
        return this.context.getUserAgent();
    }

    final class OfflineReachabilityManager extends NetworkReachabilityManager {
        @Override
        public final void startListening() {
        }

        @Override
        public final void stopListening() {
        }

        @Override
        public final boolean isOnline() {
            return false;
        }

        /**
         * The private constructor means only the enclosing context creates these.
         */
        private OfflineReachabilityManager() {
        }
    }
}
