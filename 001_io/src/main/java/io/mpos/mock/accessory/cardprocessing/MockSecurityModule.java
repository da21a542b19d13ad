/*
 * Simulates the accessory's encryption setup and authentication handshake, reporting success for
 * every operation. Status and activation report the encryption details held by the accessory,
 * which must be an AbstractPaymentAccessory. Activation first removes SECURITY, synchronously,
 * from the shared mock configuration's update-requirement components, then calls the listener on a
 * background thread. Initialization and both authentication steps answer on the caller's thread,
 * with an empty map or a blank challenge.
 */
package io.mpos.mock.accessory.cardprocessing;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirementComponent;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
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

public final class MockSecurityModule extends AbstractSecurityModule {
    public MockSecurityModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getEncryptionStatus(EncryptionGetStatusListener listener) {
        // Throws ClassCastException if the accessory is not an AbstractPaymentAccessory.
        listener.success(mAccessory, ((AbstractPaymentAccessory)mAccessory).getEncryptionDetails());
    }

    @Override
    public void initializeEncryption(EncryptionInitializeListener listener) {
        // The type witness gives the empty map the Map<String, Object> type the listener expects.
        listener.success(mAccessory, Collections.<String, Object>emptyMap());
    }

    @Override
    public void activateEncryption(AccessoryKeys accessoryKeys, final EncryptionActivateListener listener) {
        MockConfiguration configuration = DefaultMockConfiguration.getInstance();
        // This mutates the shared singleton, so the change is seen by every user of the mock
        // configuration, not just this accessory.
        configuration.getUpdateRequirementComponents().remove(AccessoryUpdateRequirementComponent.SECURITY);

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // Reports the same details that getEncryptionStatus returns.
                listener.success(mAccessory, ((AbstractPaymentAccessory)mAccessory).getEncryptionDetails(), false);
                return null;
            }
        });
    }

    @Override
    public void startAuthenticationChallenge(byte[] bytes, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> genericOperationSuccessFailureListener) {
        // The input bytes are not examined; every challenge succeeds.
        genericOperationSuccessFailureListener.onOperationSuccess(mAccessory, new AuthenticationChallenge());
    }

    @Override
    public void completeAuthenticationChallenge(byte[] bytes, GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> genericOperationSuccessFailureListener) {
        genericOperationSuccessFailureListener.onOperationSuccess(mAccessory, new AuthenticationChallenge());
    }
}
