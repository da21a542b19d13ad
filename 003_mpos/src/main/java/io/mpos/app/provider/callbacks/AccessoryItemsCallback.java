/*
 * Reports loaded accessory items as an untyped list; it has no failure method.
 */
package io.mpos.app.provider.callbacks;

import io.mpos.accessories.payment.PaymentAccessory;

import java.util.List;

public interface AccessoryItemsCallback {

    void success(PaymentAccessory accessory, List<?> items);
}
