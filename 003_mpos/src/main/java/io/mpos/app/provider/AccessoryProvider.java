/*
 * Declares the backend steps an accessory relies on as abstract methods that return nothing and
 * hand their results to the listener or callback passed in, so each subclass decides how and when
 * a result arrives. The constructor only stores the Provider in a protected field for subclasses
 * to use. Nothing in this class reads that field or orders the calls.
 */
package io.mpos.app.provider;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.app.execution.details.ExecutionDetails;
import io.mpos.app.provider.callbacks.AccessoryDataCallback;
import io.mpos.app.provider.callbacks.AccessoryItemsCallback;
import io.mpos.app.provider.callbacks.AccessoryKeysCallback;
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
 * Backend services an accessory needs: whitelist, keys, data, items, update requirements,
 * authentication and execution details, for the provider it is made with.
 */
public abstract class AccessoryProvider {

    /**
     * Set by the constructor and not final, so subclasses can read it and also replace it.
     */
    protected Provider provider;

    public AccessoryProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * Unlike the other loads, this one takes no accessory.
     */
    public abstract void loadWhitelist(GenericOperationSuccessFailureListener<AccessoryProvider, Set<WhitelistAccessory>> listener);

    /**
     * The data map is passed on unchanged next to the accessory; its keys are left to the
     * implementation.
     */
    public abstract void loadAccessoryKeys(Map<String, Object> data, PaymentAccessory accessory, AccessoryKeysCallback callback);

    public abstract void loadAccessoryData(PaymentAccessory accessory, AccessoryDataCallback callback);

    public abstract void loadAccessoryItems(PaymentAccessory accessory, AccessoryItemsCallback callback);

    public abstract void loadUpdateRequirements(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener);

    public abstract void requestAuthenticationData(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);

    /**
     * Like confirmAuthentication, this takes an AuthenticationChallenge next to the accessory;
     * requestAuthenticationData is the only authentication step without one.
     */
    public abstract void createAuthenticationResponse(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);

    /**
     * The listener is typed with Accessory and Void, so a success carries no value.
     */
    public abstract void confirmAuthentication(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener);

    /**
     * This is the only method taking AbstractPaymentAccessory instead of PaymentAccessory, and its
     * listener is typed Void for both parameters.
     */
    public abstract void submitExecutionDetails(AbstractPaymentAccessory accessory, ExecutionDetails executionDetails, GenericOperationSuccessFailureListener<Void, Void> listener);
}
