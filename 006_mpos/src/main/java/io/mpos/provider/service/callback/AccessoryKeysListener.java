package io.mpos.provider.service.callback;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AccessoryKeys;

/**
 * The keys the backend generated or loaded for an accessory.
 */
public interface AccessoryKeysListener {

    void success(PaymentAccessory accessory, AccessoryKeys accessoryKeys);

    void failure(PaymentAccessory accessory, MposError error);
}
