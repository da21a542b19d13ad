/*
 * Declares, as abstract methods, the accessory operations a provider backend implements:
 * configuration, software and firmware requirements, key generation, a three-step authentication,
 * update notification, provisioning and whitelist retrieval. Every method returns void and reports
 * its outcome only through the callback or listener passed in. The Provider given to the
 * constructor is handed on to ProviderOperations.
 */
package io.mpos.operations;

import io.mpos.accessory.update.UpdateStatus;
import io.mpos.accessory.callback.AccessoryKeysCallback;
import io.mpos.accessory.callback.AccessoryRequirementsCallback;
import io.mpos.accessory.callback.PaymentAccessoryRequirementsCallback;
import io.mpos.accessory.callback.WhitelistAccessoriesCallback;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.internal.processing.ProviderOperations;
import io.mpos.provider.Provider;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AccessoryOperations extends ProviderOperations {

    public AccessoryOperations(Provider provider) {
        super(provider);
    }

    public abstract void requestConfiguration(PaymentAccessory paymentAccessory, AccessoryRequirementsCallback callback);

    public abstract void requestSoftware(PaymentAccessory accessory, PaymentAccessoryRequirementsCallback callback);

    /**
     * Unlike the other methods, this one also takes a map of connection options keyed by String.
     */
    public abstract void generateKeys(Map<String, Object> connectionOptions, PaymentAccessory paymentAccessory, AccessoryKeysCallback accessoryKeysCallback);

    /**
     * Its success listener carries a byte array. The two later authentication steps each also take
     * an AuthenticationChallenge.
     */
    public abstract void startAuthentication(PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);

    /**
     * Answers a challenge with raw byte data on success, while completeAuthentication reports only the
     * Accessory and carries no payload.
     */
    public abstract void continueAuthentication(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> dataCallback);

    public abstract void completeAuthentication(PaymentAccessory paymentAccessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> resultCallback);

    /**
     * This takes the AbstractPaymentAccessory class rather than the PaymentAccessory type used
     * elsewhere. Its listener carries no payload on either outcome.
     */
    public abstract void notifyAccessoryWasUpdated(AbstractPaymentAccessory paymentAccessory, UpdateStatus status, GenericOperationSuccessFailureListener<Void, Void> listener);

    public abstract void provisionAccessory(PaymentAccessory paymentAccessory, WhitelistAccessoriesCallback callback);

    /**
     * Needs no accessory. The listener's first type argument is this AccessoryOperations, and
     * results arrive as a Set, so equal WhitelistAccessory entries appear once.
     */
    public abstract void fetchWhitelistAccessories(GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>> callback);

    public abstract void requestFirmware(PaymentAccessory paymentAccessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener);
}
