package io.mpos.accessory.callback;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessory;

import java.util.Set;

/**
 * Callback interface for calls for fetching a set {@link WhitelistAccessory}.
 */
public interface WhitelistAccessoriesCallback {
    /**
     * Called if fetching the set of accepted {@link WhitelistAccessory} was
     * successful.
     * 
     * @param paymentAccessory
     *            The {@link PaymentAccessory} associated with the call.
     * @param whitelistAccessories
     *            The fetched set of {@link WhitelistAccessory}.
     */
    void success(PaymentAccessory paymentAccessory,
            Set<WhitelistAccessory> whitelistAccessories);

    /**
     * Called if fetching the set of accepted {@link WhitelistAccessory} was not
     * successful.
     * 
     * @param paymentAccessory
     *            The {@link PaymentAccessory} associated with the call.
     * @param mposError
     *            The {@link MposError} describing the error.
     */
    void failure(PaymentAccessory paymentAccessory, MposError mposError);
}
