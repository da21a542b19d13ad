/*
 * Drives a QuickChip chip payment from the first prompt to the final result, using the listener
 * classes in this package as its callbacks. internalStart shows the processing prompt, after which
 * QuickChipFailureListener starts card processing. After the online result,
 * QuickChipOnlineListener calls either declineTransaction or checkSignature, which leads through
 * checkIdentification to step6_finalize or processServerResponse. The three return methods
 * override the base class so that a still-inserted card must be removed before the result is
 * reported. They also set the finished flag that QuickChipRemovalListener checks. The current
 * sub-step is held in the inherited workflowFragment and replaced each time a new fragment starts.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.workflow.FinalizeTransactionFragment;
import io.mpos.transactions.workflow.RequestCustomerIdentificationWorkflow;
import io.mpos.transactions.workflow.RequestSignaturePaymentWorkflow;
import io.mpos.workflow.callbacks.BooleanSuccessCallback;
import io.mpos.workflow.callbacks.TransactionCallbacks;
import io.mpos.workflow.card.CardRemovalWatcher;

import java.util.Locale;

/**
 * Payment workflow for QuickChip ICC transactions.
 */
public class QuickChipIccWorkflow extends PaymentWorkflow {

    /**
     * Built from the transaction's accessory. awaitCardRemoval uses it both during online
     * processing and at the end of the workflow.
     */
    private CardRemovalWatcher cardRemovalWatcher;

    /**
     * Set by the three return overrides before card removal starts. QuickChipRemovalListener stops
     * updating prompts once it is true.
     */
    boolean finished;

    public QuickChipIccWorkflow(TransactionOperations transactionOperations, Configuration cfg, Locale locale, DefaultTransaction transaction) {
        super(transactionOperations, cfg, locale, transaction);
        cardRemovalWatcher = new CardRemovalWatcher(transaction.getAccessory());
    }

    @Override
    protected void internalStart() {
        Log.t("QuickChipICCWorkflow", "starting workflow: " + this);

        AbstractPaymentAccessory accessory = transaction.getAccessory();

        // Cancels any pending timed return of the display to its idle screen before prompts are
        // shown.
        accessory.getDisplayModule().cancelDisplayIdleScreenAfterTimeout();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // Verification starts as NONE, and onlineAuthorization later replaces it with the detailed
        // value.
        paymentDetails.setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.NONE);

        transaction.propagateStateChange(TransactionState.AWAITING_EXECUTION);

