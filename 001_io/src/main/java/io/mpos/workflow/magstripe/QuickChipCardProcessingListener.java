/*
 * Handles each outcome the card processing module reports after startTransaction for a QuickChip
 * chip payment. The online-authorization callback copies the ARQC tags and customer verification,
 * marks the transaction unable to go online and runs an on-device authorization. A later decline
 * with that flag set is the hand-off to online processing: it starts watching for card removal if
 * the card is still in, then sends the transaction online without waiting. Offline approval,
 * failure and cancel end the transaction, each first copying the matching cryptogram tags.
 */
package io.mpos.workflow.magstripe;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.PaymentDetailsCustomerVerificationHelper;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.workflow.ExecuteTransactionFragment;
import io.mpos.transactions.workflow.OnDeviceAuthorizationWorkflow;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.resolvecard.CardDetectionState;

import java.util.List;

/* package */ final class QuickChipCardProcessingListener implements CardProcessingStartTransactionListener {

    private QuickChipIccWorkflow workflow;

    /* package */ QuickChipCardProcessingListener(QuickChipIccWorkflow workflow) {
        this.workflow = workflow;
    }

    @Override
    public void approved(PaymentAccessory device, DefaultTransaction transaction) {
        // An offline approval is not accepted in this flow. The TC tags are still copied onto the
        // transaction, then it is errored with ERROR_APPROVED_OFFLINE.
        Log.d("QuickChipICCWorkflow", "Transaction falsely approved offline. Voiding transaction");

        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(workflow.transaction.getPaymentDetails());

        PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataTc(), workflow.transaction);
        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Transaction was incorrectly approved online"));
    }

    @Override
    public void declined(PaymentAccessory device, DefaultTransaction transaction) {
        Log.d("QuickChipICCWorkflow", "Terminal declined");

        // The flag is set in onlineAuthorization below, so a decline arriving after it leads to
        // online processing rather than a void.
        if (workflow.transaction.isUnableToGoOnline()) {
            Log.d("QuickChipICCWorkflow", "awaiting card removal");

            // The accessory may be null, and removal is only watched when a card is actually
            // present. QuickChipRemovalListener then refreshes the display prompt after the card
            // is out.
            if (workflow.transaction.getAccessory() != null && workflow.transaction.getAccessory().isCardPresent()) {
                workflow.transaction.propagateStateChange(TransactionState.AWAITING_CARD_REMOVAL);
                workflow.awaitCardRemoval(new QuickChipRemovalListener(workflow));
            }

            // goes online without waiting for the card removal to complete
            Log.d("QuickChipICCWorkflow", "Going online");
            // The online request runs alongside the removal watch. Its result arrives at
            // QuickChipOnlineListener, which replaces the current workflowFragment.
            workflow.updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT);
            workflow.workflowFragment = new ExecuteTransactionFragment(workflow.transaction, workflow, new QuickChipOnlineListener(workflow));
            workflow.workflowFragment.execute();
        } else {
            // A decline without the flag is a genuine terminal decline: the AAC tags are copied
            // and the transaction is voided.
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
            PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), workflow.transaction);
            workflow.voidTransaction();
        }
    }

    @Override
    public void onlineAuthorization(PaymentAccessory device, DefaultTransaction transaction) {
        Log.d("QuickChipICCWorkflow", "Terminal requires online authorization");

        // The ARQC tags are copied onto the transaction before anything else in this step.
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());

        PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataArqc(), transaction);

        // Verification is computed from the transaction's current data and stored on the payment
        // details, replacing the NONE value set in internalStart.
        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = PaymentDetailsCustomerVerificationHelper.getCustomerVerificationDetailed(workflow.transaction);
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) workflow.transaction.getPaymentDetails();
        paymentDetails.setCustomerVerificationDetailed(customerVerificationDetailed);

        Log.d("QuickChipICCWorkflow", "Starting QuickChip workflow by reporting unable to go online");
        // Setting this flag is what makes the later declined callback go online instead of
        // voiding.
        workflow.transaction.setUnableToGoOnline(true);
        // Only a failure of this fragment is acted on, because QuickChipDeclineListener's success
        // callback is empty.
        workflow.workflowFragment = new OnDeviceAuthorizationWorkflow(workflow.transaction, workflow, false, new QuickChipDeclineListener(workflow));
        workflow.workflowFragment.execute();
    }

    @Override
    public void failure(PaymentAccessory device, DefaultTransaction transaction, MposError error) {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);

        workflow.errorTransaction(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, error);
    }

    @Override
    public boolean dccSelection(PaymentAccessory device, DefaultTransaction transaction) {
        return false;
    }

    @Override
    public void appSelection(PaymentAccessory accessory, DefaultTransaction transaction, List<ApplicationInformation> applicationInformations) {
        // The selection prompt is centered to the accessory display's line width, in the
        // accessory's locale.
        String[] localizationArray = LocalizationServer.getInstance().getCenteredLocalizationArray(workflow.transaction.getAccessory().getLocale(), workflow.transaction.getAccessory().getDisplayModule().getLineWidth(), LocalizationPrompt.APPLICATION_SELECTION);

        // The state change is reported before the request, and the shopper's choice is delivered
        // to QuickChipAppSelectionListener.
        workflow.transaction.propagateStateChange(TransactionState.AWAITING_APPLICATION_SELECTION);
        workflow.transaction.getAccessory().getInteractionModule().requestApplicationSelection(applicationInformations, localizationArray, new QuickChipAppSelectionListener(workflow));
    }

    @Override
    public boolean continueAfterIdentification(PaymentAccessory paymentAccessory, DefaultTransaction transaction) {
        ProcessingOptionsContainer processingOptions = workflow.getConfiguration().getProcessingOptionsContainer();
        // Processing continues only when the configured processing options allow this card's
        // scheme for its source.
        return processingOptions.isSchemeAllowed(transaction.getPaymentDetails().getScheme(), transaction.getPaymentDetails().getSource());
    }

    @Override
    public void identified(PaymentAccessory accessory, DefaultTransaction transaction) {
        // A card reported as identified here is turned back as a fallback with CARD_NOT_SUPPORTED.
        workflow.returnFallback(CardDetectionState.CARD_NOT_SUPPORTED);
    }

    @Override
    public void pinUpdate(PaymentAccessory accessory, DefaultTransaction transaction, PinInformation pinInformation, String[] localizedPinUpdateTexts) {
        // The localized PIN texts from the module are ignored, and entry is shown from the PIN
        // information alone.
        PaymentWorkflowHelper.displayPinEntry(accessory, pinInformation);
    }

    @Override
    public void cancel(PaymentAccessory paymentAccessory, DefaultTransaction transaction, AbstractCardProcessingModule.CancelReason cancelReason) {
        // The AAC tags are copied before any abort, whatever the reason.
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        PaymentWorkflowHelper.applyIccTags(iccWrapper.getDataAac(), transaction);

        // Each of the three known reasons maps to its own abort. Any other value leaves the
        // transaction untouched.
        switch (cancelReason) {
            case CARD_REMOVED:
                workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD);
                break;

            case USER_CANCELED:
                workflow.abortTransaction(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED);
                break;

            // UNKNOWN aborts without a specific status code, after logging a warning.
            case UNKNOWN:
                Log.w("QuickChipICCWorkflow", "cancelReason == UNKNOWN");
                workflow.abortTransaction();
                break;
        }
    }

    /**
     * Alternative card reports are ignored in this flow.
     */
    @Override
    public void alternativeCard(PaymentAccessory device, DefaultTransaction transaction, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {

    }

    @Override
    public void emvError(PaymentAccessory device, DefaultTransaction transaction, AbstractCardProcessingModule.EmvErrorType emvErrorType, AbstractCardProcessingModule.FallbackStatus fallbackStatus) {
        // The EMV error and fallback status are passed to the workflow unchanged.
        workflow.handleEmvError(emvErrorType, fallbackStatus);
    }
}
