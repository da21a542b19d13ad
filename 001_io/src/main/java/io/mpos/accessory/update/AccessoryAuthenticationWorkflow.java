/*
 * Runs an accessory authentication handshake as a chain of asynchronous calls that alternate
 * between the session and the accessory's security module. The session fetches card data, the
 * module starts a challenge from it, the session answers the challenge, the module completes it,
 * and the session verifies the result. The accessory stays in AUTHENTICATING while the chain runs
 * and returns to IDLE at whichever step ends it, on success or failure. The caller's listener is
 * kept in a field and is notified once per chain, with this workflow as the source.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryState;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.PaymentOperations;
import io.mpos.accessory.workflow.AccessoryWorkflowBase;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;

public final class AccessoryAuthenticationWorkflow extends AccessoryWorkflowBase {

    /**
     * Session that performs the remote steps: fetching card data, answering the challenge and the
     * final verification.
     */
    final PaymentOperations session;
    /**
     * Accessory whose state is propagated and whose security module starts and completes the
     * challenge.
     */
    final AbstractPaymentAccessory accessory;
    /**
     * Read when each callback fires rather than captured, so calling authenticate again before a
     * chain finishes sends the earlier chain's outcome to the newer listener; a null listener
     * means outcomes are dropped.
     */
    GenericOperationSuccessFailureListener<AccessoryWorkflowBase, Void> listener;

    public AccessoryAuthenticationWorkflow(final PaymentOperations session, final AbstractPaymentAccessory accessory) {
        this.session = session;
        this.accessory = accessory;
    }

    /**
     * Returns at once; the listener hears the outcome after all five steps succeed, or after the
     * first one fails, and later steps are then skipped.
     */
    public final void authenticate(final GenericOperationSuccessFailureListener<AccessoryWorkflowBase, Void> listener) {
        this.listener = listener;
        // Captured so the nested callbacks can report the workflow, not an anonymous listener, as
        // the source to the caller.
        final AccessoryAuthenticationWorkflow workflow = this;
        // Set before the first call so the accessory reports it is busy for the whole chain.
        accessory.propagateAccessoryState(AccessoryState.AUTHENTICATING);
        session.fetchCardData(accessory, new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
            @Override
            public void onOperationFailure(PaymentAccessory source, MposError error) {
                // Every failure branch resets to IDLE before notifying, so no error leaves the
                // accessory in AUTHENTICATING.
                accessory.propagateAccessoryState(AccessoryState.IDLE);
                if (workflow.listener != null) {
                    workflow.listener.onOperationFailure(workflow, error);
                }
            }

            @Override
            public void onOperationSuccess(PaymentAccessory source, byte[] cardData) {
                // The fetched card data seeds the challenge, and the returned challenge is used
                // only as input to the next step.
                accessory.getSecurityModule().startAuthenticationChallenge(cardData, new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {
                    @Override
                    public void onOperationFailure(Accessory source, MposError error) {
                        accessory.propagateAccessoryState(AccessoryState.IDLE);
                        if (workflow.listener != null) {
                            workflow.listener.onOperationFailure(workflow, error);
                        }
                    }

                    @Override
                    public void onOperationSuccess(Accessory source, AuthenticationChallenge challenge) {
                        // The session answers the challenge, and its byte[] answer is passed to
                        // the module as it is.
                        session.authenticate(accessory, challenge, new GenericOperationSuccessFailureListener<PaymentAccessory, byte[]>() {
                            @Override
                            public void onOperationFailure(PaymentAccessory source, MposError error) {
                                accessory.propagateAccessoryState(AccessoryState.IDLE);
                                if (workflow.listener != null) {
                                    workflow.listener.onOperationFailure(workflow, error);
                                }
                            }

                            @Override
                            public void onOperationSuccess(PaymentAccessory source, byte[] result) {
                                accessory.getSecurityModule().completeAuthenticationChallenge(result, new GenericOperationSuccessFailureListener<Accessory, AuthenticationChallenge>() {
                                    @Override
                                    public void onOperationFailure(Accessory source, MposError error) {
                                        accessory.propagateAccessoryState(AccessoryState.IDLE);
                                        if (workflow.listener != null) {
                                            workflow.listener.onOperationFailure(workflow, error);
                                        }
                                    }

                                    @Override
                                    public void onOperationSuccess(Accessory source, AuthenticationChallenge result) {
                                        // The completed challenge goes to the session for final
                                        // verification. Its result carries nothing.
                                        session.verifyAccessory(accessory, result, new GenericOperationSuccessFailureListener<Accessory, Void>() {
                                            @Override
                                            public void onOperationFailure(Accessory source, MposError error) {
                                                accessory.propagateAccessoryState(AccessoryState.IDLE);
                                                if (workflow.listener != null) {
                                                    workflow.listener.onOperationFailure(workflow, error);
                                                }
                                            }

                                            @Override
                                            public void onOperationSuccess(Accessory source, Void result) {
                                                // IDLE is set before the success callback, as in the
                                                // failure branches, so the listener sees a settled
                                                // state.
                                                accessory.propagateAccessoryState(AccessoryState.IDLE);
                                                if (workflow.listener != null) {
                                                    // The verified result is Void, so null is the only
                                                    // value passed on.
                                                    workflow.listener.onOperationSuccess(workflow, null);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
}