        // Card processing begins only after this prompt, when QuickChipFailureListener receives
        // display success.
        PaymentWorkflowHelper.displayPrompt(accessory, new QuickChipFailureListener(this), LocalizationPrompt.PROCESSING_TRANSACTION);
    }

    /**
     * Used for online declines and unexpected statuses: the AAC tags are copied, then the
     * transaction is voided as declined by card or terminal.
     */
    final void declineTransaction() {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

        PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);
        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
    }

    final void checkSignature() {
        // Each post-payment step sets this state itself, so entering any one of them leaves the
        // workflow in POST_PAYMENT.
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        applyServerBasedCvmRequirement();

        if (!PaymentWorkflowHelper.isSignatureRequired(transaction)) {
            checkIdentification();
        } else {
            // A verified signature leads on to identification, and a rejected one aborts as
            // merchant-aborted with a TRANSACTION_ABORTED error. A fragment failure voids the
            // transaction without a code.
            workflowFragment = new RequestSignaturePaymentWorkflow(transaction, this, new BooleanSuccessCallback() {
                @Override
                public void success(boolean signatureIsOk) {
                    if (signatureIsOk) {
                        Log.d("QuickChipICCWorkflow", "signature verified, we continue now");
                        checkIdentification();
                    } else {
                        Log.d("QuickChipICCWorkflow", "signature was NOT verified, aborting now");
                        transaction.setError(new DefaultMposError(ErrorType.TRANSACTION_ABORTED, "transaction aborted by merchant"));
                        abortTransaction(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED);
                    }
                }
            }, new TransactionCallbacks() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });
            workflowFragment.execute();
        }
    }

    private void checkIdentification() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        if (!transaction.isCustomerIdentificationRequired()) {
            // When no identification is needed, finalization goes through step6_finalize instead
            // of processServerResponse.
            step6_finalize();
        } else {
            // Accepted identification finalizes through processServerResponse, and rejected
            // identification voids as a card or terminal decline. A fragment failure voids without
            // a code.
            workflowFragment = new RequestCustomerIdentificationWorkflow(transaction, this, new BooleanSuccessCallback() {
                @Override
                public void success(boolean identificationIsOk) {
                    if (identificationIsOk) {
                        processServerResponse();
                    } else {
                        voidTransaction(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    }
                }
            }, new TransactionCallbacks() {
                @Override
                public void failure(MposError error) {
                    voidTransaction();
                }
            });

            workflowFragment.execute();
        }
    }

    /**
     * Runs FinalizeTransactionFragment and routes its outcome to the overridden return methods, so
     * each result waits for card removal.
     */
    protected final void processServerResponse() {
        updateInternalWorkflowState(PaymentWorkflowState.POST_PAYMENT);

        workflowFragment = new FinalizeTransactionFragment(transaction, this, new TransactionCallbacks() {
            @Override
            public void approved() {
                returnSuccess();
            }

            @Override
            public void decline() {
                // A decline reports the error already stored on the transaction rather than
                // creating a new one.
                returnFailure(transaction.getError());
            }

            @Override
            public void failure(MposError error) {
                // The status code is chosen by getStatusDetailsCodeForServerError from the error
                // and the transaction.
                errorTransaction(getStatusDetailsCodeForServerError(error, transaction), error);
            }
        });
        workflowFragment.execute();
    }

    /**
     * With no accessory or no card inserted, the listener is called at once with the current
     * accessory, which may be null. Otherwise the status code is shown with the remove-card
     * prompt, and the listener runs only after the card is out. A display failure goes to the
     * base-class returnFailure.
     */
    private void removeCardIfPresent(final boolean displayCardRemove, final GenericOperationSuccessListener<Accessory, Void> listener) {
        if (transaction.getAccessory() != null && transaction.getAccessory().isCardPresent()) {
            LocalizationPrompt prompt = LocalizationPrompt.REMOVE_CARD_WITH_STATUS;

            transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);

            // The removal wait starts only after this status prompt is shown. The prompt carries
            // the transaction's status-details code and a refund flag taken from its type.
            PaymentWorkflowHelper.displayStatusCode(transaction.getAccessory(), new GenericOperationSuccessFailureListener() {
                @Override
                public void onOperationSuccess(Object identifier, Object data) {
                    awaitCardRemoval(listener);
                }

                @Override
                public void onOperationFailure(Object identifier, MposError mposError) {
                    // super is called so that a display failure reports directly, instead of
                    // re-entering the override and its card-removal path.
                    QuickChipIccWorkflow.super.returnFailure(mposError);
                }
            }, prompt, transaction.getStatusDetails().getCode(), transaction.getType().isRefund());
        } else {
            listener.onOperationSuccess(transaction.getAccessory(), null);
        }
    }

    /**
     * On success the listener receives the identifier as the accessory. A watcher failure goes to
     * the base-class returnFailure.
     */
    final void awaitCardRemoval(final GenericOperationSuccessListener<Accessory, Void> listener) {
        cardRemovalWatcher.waitForCardRemoval(new GenericOperationSuccessCancelFailureListener() {
            @Override
            public void onOperationSuccess(Object identifier, Object data) {
                listener.onOperationSuccess((Accessory) identifier, null);
            }

            // A cancelled wait calls nothing, so the listener never runs and no result is reported
            // from here.
            @Override
            public void onOperationCancel(Object identifier) {

            }

            @Override
            public void onOperationFailure(Object identifier, MposError mposError) {
                // super avoids looping back into the overriding returnFailure, which would wait
                // for removal again.
                QuickChipIccWorkflow.super.returnFailure(mposError);
            }
        }, true);
    }

    @Override
    protected void returnSuccess() {
        // finished is set before the removal wait, so QuickChipRemovalListener no longer changes
        // the display while the result is pending.
        finished = true;
        // The base-class success is reported only after the card is out, or at once when no card
        // is present.
        removeCardIfPresent(true, new GenericOperationSuccessListener<Accessory, Void>() {
            @Override
            public void onOperationSuccess(Accessory identifier, Void data) {
                QuickChipIccWorkflow.super.returnSuccess();
            }
        });
    }

    @Override
    protected void returnFailure(final MposError error) {
        // Same ordering as returnSuccess: the flag is set first, and the error is reported after
        // removal.
        finished = true;
        removeCardIfPresent(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory identifier, Void data) {
                QuickChipIccWorkflow.super.returnFailure(error);
            }
        });
    }

    @Override
    protected void returnAbortSuccess() {
        // An abort likewise waits for card removal before the base class reports it.
        finished = true;
        removeCardIfPresent(true, new GenericOperationSuccessListener<Accessory, Void>() {

            @Override
            public void onOperationSuccess(Accessory identifier, Void data) {
                QuickChipIccWorkflow.super.returnAbortSuccess();
            }
        });
    }
}
