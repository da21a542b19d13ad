/*
 * Mock security module that reports encryption as ready without doing any cryptography: status and
 * activation return the accessory's own encryption details, initialization returns an empty map,
 * and both authentication challenge steps return a new default challenge. Activation also removes
 * the SECURITY component from the shared current mock configuration's update requirements, so
 * later checks of that configuration no longer ask for a security update.
 */
package io.mpos.mock.modules;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;

import java.util.Collections;
import java.util.concurrent.Callable;

public class MockSecurityModule extends AbstractSecurityModule {

    public MockSecurityModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getEncryptionStatus(EncryptionGetStatusListener listener) {
        // Requires the accessory to be an AbstractPaymentAccessory, since the cast fails for any
        // other PaymentAccessory; activateEncryption makes the same cast.
        listener.success(mAccessory, ((AbstractPaymentAccessory)mAccessory).getEncryptionDetails());
    }

    @Override
    public void initializeEncryption(EncryptionInitializeListener listener) {
        listener.success(mAccessory, Collections.emptyMap());
    }

    @Override
    public void activateEncryption(AccessoryKeys accessoryKeys, final EncryptionActivateListener listener) {
        // The keys passed in are not used; the requirement is cleared on the caller's thread
        // before the callback, and unlike the system module's update calls no delay is added.
        DefaultMockConfiguration.getCurrent().getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.SECURITY);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                listener.success(mAccessory, ((AbstractPaymentAccessory)mAccessory).getEncryptionDetails(), false);
                return null;
            }
        });
    }

    @Override
    public void startAuthenticationChallenge(byte[] serial, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> listener) {
        listener.onOperationSuccess(mAccessory, new AuthenticationChallenge());
    }

    @Override
    public void completeAuthenticationChallenge(byte[] serial, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> listener) {
        listener.onOperationSuccess(mAccessory, new AuthenticationChallenge());
    }
}
