/*
 * Abstract module that declares encryption and authentication operations on a payment accessory.
 * Every method returns void and reports its outcome through a listener passed in.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/**
 * The security functions of an accessory: its encryption and its authentication.
 */
public abstract class AbstractSecurityModule extends AbstractModule {

    public AbstractSecurityModule(PaymentAccessory accessory) {
        super(accessory);
    }

    public abstract void getEncryptionStatus(EncryptionGetStatusListener listener);

    public abstract void initializeEncryption(EncryptionInitializeListener listener);

    /**
     * Takes AccessoryKeys, which hold either generated SRED and PIN keys or key files to load,
     * along with the listener for the outcome.
     */
    public abstract void activateEncryption(AccessoryKeys accessoryKeys, EncryptionActivateListener listener);

    /**
     * Both authentication steps report through the same GenericOperationSuccessFailureListener
     * type, parameterised with Accessory and AuthenticationChallenge.
     */
    public abstract void startAuthenticationChallenge(byte[] challenge, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> listener);

    /**
     * Takes raw bytes just as the start step does. Because the listener type is the same, one
     * listener class can serve both steps.
     */
    public abstract void completeAuthenticationChallenge(byte[] data, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> listener);
}
