/*
 * Builds card-present processes in ONLINE mode for gift card transactions, in one of two ways. The
 * first starts from new transaction parameters. The second starts from an existing transaction and
 * passes on only its identifier. Both pass null for the same two other constructor arguments and
 * create a new process on each call.
 */
package io.mpos.internal.process.giftcard;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.process.CardPresentTransactionProcess;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.AccessoryModule;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;

/**
 * Processes for the gift card transactions (activation, balance inquiry, cashout and gift card
 * charge). They run as card-present processes; the transaction parameters choose the workflow.
 */
public class SpecialProcessFactory {

    public StartableTransactionProcess createProcess(ProcessTracker tracker, DefaultProvider provider, AccessoryModule accessoryModule,
                                                     TransactionParameters transactionParameters, AccessoryParameters accessoryParameters,
                                                     TransactionProcessListener listener) {
        // The parameters fill the fifth argument and the last, identifier argument is null.
        return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, tracker, transactionParameters,
                accessoryParameters, null, listener, null);
    }

    /**
     * Continues a registered gift card transaction, looked up by its identifier.
     */
    public StartableTransactionProcess createProcessForTransaction(ProcessTracker tracker, DefaultProvider provider, AccessoryModule accessoryModule,
                                                                   Transaction referencedTransaction, AccessoryParameters accessoryParameters,
                                                                   TransactionProcessListener listener) {
        // The roles swap here: the parameters argument is null and the referenced transaction's
        // identifier is last. A null referenced transaction throws NullPointerException on
        // getIdentifier.
        return new CardPresentTransactionProcess(provider, TransactionMode.ONLINE, accessoryModule, tracker, null,
                accessoryParameters, null, listener, referencedTransaction.getIdentifier());
    }
}
