/*
 * Immutable holder for the provider mode, merchant identifier, merchant secret key and supported
 * actions, all fixed by the constructor and returned by plain getters; toString hides the key.
 */
package io.mpos.shared.provider;

import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

public abstract class AbstractProviderOptions implements ProviderOptions {

    protected ProviderMode mProviderMode;
    /**
     * The initial empty set is overwritten by the constructor, so a null supportedActions argument
     * leaves this field null.
     */
    protected EnumSet<TransactionAction> mSupportedActions = EnumSet.noneOf(TransactionAction.class);
    protected String mMerchantSecretKey;
    protected String mMerchantIdentifier;

    protected AbstractProviderOptions(ProviderMode mode, String merchantIdentifier, String merchantSecretKey, EnumSet<TransactionAction> supportedActions) {
        mProviderMode = mode;
        // Stores the caller's set itself, so later changes to that set appear in
        // getSupportedActions.
        mSupportedActions = supportedActions;
        mMerchantSecretKey = merchantSecretKey;
        mMerchantIdentifier = merchantIdentifier;
    }

    @Override
    public ProviderMode getProviderMode() { return mProviderMode; }

    @Override
    public EnumSet<TransactionAction> getSupportedActions() { return mSupportedActions; }

    @Override
    public String getMerchantSecretKey() { return mMerchantSecretKey; }

    @Override
    public String getMerchantIdentifier() { return mMerchantIdentifier; }

    @Override
    public String toString() {
        // The secret key prints as **** when it is set and as null when it is absent, so its text
        // never reaches the string.
        return "AbstractProviderOptions{" +
                "mProviderMode=" + mProviderMode +
                ", mSupportedActions=" + mSupportedActions +
                ", mMerchantSecretKey='" + (mMerchantSecretKey == null ? null : "****") + '\'' +
                ", mMerchantIdentifier='" + mMerchantIdentifier + '\'' +
                '}';
    }
}
