/*
 * Read-only contract for a configuration: its stored values, a lookup of whitelist entries for a
 * payment accessory, a readiness check and a reset.
 */
package io.mpos.shared.provider.configuration;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.util.Pair;

import java.util.List;
import java.util.Set;

public interface Configuration {

    public ConfigurationToken getActiveToken();

    public List<ConfigurationToken> getDeprecatedTokens();

    public ProcessingOptionsContainer getProcessingOptionsContainer();

    public Set<WhitelistAccessory> getWhitelistAccessories();

    public MerchantDetails getMerchantDetails();

    /**
     * Both implementations here return either the matching entries paired with a null error, or
     * null paired with an error.
     */
    public Pair<Set<WhitelistAccessory>, MposError> getWhitelistAccessoryForAccessory(PaymentAccessory accessory);

    boolean isConfigured();

    void invalidate();

}
