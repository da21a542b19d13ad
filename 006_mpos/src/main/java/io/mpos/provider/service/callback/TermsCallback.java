package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import java.util.List;

/**
 * The terms the backend grants for the offline mode.
 */
public interface TermsCallback {

    void success(ConfigurationToken offlineAuthorizationToken, List<?> giftCardRanges, MerchantDetails merchantDetails);

    void failure(MposError error);
}
