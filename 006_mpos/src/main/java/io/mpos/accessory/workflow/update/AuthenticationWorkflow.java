/*
 * Authenticates an accessory through a chain of five asynchronous calls that alternate between the
 * processor and the accessory's security module, each started from the previous success callback.
 * The processor supplies request data, the security module turns it into a challenge, the
 * processor answers it, the security module completes it, and the processor confirms the result.
 * Any failure stops the chain and reports the error. Both outcomes return the accessory to IDLE
 * and pass this workflow to the listener.
 */
package io.mpos.accessory.workflow.update;

import io.mpos.accessory.workflow.AbstractWorkflow;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.core.AccessoryProcessor;
import io.mpos.errors.MposError;
import io.mpos.payment.workflow.request.WorkflowFragmentFactory;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;

public class AuthenticationWorkflow extends AbstractWorkflow {

    private final AbstractPaymentAccessory accessory;
    private final AccessoryProcessor service;
    /**
     * Set by start and null-checked before each notification.
     */
    private GenericOperationSuccessFailureListener<AbstractWorkflow, Void> listener;

    public AuthenticationWorkflow(AccessoryProcessor service, AbstractPaymentAccessory accessory, WorkflowFragmentFactory factory) {
        super(factory);
        this.service = service;
        this.accessory = accessory;
    }

    // public API
    public void start(GenericOperationSuccessFailureListener<AbstractWorkflow, Void> listener) {
        this.listener = listener;
        // The accessory stays AUTHENTICATING until notifySuccess or notifyFailure sets IDLE.
        accessory.propagateAccessoryState(AccessoryState.AUTHENTICATING);
        requestAuthenticationData();
    }

    // internal logic
    private void requestAuthenticationData() {
        service.startAuthentication(accessory, new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
            @Override
            public void onOperationSuccess(PaymentAccessory reserved, byte[] authenticationRequestData) {
                startChallenge(authenticationRequestData);
            }

            @Override
            public void onOperationFailure(PaymentAccessory reserved, MposError error) {
                notifyFailure(error);
            }
        });
    }

    /**
     * The request data from the processor goes to the security module, which produces the
     * challenge sent back to the processor.
     */
    private void startChallenge(byte[] authenticationRequestData) {
		accessory.getSecurityModule().startAuthenticationChallenge(authenticationRequestData, new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {
			@Override
			public void onOperationSuccess(Accessory reserved, AuthenticationChallenge challenge) {
				sendChallengeResponse(challenge);
			}

			@Override
			public void onOperationFailure(Accessory reserved, MposError error) {
				notifyFailure(error);
			}
		});
    }

    private void sendChallengeResponse(AuthenticationChallenge challenge) {
        service.continueAuthentication(accessory, challenge, new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
            @Override
            public void onOperationSuccess(PaymentAccessory reserved, byte[] challengeResponse) {
                completeChallenge(challengeResponse);
            }

            @Override
            public void onOperationFailure(PaymentAccessory reserved, MposError error) {
                notifyFailure(error);
            }
        });
    }

    /**
     * The processor's response goes back to the security module, whose completed challenge feeds
     * the final processor call.
     */
    private void completeChallenge(byte[] challengeResponse) {
		accessory.getSecurityModule().completeAuthenticationChallenge(challengeResponse, new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {
			@Override
			public void onOperationSuccess(Accessory reserved, AuthenticationChallenge challenge) {
				finishAuthentication(challenge);
			}

			@Override
			public void onOperationFailure(Accessory reserved, MposError error) {
				notifyFailure(error);
			}
		});
    }

    private void finishAuthentication(AuthenticationChallenge challenge) {
        service.completeAuthentication(accessory, challenge, new GenericOperationSuccessFailureListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory reserved, Void aVoid) {
                notifySuccess();
            }

            @Override
            public void onOperationFailure(Accessory reserved, MposError error) {
                notifyFailure(error);
            }
        });
    }

    /**
     * The Void result is passed as null.
     */
    private void notifySuccess() {
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        if (listener != null) {
            listener.onOperationSuccess(this, null);
        }
    }

    private void notifyFailure(MposError error) {
        accessory.propagateAccessoryState(AccessoryState.IDLE);
        if (listener != null) {
            listener.onOperationFailure(this, error);
        }
    }

}
