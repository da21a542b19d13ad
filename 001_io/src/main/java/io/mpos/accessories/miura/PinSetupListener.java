/*
 * Eighth step of the connect setup chain: once PIN updates are attached it shows the idle screen,
 * whose result decides the whole setup. Later PIN events drive the accessory's pinEntryActive and
 * pinVerified flags, move a contactless charge workflow to awaiting PIN, and are posted on the
 * event bus as PIN display updates with a status and digit count. A failure ends the chain through
 * the final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.workflows.DefaultTransactionWorkflow;
import io.mpos.shared.workflows.PaymentNFCChargeWorkflow;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.transactions.TransactionState;

final class PinSetupListener implements AccessoryPinUpdateListener
{
    private SuccessFailureListener listener;

    PinSetupListener(MiuraPaymentAccessory paymentAccessory, SuccessFailureListener listener)
    {
        accessory = paymentAccessory;
        this.listener = listener;
    }

    public final void success(Accessory accessory)
    {
        // The idle screen step reports to the final listener, so its result completes or fails the
        // connect.
        this.accessory.mDisplayModule.displayIdleScreen(new IdleScreenSetupListener(this.accessory, listener));
    }

    public final void failure(Accessory accessory, MposError error)
    {
        listener.onFailure(error);
    }

    public final void update(Accessory eventAccessory, AccessoryPinEvent event, int pinDigits)
    {
        // Only events other than ENTRY_COMPLETED and ENTRY_ERROR enter this block, so those two
        // produce no workflow update and no bus event.
        if(!AccessoryPinEvent.ENTRY_COMPLETED.equals(event) && !AccessoryPinEvent.ENTRY_ERROR.equals(event))
        {
            // Unwraps the transaction workflow; only when its inner workflow is a contactless
            // charge is the state moved to IN_PAYMENT and AWAITING_PIN, and this happens on every
            // such PIN event.
            WorkflowInteraction workflowInteraction = accessory.getWorkflowInteraction();
            if(workflowInteraction != null && (workflowInteraction instanceof DefaultTransactionWorkflow))
            {
                DefaultTransactionWorkflow defaultTransactionWorkflow = (DefaultTransactionWorkflow)workflowInteraction;
                workflowInteraction = defaultTransactionWorkflow.getWorkflowInteraction();
                if(workflowInteraction != null && (workflowInteraction instanceof PaymentNFCChargeWorkflow))
                {
                    PaymentNFCChargeWorkflow paymentNfcChargeWorkflow = (PaymentNFCChargeWorkflow)workflowInteraction;
                    paymentNfcChargeWorkflow.updateInternalWorkflowState(PaymentWorkflowState.IN_PAYMENT, TransactionState.AWAITING_PIN);
                }
            }
        PinInformationStatus pinInformationStatus = null;
        switch (event)
        {
            case ENTRY_COMPLETED:
            case ENTRY_ERROR:
                accessory.pinEntryActive = false;
                pinInformationStatus = PinInformationStatus.UPDATED;
                break;

            case LAST_TRY:
                pinInformationStatus = PinInformationStatus.LAST_TRY;
                break;

            // OK ends entry and sets pinVerified, which
            // extractNfcCustomerVerificationDetailedFromIccData reads when no CVM result tag is
            // found.
            case OK:
                pinInformationStatus = PinInformationStatus.COMPLETED;
                accessory.pinEntryActive = false;
                accessory.pinVerified = true;
                break;

            // The first digit change while entry is not active starts a new entry and clears
            // pinVerified; later ones report UPDATED. E.g. three digit changes report STARTED,
            // UPDATED, UPDATED.
            case UNKNOWN:
            case DIGITS_CHANGED:
                if(!accessory.pinEntryActive)
                {
                    accessory.pinVerified = false;
                    accessory.pinEntryActive = true;
                    pinInformationStatus = PinInformationStatus.STARTED;
                } else
                {
                    pinInformationStatus = PinInformationStatus.UPDATED;
                }
                break;

            // INCORRECT leaves pinEntryActive set, so the next digit change reports UPDATED rather
            // than STARTED.
            case INCORRECT:
                pinInformationStatus = PinInformationStatus.INCORRECT;
                break;
        }

        // The digit count is passed on exactly as the status module reported it.
        DefaultPinInformation defaultPinInformation = new DefaultPinInformation(pinInformationStatus, pinDigits);
        BusProvider.getInstance().post(new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(eventAccessory, defaultPinInformation)));
        }
    }

    private MiuraPaymentAccessory accessory;
}
