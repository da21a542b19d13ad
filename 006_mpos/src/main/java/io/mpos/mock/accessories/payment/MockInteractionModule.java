/*
 * Simulates the interaction steps of a payment accessory for testing. Confirmations and DCC
 * choices are answered at once: confirmation always with YES, DCC according to the shared mock
 * configuration. Application and credit/debit selection instead store the caller's listener and
 * ask the accessory's workflow interaction for a transaction action. When the answer arrives
 * through continueWithAction, the matching handler passes it to the stored listener. A request
 * must therefore come before its continueWithAction; if no request has stored a listener yet, the
 * handler does nothing with the response.
 */
package io.mpos.mock.accessories.payment;

import io.mpos.mock.defaults.DefaultMockConfiguration;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.InteractionResult;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionDccSelectionListener;
import io.mpos.shared.transactions.actionresponse.TransactionActionApplicationSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionCreditDebitSelectionResponse;
import io.mpos.shared.transactions.actionresponse.TransactionActionDccSelectionResponse;
import io.mpos.shared.transactions.actionsupport.DefaultApplicationSelectionTransactionActionSupport;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public class MockInteractionModule extends AbstractInteractionModule {

    /**
     * Listeners stay set after use, so a later response of the same kind reaches the listener of
     * the most recent request.
     */
    InteractionApplicationSelectionListener applicationSelectionListener;
    InteractionCreditDebitSelectionListener creditDebitSelectionListener;
    InteractionDccSelectionListener dccSelectionListener;
    /**
     * The applications offered in the last requestApplicationSelection, handed back together with
     * the chosen one.
     */
    List<ApplicationInformation> applicationInformation;
    /**
     * Read at each requestDccSelection, so the behavior the configuration holds at call time
     * decides the DCC answer.
     */
    MockConfiguration configuration = DefaultMockConfiguration.getInstance();

    public MockInteractionModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void requestConfirmation(InteractionConfirmationListener listener ) {
        // always confirm
        listener.success(mAccessory, InteractionResult.YES);
    }

    @Override
    public void requestApplicationSelection(List<ApplicationInformation> applicationInformation, String[] availableApplicationFilters, InteractionApplicationSelectionListener interactionApplicationSelectionListener) {
        this.applicationSelectionListener = interactionApplicationSelectionListener;
        this.applicationInformation = applicationInformation;

        // Wraps the offered applications and filters so whoever receives the APPLICATION_SELECTION
        // action can present the choices.
        DefaultApplicationSelectionTransactionActionSupport applicationSelectionTransactionActionSupport = new DefaultApplicationSelectionTransactionActionSupport(
                applicationInformation, availableApplicationFilters);
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.APPLICATION_SELECTION, applicationSelectionTransactionActionSupport);
    }

    @Override
    public void requestCreditDebitSelection(InteractionCreditDebitSelectionListener interactionCreditDebitSelectionListener) {
        this.creditDebitSelectionListener = interactionCreditDebitSelectionListener;
        // Credit/debit selection needs no extra data, so the action is requested with null
        // support.
        mAccessory.getWorkflowInteraction().requestAction(TransactionAction.CREDIT_DEBIT_SELECTION, null);
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // Each response is cast to the class tied to its action, so a response of another class
        // for these actions throws ClassCastException. Actions not handled here go to the base
        // class.
        switch (action) {
            case APPLICATION_SELECTION:
                handleApplicationSelection((TransactionActionApplicationSelectionResponse) response);
                break;
            case CREDIT_DEBIT_SELECTION:
                handleCreditDebitSelection((TransactionActionCreditDebitSelectionResponse) response);
                break;
            case DCC_SELECTION:
                handleDccSelection((TransactionActionDccSelectionResponse) response);
                break;
            default:
                super.continueWithAction(action, response);
                break;
        }
    }

    @Override
    public void requestDccSelection(Transaction transaction, DccSelectionRequestListener listener) {
        if (listener != null) {
            // A null behavior, like any unmatched value, falls back to keeping the original
            // currency.
            if (configuration.getDccSelectionBehavior() != null) {
                switch (configuration.getDccSelectionBehavior()) {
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
            // Fails immediately because there is no other way to deliver the DCC result.
            throw new IllegalArgumentException("DCC selection request listener cannot be null");
        }
    }

    private void handleApplicationSelection(TransactionActionApplicationSelectionResponse applicationSelectionResponse) {
        if (applicationSelectionListener != null) {
            // Passes both the full offered list and the application chosen in the response.
            applicationSelectionListener.success(mAccessory, applicationInformation, applicationSelectionResponse.getApplicationInformation() );
        }
    }

    private void handleCreditDebitSelection(TransactionActionCreditDebitSelectionResponse creditDebitSelectionResponse) {
        if (creditDebitSelectionListener != null) {
            creditDebitSelectionListener.success(mAccessory, creditDebitSelectionResponse.getType());
        }
    }

    private void handleDccSelection(TransactionActionDccSelectionResponse dccSelectionResponse) {
        if (dccSelectionListener != null) {
            dccSelectionListener.success(mAccessory, dccSelectionResponse.getSelected());
        }
    }

}
