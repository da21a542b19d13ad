/*
 * Declares, without implementing, the backend calls a provider makes for its accessories. The
 * provider is passed up to ProviderOperations. Every method returns void and takes a listener, so
 * results and failures reach the caller only through that callback. Most operations take the
 * PaymentAccessory they act on; the two whitelist calls take none. Authentication spans three
 * calls: start and continue both report a byte array, continue and complete each take an
 * AuthenticationChallenge, and complete reports the Accessory with no value.
 */
package io.mpos.core;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.accessory.update.UpdateContext;
import io.mpos.internal.processing.ProviderOperations;
import io.mpos.provider.Provider;
import io.mpos.provider.service.callback.AccessoryConfigurationListener;
import io.mpos.provider.service.callback.AccessoryKeysListener;
import io.mpos.provider.service.callback.AccessorySoftwareListener;
import io.mpos.provider.service.callback.ProvisionAccessoryListener;
import io.mpos.provider.service.callback.WhitelistedAccessoriesListener;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The accessory operations a provider runs against its backend: whitelist, keys, required files,
 * provisioning, authentication and update notification.
 */
public abstract class AccessoryProcessor extends ProviderOperations {

    /**
     * The provider goes to ProviderOperations unchanged; this class declares no fields of its own.
     */
    public AccessoryProcessor(Provider provider) {
        super(provider);
    }

    /**
     * Reports the whitelist as a set to a generic success/failure listener typed on this
     * processor, whereas requestWhitelistedAccessories reports through its own listener type.
     */
    public abstract void fetchWhitelistedAccessories(GenericOperationSuccessFailureListener<AccessoryProcessor, Set<WhitelistAccessory>> listener);

    public abstract void generateKeys(Map<String, Object> keys, PaymentAccessory accessory, AccessoryKeysListener listener);

    public abstract void requestKeys(PaymentAccessory accessory, AccessoryKeysListener listener);

    public abstract void requestConfiguration(PaymentAccessory accessory, AccessoryConfigurationListener listener);

    public abstract void requestSoftware(PaymentAccessory accessory, AccessorySoftwareListener listener);

    /**
     * Unlike software and configuration, firmware results come back through the generic listener
     * as a list of whitelist requirements.
     */
    public abstract void requestFirmware(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener);

    public abstract void requestWhitelistedAccessories(WhitelistedAccessoriesListener listener);

    public abstract void provisionAccessory(PaymentAccessory accessory, ProvisionAccessoryListener listener);

    public abstract void startAuthentication(PaymentAccessory accessory, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);

    public abstract void continueAuthentication(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener);

    public abstract void completeAuthentication(PaymentAccessory accessory, AuthenticationChallenge challenge, GenericOperationSuccessFailureListener<Accessory, Void> listener);

    /**
     * Takes an AbstractPaymentAccessory rather than a PaymentAccessory, and its listener carries
     * neither a source nor a result value.
     */
    public abstract void notifyAccessoryWasUpdated(AbstractPaymentAccessory accessory, UpdateContext updateInfo, GenericOperationSuccessFailureListener<Void, Void> listener);
}
