/*
 * Defines the contract for user interaction on a payment accessory: asking for a confirmation, an
 * EMV application choice and a credit or debit choice. Each answer comes back through the listener
 * passed with the request. Subclasses that hand a request on to the workflow receive its answer
 * later through continueWithAction.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public abstract class AbstractInteractionModule extends AbstractModule {

    public AbstractInteractionModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    public abstract void requestConfirmation(InteractionConfirmationListener cardProcessingConfirmationListener);

    /**
     * The list holds the applications offered for the choice and the text is shown with it. The
     * listener receives the chosen entry.
     */
    public abstract void requestApplicationSelection(List<ApplicationInformation> applications, String[] text, InteractionApplicationSelectionListener interactionApplicationSelectionListener);

    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {
        // Does nothing by default; subclasses handle the actions they requested.
    }

    public abstract void requestCreditDebitSelection(final InteractionCreditDebitSelectionListener interactionCreditDebitSelectionListener);
}
