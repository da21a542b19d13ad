package io.mpos.provider.service.callback;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessory;
import java.util.Set;

/**
 * The outcome of provisioning an accessory at the backend.
 */
public interface ProvisionAccessoryListener {

    void success(PaymentAccessory accessory, Set<WhitelistAccessory> whitelistAccessories);

    void failure(PaymentAccessory accessory, MposError error);
}
