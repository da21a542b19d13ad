/*
 * Receives the whitelist for a payment accessory. Both success and failure name the accessory, so
 * a handler can tell which accessory a result belongs to.
 */
package io.mpos.internal.processing.callback;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Set;

public interface PaymentWhitelistCallback {
    void success(PaymentAccessory paymentAccessory, Set<WhitelistAccessory> whitelistSet);

    void failure(PaymentAccessory paymentAccessory, MposError mposError);
}
