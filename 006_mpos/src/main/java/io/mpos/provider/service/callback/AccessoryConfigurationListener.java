/*
 * Receives the result of asking for an accessory's required configuration: its whitelist
 * requirements on success, or an error on failure.
 */
package io.mpos.provider.service.callback;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import java.util.List;

/**
 * The configuration the backend requires on an accessory.
 */
public interface AccessoryConfigurationListener {

    void success(PaymentAccessory accessory, List<WhitelistAccessoryRequirement> requirements);

    void failure(PaymentAccessory accessory, MposError error);
}
