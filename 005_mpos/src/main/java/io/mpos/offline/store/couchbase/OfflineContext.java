/*
 * Wraps a Couchbase Lite context and changes two things: where files go and what network state is
 * reported. The files directory is recomputed on every call from the current provider mode and
 * merchant identifier, so each mode and merchant pair gets its own directory tree. Temp directory,
 * storage engine factory and user agent are passed through unchanged.
 */
package io.mpos.offline.store.couchbase;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import io.mpos.provider.ProviderOptions;

import java.io.File;

/**
 * Delegates to the wrapped context but places files under {@code offline/<mode>/<merchant>}. Additionally,
 * {@code getNetworkReachabilityManager()}  will always return a {@link DisabledReachabilityManager}.
 */
public class OfflineContext implements Context {

    private final Context context;
    private final ProviderOptions providerOptions;

    public OfflineContext(Context context, ProviderOptions providerOptions) {
        this.context = context;
        this.providerOptions = providerOptions;
    }

    @Override
    public File getFilesDir() {
        // The path is built by string concatenation, so a null merchant identifier becomes a
        // folder literally named null. For example, mode TEST and merchant m1 give offline/TEST/m1
        // under the wrapped files directory.
        final String folder = "offline" + File.separator
                + providerOptions.getProviderMode().name() + File.separator
                + providerOptions.getMerchantIdentifier();
        return new File(context.getFilesDir().getPath(), folder);
    }

    @Override
    public File getTempDir() {
        return context.getTempDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        // The setter forwards to the wrapped context, but the getter below ignores whatever was
        // set.
        context.setNetworkReachabilityManager(networkReachabilityManager);
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        // A new instance is returned on every call, so listeners started on one instance are never
        // tied to another.
        return new DisabledReachabilityManager();
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return context.getSQLiteStorageEngineFactory();
    }

    @Override
    public String getUserAgent() {
        return context.getUserAgent();
    }

    private class DisabledReachabilityManager extends NetworkReachabilityManager {
        @Override
        public void startListening() {

        }

        @Override
        public void stopListening() {

        }

        @Override
        public boolean isOnline() {
            // Always reports offline; its start and stop methods do nothing.
            return false;
        }
    }
}
