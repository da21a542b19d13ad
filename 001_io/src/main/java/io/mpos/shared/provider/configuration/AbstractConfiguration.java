/*
 * Holds the configuration state shared by the online and offline variants: an active token,
 * deprecated tokens, processing options, merchant details and a set of whitelisted accessories.
 * Subclasses read this state through the getters and supply the accessory lookup and the readiness
 * check. setWith copies another configuration in, and invalidate empties this one.
 */
package io.mpos.shared.provider.configuration;

import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractConfiguration implements Configuration {

    private ConfigurationToken mActiveToken;
    private List<ConfigurationToken> mDeprecatedTokens = new CopyOnWriteArrayList<>();
    private ProcessingOptionsContainer mProcessingOptionsContainer;
    /**
     * Created once and never reassigned, so setters and invalidate change only its contents. The
     * synchronized wrapper guards each single call, and getWhitelistAccessories hands callers this
     * same live set.
     */
    private Set<WhitelistAccessory> mWhitelistAccessories = Collections.synchronizedSet(new HashSet<WhitelistAccessory>());
    private MerchantDetails mMerchantDetails;

    public void setWith(Configuration configuration) {
        mActiveToken = configuration.getActiveToken();
        mDeprecatedTokens = configuration.getDeprecatedTokens();
        mProcessingOptionsContainer = configuration.getProcessingOptionsContainer();
        // The copy is taken before clearing, so passing this object, whose getter returns the very
        // set being cleared, still keeps its accessories. A null set from the source throws
        // NullPointerException here.
        Set<WhitelistAccessory> whitelistAccessories = new HashSet<>(configuration.getWhitelistAccessories());
        mWhitelistAccessories.clear();
        mWhitelistAccessories.addAll(whitelistAccessories);
        setMerchantDetails(configuration.getMerchantDetails());
    }

    public void setActiveToken(ConfigurationToken activeToken) {
        mActiveToken = activeToken;
    }

    public void setDeprecatedTokens(List<ConfigurationToken> deprecatedTokens) {
        mDeprecatedTokens = deprecatedTokens;
    }

    public void setProcessingOptionsContainer(ProcessingOptionsContainer processingOptionsContainer) {
        mProcessingOptionsContainer = processingOptionsContainer;
    }

    public void setWhitelistAccessories(Set<WhitelistAccessory> whitelistAccessories) {
        // Replaces the contents in place rather than the field. A null argument makes addAll throw
        // after the set has already been emptied.
        mWhitelistAccessories.clear();
        mWhitelistAccessories.addAll(whitelistAccessories);
    }

    public void setMerchantDetails(MerchantDetails merchantDetails) {
        mMerchantDetails = merchantDetails;
    }

    @Override
    public ConfigurationToken getActiveToken() {
        return mActiveToken;
    }

    @Override
    public List<ConfigurationToken> getDeprecatedTokens() {
        return mDeprecatedTokens;
    }

    @Override
    public ProcessingOptionsContainer getProcessingOptionsContainer() {
        return mProcessingOptionsContainer;
    }

    @Override
    public Set<WhitelistAccessory> getWhitelistAccessories() {
        return mWhitelistAccessories;
    }

    @Override
    public MerchantDetails getMerchantDetails() {
        return mMerchantDetails;
    }

    @Override
    public void invalidate() {
        mActiveToken = null;
        mDeprecatedTokens = null;
        mProcessingOptionsContainer = null;
        mMerchantDetails = null;
        mWhitelistAccessories.clear();
    }

}
