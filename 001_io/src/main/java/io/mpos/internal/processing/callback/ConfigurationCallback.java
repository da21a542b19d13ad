/*
 * Receives fetched configuration on success as one validation token, a list of support tokens and
 * the merchant details, or an MposError.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;

import java.util.List;

public interface ConfigurationCallback {
    void success(ConfigurationToken validationToken, List<ConfigurationToken> supportTokens, MerchantDetails details);
    void failure(MposError error);
}
