/*
 * Contract for modules that ask the accessory for user choices: confirmation, payment application,
 * credit or debit account, and DCC currency. Results come back asynchronously through the listener
 * given to each request.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public abstract class AbstractInteractionModule extends AbstractModule {

    public AbstractInteractionModule(PaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * Requests a confirmation from the accessory.
     *
     * @param listener the {@link InteractionConfirmationListener}
     */
    public abstract void requestConfirmation(InteractionConfirmationListener listener);

    public abstract void requestApplicationSelection(List<ApplicationInformation> applications, String[] title, InteractionApplicationSelectionListener listener);

    public abstract void requestCreditDebitSelection(InteractionCreditDebitSelectionListener listener);

    /**
     * The transaction given here is the one the generic implementation passes back to the listener
     * with the original or converted choice.
     */
    public abstract void requestDccSelection(Transaction transaction, DccSelectionRequestListener listener);

    /**
     * Receives the answer to a requested action; the default ignores it, so a subclass that issues
     * requests must override this to complete them.
     */
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) { }
}
