/*
 * Handles customer interaction on the terminal for this accessory; in the shown code only DCC
 * currency selection sends anything to the terminal. requestDccSelection builds a
 * CurrencySelectionHandler, adds it to the handler chain and maps its transaction outcome
 * callbacks onto the DCC listener. Each callback removes the handler from the chain before
 * notifying that listener. Credit/debit selection always throws.
 */
package io.mpos.accessories.vipa.modules;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.accessories.vipa.VipaCommandSender;
import io.mpos.accessories.vipa.VipaPaymentAccessory;
import io.mpos.accessories.vipa.commands.CurrencySelectionHandler;
import io.mpos.accessories.vipa.commands.VipaHandler;
import io.mpos.accessories.vipa.operations.callbacks.TransactionOutcomeListener;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.accessories.modules.AbstractInteractionModule;
import io.mpos.shared.accessories.modules.listener.DccSelectionRequestListener;
import io.mpos.shared.accessories.modules.listener.InteractionApplicationSelectionListener;
import io.mpos.shared.accessories.modules.listener.InteractionConfirmationListener;
import io.mpos.shared.accessories.modules.listener.InteractionCreditDebitSelectionListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionAction;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

import java.util.List;

public class VipaInteractionModule extends AbstractInteractionModule {


    /**
     * Chain that runs handlers; the DCC handler is added here and removed again when its outcome
     * arrives.
     */
    final VipaAccessoryHandlerChain handlerChain;

    /**
     * Handed to the CurrencySelectionHandler so it can send commands to the terminal.
     */
    private final VipaCommandSender accessoryIo;

    public VipaInteractionModule(VipaPaymentAccessory accessory, VipaAccessoryHandlerChain chain, VipaCommandSender vipaAccessoryIo) {
        super(accessory);
        this.handlerChain = chain;
        accessoryIo = vipaAccessoryIo;

    }
    @Override
    public void requestConfirmation(InteractionConfirmationListener listener) {

    }

    @Override
    public void requestApplicationSelection(List applicationList, String[] appNameList, InteractionApplicationSelectionListener listener) {

    }

    @Override
    public void requestCreditDebitSelection(InteractionCreditDebitSelectionListener listener) {
        // Always throws rather than calling the listener, so callers must not offer this choice
        // for this accessory.
        throw new MposRuntimeException(ErrorType.INTERNAL_INCONSISTENCY, "Credit/Debit selection not supported for this accessory");
    }

    @Override
    public void continueWithAction(TransactionAction action, TransactionActionResponse response) {

    }

    @Override
    public void requestDccSelection(final Transaction transaction, final DccSelectionRequestListener dccSelectionRequestListener) {
        // Checked up front so a null listener fails at once, instead of later inside a callback
        // after the handler is already in the chain.
        if (dccSelectionRequestListener == null) {
            throw new IllegalArgumentException("DCC selection request listener cannot be null");
        }
        // The handler gets the transaction, the command sender and the accessory's locale. Its
        // outcome callbacks are reused as DCC choices: approved means the original currency,
        // declined the converted one, identified a timeout and alternative card an abort.
        CurrencySelectionHandler currencySelectionHandler = new CurrencySelectionHandler(transaction, accessoryIo, mAccessory.getLocale(), new TransactionOutcomeListener() {
            @Override
            public void onApproved(VipaHandler handler, Transaction transaction) {
                handlerChain.removeHandler(handler);
                dccSelectionRequestListener.originalSelected(transaction);
            }

            @Override
            public void onDeclined(VipaHandler handler, Transaction transaction) {
                handlerChain.removeHandler(handler);
                dccSelectionRequestListener.convertedSelected(transaction);
            }

            @Override
            public void onIdentified(VipaHandler handler, Transaction transaction) {
                handlerChain.removeHandler(handler);
                dccSelectionRequestListener.timeout(transaction);
            }

            @Override
            public void onAlternativeCard(VipaHandler handler, Transaction transaction) {
                handlerChain.removeHandler(handler);
                dccSelectionRequestListener.aborted(transaction);
            }

            // Unlike the other callbacks, failure passes on the transaction given to
            // requestDccSelection, not a transaction supplied by the handler.
            @Override
            public void onFailure(VipaHandler handler, MposError error) {
                handlerChain.removeHandler(handler);
                dccSelectionRequestListener.failure(transaction, error);
            }
        });
        // Returns straight after adding; the customer's choice is reported only through the
        // listener.
        handlerChain.addHandler(currencySelectionHandler);


    }
}
