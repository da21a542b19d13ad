package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * Creates the {@link ProviderOptions} a provider is created with.
 */
public interface ProviderOptionsFactory {

    ProviderOptions createProviderOptions(ProviderMode providerMode, String merchantIdentifier, String merchantSecretKey, EnumSet<TransactionAction> supportedActions);
}
