/*
 * Simulates cardholder interaction for a mock payment accessory. Confirmation and DCC selection
 * answer at once on the caller's thread: confirmation always with YES, and DCC according to the
 * configured DCC behavior. Application and credit/debit selection take two steps. The request
 * stores the listener (and, for applications, the offered list) and raises a transaction action
 * through the accessory's workflow interaction. The answer then comes back through
 * continueWithAction, which routes the response to the stored listener by action type. A selection
 * response handled by continueWithAction goes to whichever listener the latest matching request
 * stored; with none stored, it is dropped.
 */
package io.mpos.mock.accessory.cardprocessing;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.mock.accessories.DefaultMockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public final class MockInteractionModule extends AbstractInteractionModule {
    /**
     * Overwritten by each application selection request and read later by continueWithAction.
     */
    private InteractionApplicationSelectionListener applicationSelectionListener;
    private InteractionCreditDebitSelectionListener creditDebitSelectionListener;
    /**
     * Kept so the success callback can receive the full offered list alongside the chosen entry.
     */
    private List<ApplicationInformation> applicationInformationList;
    /**
     * Shared singleton, consulted on every DCC request.
     */
    private MockConfiguration configuration = DefaultMockConfiguration.getInstance();


    public MockInteractionModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void requestConfirmation(InteractionConfirmationListener listener) {
        // No workflow action is raised; the answer is given before this method returns.
        listener.success(mAccessory, InteractionResult.YES);
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> list, String[] strings, InteractionApplicationSelectionListener listener) {
        this.applicationSelectionListener = listener;
        this.applicationInformationList = list;
        // Wraps the offered applications and strings into the support object sent with the action.
        // The user's choice returns through continueWithAction.
        DefaultApplicationSelectionTransactionActionSupport applicationSelectionTransactionActionSupport = new DefaultApplicationSelectionTransactionActionSupport(list, strings);

        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, applicationSelectionTransactionActionSupport);
    }

    @Override
    public void requestCreditDebitSelection(InteractionCreditDebitSelectionListener listener) {
        this.creditDebitSelectionListener = listener;
        // Credit/debit selection sends no support object with the action.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        if(action == TransactionAction.APPLICATION_SELECTION) {
            // The cast assumes the response type matches the action; any other response type
            // throws ClassCastException.
            TransactionActionApplicationSelectionResponse applicationSelectionResponse = (TransactionActionApplicationSelectionResponse)response;
            if(this.applicationSelectionListener != null) {
                this.applicationSelectionListener.success(mAccessory, this.applicationInformationList, applicationSelectionResponse.getApplicationInformation());
            }
        } else if(action == TransactionAction.CREDIT_DEBIT_SELECTION) {
            // The same cast assumption applies here for credit/debit responses.
            TransactionActionCreditDebitSelectionResponse creditDebitSelectionResponse = (TransactionActionCreditDebitSelectionResponse)response;
            if(this.creditDebitSelectionListener != null) {
                this.creditDebitSelectionListener.success(mAccessory, creditDebitSelectionResponse.getType());
            }
        } else {
            // Actions other than the two selections fall through to the base class handling.
            super.continueWithAction(action, response);
        }
    }


    @Override
    public void requestDccSelection(Transaction transaction, DccSelectionRequestListener listener) {
        if(listener != null) {
            // A null behavior falls back to keeping the original currency, as does any value
            // without its own case below.
            if(configuration.getDccSelectionBehavior() != null) {
                switch(configuration.getDccSelectionBehavior()) {
                    case ORIGINAL_SELECTED:
                        listener.originalSelected(transaction);
                        break;
                    case CONVERTED_SELECTED:
                        listener.convertedSelected(transaction);
                        break;
                    case ABORTED:
                        listener.aborted(transaction);
                        break;
                    default:
                        listener.originalSelected(transaction);
                }
            } else {
                listener.originalSelected(transaction);
            }
        } else {
            // A null listener is rejected because the chosen outcome would have nowhere to go.
            throw new IllegalArgumentException("DCC selection request listener cannot be null");
        }
    }
}
