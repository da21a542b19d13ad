/*
 * Authenticates a payment accessory through a five-step handshake that alternates between the
 * provider's accessory processor and the accessory's security module. Each step's success callback
 * passes its result straight into the next step. The fetched bytes start a challenge on the
 * security module; that challenge goes to the processor's authenticate call; the returned bytes
 * complete the challenge; and the resulting challenge is checked by verifyAccessory. The accessory
 * stays AUTHENTICATING for the whole chain, and the first failure at any step, or the final
 * success, sets it back to IDLE and reports to the listener given to start.
 */
package io.mpos.accessory.update;

import io.mpos.workflow.AccessoryWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.DefaultProvider;

public class AuthenticationWorkflow extends AccessoryWorkflow {

    AbstractPaymentAccessory accessory;
    /**
     * Set only by start; the step methods are package-visible, so calling one directly reports to
     * whatever listener was set last, possibly none.
     */
    GenericOperationSuccessFailureListener<AccessoryWorkflow, Void> listener;

    public AuthenticationWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        super(provider);
        this.accessory = accessory;
    }

    public void start(GenericOperationSuccessFailureListener<AccessoryWorkflow, Void> listener) {
        this.listener = listener;

        accessory.propagateAccessoryState(AccessoryState.AUTHENTICATING);

        requestAuthenticationData();
    }

    // Step 1: request authentication data for the accessory
    void requestAuthenticationData() {

        GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> wrapperListener = new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
            @Override
            public void onOperationSuccess(PaymentAccessory paymentAccessory, byte[] o) {
                startAuthenticationChallenge(o);
            }

            @Override
            public void onOperationFailure(PaymentAccessory paymentAccessory, MposError mposError) {
                onAuthenticationFailure(paymentAccessory, mposError);
            }
        };

        // The fetched bytes go unchanged into step 2 as the challenge input.
        getProvider().getAccessoryProcessor().fetchCardData(accessory, wrapperListener);
    }

    // Step 2: start the authentication challenge on the accessory's security module with the received data
    void startAuthenticationChallenge(byte[] input) {

        GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> authListener = new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {

            @Override
            public void onOperationSuccess(Accessory accessory, AuthenticationChallenge authenticationChallenge) {
                submitAuthenticationChallenge(authenticationChallenge);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {

                onAuthenticationFailure(accessory, mposError);
            }
        };
        accessory.getSecurityModule().startAuthenticationChallenge(input, authListener);

    }

    // Step 3: submit the authentication challenge
    void submitAuthenticationChallenge(AuthenticationChallenge authenticationChallenge) {

        GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> wrapperListener = new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
            @Override
            public void onOperationSuccess(PaymentAccessory paymentAccessory, byte[] o) {
                completeAuthenticationChallenge(o);
            }

            @Override
            public void onOperationFailure(PaymentAccessory paymentAccessory, MposError mposError) {
                onAuthenticationFailure(paymentAccessory, mposError);
            }
        };

        // The bytes the processor returns become the input of step 4.
        getProvider().getAccessoryProcessor().authenticate(accessory, authenticationChallenge, wrapperListener);
    }

    // Step 4: complete authentication challenge
    void completeAuthenticationChallenge(byte[] input) {

        GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge> authListener = new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {

            @Override
            public void onOperationSuccess(Accessory accessory, AuthenticationChallenge authenticationChallenge) {
                sendChallengeResponse(authenticationChallenge);
            }

            @Override
            public void onOperationFailure(Accessory accessory, MposError mposError) {
                onAuthenticationFailure(accessory, mposError);
            }
        };


        accessory.getSecurityModule().completeAuthenticationChallenge(input, authListener);
    }

    // Step 5: submit the challenge response
    void sendChallengeResponse(AuthenticationChallenge authenticationChallenge) {

        GenericOperationSuccessFailureListener<Accessory, Void> wrapperListener = new GenericOperationSuccessFailureListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory paymentAccessory, Void o) {
                onAuthenticationSuccess();
            }

            @Override
            public void onOperationFailure(Accessory paymentAccessory, MposError mposError) {
                onAuthenticationFailure(paymentAccessory, mposError);
            }
        };

        // verifyAccessory's success carries no value, so the workflow reports success with a null
        // result.
        getProvider().getAccessoryProcessor().verifyAccessory(accessory, authenticationChallenge, wrapperListener);
    }


    void onAuthenticationSuccess() {
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        if(listener != null) {
            listener.onOperationSuccess(this, null);
        }
    }

    /**
     * Both outcomes name this workflow, not the accessory, as the listener's source; a failure
     * passes the failing step's error on unchanged.
     */
    void onAuthenticationFailure(Accessory failedAccessory, MposError mposError) {
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        if(listener != null) {
            listener.onOperationFailure(this, mposError);
        }
    }
}
