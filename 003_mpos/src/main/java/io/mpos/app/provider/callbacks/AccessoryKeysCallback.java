/*
 * Reports the keys loaded for a payment accessory; only a success method is declared.
 */
package io.mpos.app.provider.callbacks;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.AccessoryKeys;

public interface AccessoryKeysCallback {

    void success(PaymentAccessory accessory, AccessoryKeys keys);
}
