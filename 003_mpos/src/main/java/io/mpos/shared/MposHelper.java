/*
 * Keeps one process-wide Provider in a static field that is set with setSharedProvider, read with
 * getSharedProvider and cleared with clearSharedProvider, and returns a new default options
 * factory on each call.
 */
package io.mpos.shared;

import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.provider.DefaultProviderOptionsFactory;

public class MposHelper {

    private static Provider sharedProvider = null;

    public static ProviderOptionsFactory getProviderOptionsFactory() {
        return new DefaultProviderOptionsFactory();
    }

    public static Provider getSharedProvider() {
        return sharedProvider;
    }

    public static void setSharedProvider(Provider sharedProvider) {
        // Null is rejected here, so clearSharedProvider is the only way to unset the provider.
        if (sharedProvider == null) {
            throw new IllegalArgumentException("The sharedProvider reference must not be null");
        }
        MposHelper.sharedProvider = sharedProvider;
    }

    public static void clearSharedProvider() {
        MposHelper.sharedProvider = null;
    }
}
