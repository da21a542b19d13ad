package io.mpos.accessory.callback;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;

/**
 * Callback interface for requests to fetch {@link WhitelistAccessoryRequirement}
 * for a general {@link PaymentAccessory}.
 */
public interface PaymentAccessoryRequirementsCallback {
    /**
     * Callback to indicate that the requirements were successfully fetched
     * 
     * @param paymentAccessory
     *            the {@link PaymentAccessory} that the requirements were
     *            fetched for
     * @param requirements
     *            the backend response
     */
    void deliverRequirements(PaymentAccessory paymentAccessory,
            List<WhitelistAccessoryRequirement> requirements);

    /**
     * Callback to indicate that fetching requirements was not successful
     * 
     * @param paymentAccessory
     *            the {@link PaymentAccessory} related to this request
     * @param mposError
     *            the {@link MposError} that occurred
     */
    void deliverError(PaymentAccessory paymentAccessory, MposError mposError);
}
