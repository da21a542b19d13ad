/*
 * Mock interaction module that confirms every request with YES at once and routes application and
 * credit/debit selection through the accessory's workflow interaction. A selection request stores
 * its listener, and for applications the offered list, in fields, then raises a transaction
 * action; the answer comes back later through continueWithAction, which checks the action type and
 * hands the response to the stored listener. DCC selection always throws.
 */
package io.mpos.mock.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public class MockInteractionModule extends AbstractInteractionModule {

    /**
     * Set by the latest matching request and read when its response arrives; a newer request
     * replaces the older listener, and nothing here clears these fields after use.
     */
    InteractionApplicationSelectionListener applicationSelectionListener;
    InteractionCreditDebitSelectionListener creditDebitSelectionListener;
    List<ApplicationInformation> applicationInformations;

    public MockInteractionModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void requestConfirmation(final InteractionConfirmationListener listener) {
        listener.success(mAccessory, InteractionResult.YES);
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> applicationInformation, String[] message, InteractionApplicationSelectionListener listener) {
        applicationSelectionListener = listener;
        applicationInformations = applicationInformation;
        // The support object carries the options and message to whoever handles
        // APPLICATION_SELECTION; the choice must come back as a
        // TransactionActionApplicationSelectionResponse.
        DefaultApplicationSelectionTransactionActionSupport support = new DefaultApplicationSelectionTransactionActionSupport(applicationInformation, message);
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, support);
    }

    @Override
    public void requestCreditDebitSelection(InteractionCreditDebitSelectionListener listener) {
        creditDebitSelectionListener = listener;
        // No support data is sent for this action, so the handler gets null and answers with a
        // TransactionActionCreditDebitSelectionResponse carrying the chosen type.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }

    /**
     * This mock has no DCC, as with the generic module on devices without it.
     */
    @Override
    public void requestDccSelection(Transaction transaction, DccSelectionRequestListener listener) {
        throw new UnsupportedOperationException("Not able to request DCC selection on unsupported device.");
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {

        if(action == TransactionAction.APPLICATION_SELECTION) {
            // The cast requires the response to match the action; a response of another type
            // throws ClassCastException before any listener is called.
            TransactionActionApplicationSelectionResponse applicationSelection = (TransactionActionApplicationSelectionResponse)response;
            handleApplicationSelectionResponse(applicationSelection);
        } else if(action == TransactionAction.CREDIT_DEBIT_SELECTION) {
            TransactionActionCreditDebitSelectionResponse creditDebitSelection = (TransactionActionCreditDebitSelectionResponse)response;
            handleCreditDebitSelectionResponse(creditDebitSelection);
        } else{
            // Any other action goes to the base class, so only these two are answered by this
            // mock.
            super.continueWithAction(action, response);
        }
    }

    private void handleApplicationSelectionResponse(TransactionActionApplicationSelectionResponse applicationSelection) {
        // If no selection was requested yet the listener is null and the response is dropped;
        // otherwise the listener gets both the full offered list and the single choice.
        if(applicationSelectionListener != null) {
            applicationSelectionListener.success(mAccessory, applicationInformations, applicationSelection.getApplicationInformation());
        }
    }

    private void handleCreditDebitSelectionResponse(TransactionActionCreditDebitSelectionResponse creditDebitSelectionResponse) {
        if(creditDebitSelectionListener != null) {
            creditDebitSelectionListener.success(mAccessory, creditDebitSelectionResponse.getType());
        }

    }
}
