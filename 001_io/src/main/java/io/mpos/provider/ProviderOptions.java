package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * The options a provider is created with: its mode, the merchant credentials and the transaction
 * actions it supports.
 */
public interface ProviderOptions {

    ProviderMode getProviderMode();

    EnumSet<TransactionAction> getSupportedActions();

    String getMerchantSecretKey();

    String getMerchantIdentifier();
}
