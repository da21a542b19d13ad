/*
 * Declares the accessory-side provider operations that a concrete subclass implements: loading and
 * fetching whitelists, fetching keys, requirements and card data, authenticating and verifying an
 * accessory, and running an accessory operation with an update context. Every method is void and
 * reports its outcome through the listener or callback argument, so callers must handle results
 * asynchronously rather than from a return value. ProviderOperations keeps the Provider passed to
 * the constructor for subclasses to use.
 */
package io.mpos.internal.processing;

import io.mpos.accessory.update.UpdateContext;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.internal.processing.callback.AccessoryKeysCallback;
import io.mpos.internal.processing.callback.AccessoryWhitelistCallback;
import io.mpos.internal.processing.callback.PaymentWhitelistCallback;
import io.mpos.internal.processing.callback.RequirementsCallback;
import io.mpos.internal.processing.callback.WhitelistRequirementsCallback;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PaymentOperations extends ProviderOperations {
    public PaymentOperations(Provider provider) {
        super(provider);
    }

    /**
     * Unlike fetchWhitelist, the result arrives through a generic success/failure listener whose
     * first type argument is this operations object.
     */
    public abstract void loadWhitelist(GenericOperationSuccessFailureListener<PaymentOperations, Set<WhitelistAccessory>> listener);

    public abstract void fetchWhitelist(AccessoryWhitelistCallback listener);

    public abstract void startPaymentWithKeys(Map<String, Object> descriptor, PaymentAccessory paymentAccessory, final AccessoryKeysCallback listener);

    public abstract void fetchKeys(PaymentAccessory paymentAccessory, AccessoryKeysCallback listener);

    /**
     * The three requirement lookups take the same accessory and differ only in the kind of
     * listener that receives the result.
     */
    public abstract void fetchRequirements(PaymentAccessory paymentAccessory, WhitelistRequirementsCallback listener);

    public abstract void fetchRequirementsCallback(PaymentAccessory paymentAccessory, RequirementsCallback listener);

    public abstract void fetchRequirementsResult(PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<PaymentAccessory,List<WhitelistAccessoryRequirement>> listener);

    public abstract void fetchWhitelistForPayment(PaymentAccessory paymentAccessory, final PaymentWhitelistCallback listener);

    /**
     * Card data and authentication results are delivered as raw byte arrays.
     */
    public abstract void fetchCardData(PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);

    public abstract void authenticate(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);

    public abstract void verifyAccessory(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener);

    public abstract void runAccessoryOperation(AbstractPaymentAccessory paymentAccessory, UpdateContext updateContext, GenericOperationSuccessFailureListener<Void, Void> listener);
}
