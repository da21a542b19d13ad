/*
 * Each operation a provider would route through PaymentOperations (whitelist loading, key and
 * requirement fetching, card data, authentication, verification and accessory updates) ends at
 * once by throwing an MposRuntimeException of type INTERNAL_INCONSISTENCY. No argument is read and
 * no listener or callback passed in is ever invoked, so the outcome reaches the caller only as
 * that exception on the calling thread. The class keeps no state of its own beyond what the
 * superclass holds, and both class and methods are final, so this behaviour cannot be changed by
 * subclassing.
 */
package io.mpos.accessory.processing;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.accessory.update.UpdateContext;
import io.mpos.internal.processing.PaymentOperations;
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

/**
 * {@link PaymentOperations} whose operations are not implemented; every call throws.
 */
public final class BackendAccessoryProcessor extends PaymentOperations {

    /**
     * Only hands the provider to PaymentOperations; nothing in this class reads, stores or checks
     * it.
     */
    public BackendAccessoryProcessor(Provider provider) {
        super(provider);
    }

    @Override
    public final void loadWhitelist(
            final GenericOperationSuccessFailureListener<PaymentOperations, Set<WhitelistAccessory>> listener) {
        // Thrown before the listener is touched, so code that waits for the listener to report
        // success or failure never hears back and must catch this instead.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void fetchWhitelist(final AccessoryWhitelistCallback callback) {
        // The callback is never called, so no whitelist, whether empty or filled, is ever
        // delivered through it.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void startPaymentWithKeys(Map<String, Object> merchantSpecificKeys, PaymentAccessory accessory,
          final AccessoryKeysCallback callback) {
        // Neither the merchant-specific key map nor the accessory is read, so a null or empty map
        // makes no difference to the result.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void fetchKeys(PaymentAccessory accessory, final AccessoryKeysCallback callback) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void fetchRequirements(final PaymentAccessory accessory,
                                   final WhitelistRequirementsCallback callback) {
        // Null accessory or callback leads to the same exception, since the throw comes before any
        // use of the arguments.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void fetchRequirementsCallback(final PaymentAccessory accessory,
                                                 final RequirementsCallback callback) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void fetchRequirementsResult(PaymentAccessory accessory,
            GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        // The requirements listener never receives a list, not even an empty one.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void fetchWhitelistForPayment(PaymentAccessory accessory, final PaymentWhitelistCallback callback) {
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void fetchCardData(PaymentAccessory accessory, final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> callback) {
        // No card bytes are produced; the callback stays uncalled.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void authenticate(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> callback) {
        // The authentication challenge is ignored and no response bytes are produced.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void verifyAccessory(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> callback) {
        // Verification neither succeeds nor fails through the callback; the exception is the only
        // outcome.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }

    @Override
    public final void runAccessoryOperation(AbstractPaymentAccessory accessory, UpdateContext context, GenericOperationSuccessFailureListener<Void, Void> callback) {
        // The update context is not consulted, so no accessory operation starts before the throw.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Not yet implemented");
    }
}
