/*
 * Builds ProviderOptions from the given mode, merchant identifier, secret key and supported
 * actions, passing all four straight to AbstractProviderOptions.
 */
package io.mpos.shared.provider;

import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * Creates options that hold the given values as they are.
 */
public class DefaultProviderOptionsFactory implements ProviderOptionsFactory {

    @Override
    public ProviderOptions createProviderOptions(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey, EnumSet<TransactionAction> supportedActions) {
        // The empty braces create an anonymous subclass that overrides nothing, so all behavior
        // comes from AbstractProviderOptions.
        return new AbstractProviderOptions(providerMode, merchantIdentifier, merchantSecretKey, supportedActions) { };
    }
}
