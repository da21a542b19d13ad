package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.AbortTransactionHandler;
import io.mpos.accessories.miura.handlers.CardRemovalHandler;
import io.mpos.accessories.miura.handlers.DetectCardHandler;
import io.mpos.accessories.miura.handlers.NfcTransactionHandler;
import io.mpos.accessories.miura.handlers.OnlineAuthorizationHandler;
import io.mpos.accessories.miura.handlers.PinRequestHandler;
import io.mpos.accessories.miura.handlers.StartTransactionHandler;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.accessories.miura.handlers.callbacks.StartTransactionListenerAdapter;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;

/**
 * Card-processing steps for a Miura accessory. Each public method builds one chain handler with a
 * callback and queues it through addAndSetupChainHandler. The callback takes the handler off the
 * chain again when it finishes. The casts assume mAccessory is a MiuraPaymentAccessory.
 */
public class MiuraCardProcessingModule extends AbstractCardProcessingModule {
    /**
     * Assigned only by startNFCTransaction. It holds the handler of the latest NFC start and stays
     * null until the first one.
     */
    private NfcTransactionHandler nfcTransactionHandler;

    public MiuraCardProcessingModule(PaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * Detects a card on the given interfaces and signals the result to the listener.
     * @param interfaces interfaces to listen on
     * @param allowOptOut passed on to the card detection handler
     */
    @Override
    public void detectCardOnInterface(EnumSet interfaces, boolean allowOptOut, CardProcessingDetectCardListener listener) {
        // The callback removes this handler from the chain before it reports cancel, success or
        // failure. A null listener is allowed.
        DetectCardHandler detectCardHandler = new DetectCardHandler((MiuraPaymentAccessory)mAccessory, new MiuraCardProcessingModule$1(this, listener), interfaces, allowOptOut);
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(detectCardHandler);
    }

    /**
     * Start the transaction. The listener provides a set of callback methods, which are being called when the state of operation of the Miura device has changed.
     * @param transaction transaction to be processed
     * @param listener listener
     * @param transactionCounter transaction counter
     */
    @Override
    public void startTransaction(DefaultTransaction transaction, CardProcessingStartTransactionListener listener, Integer transactionCounter) {
        // The adapter wraps the listener together with the accessory. transactionCounter is not
        // passed on to the handler.
        StartTransactionListenerAdapter startTransactionListenerAdapter = new StartTransactionListenerAdapter(listener, (MiuraPaymentAccessory)mAccessory);
        StartTransactionHandler startTransactionHandler = new StartTransactionHandler((MiuraPaymentAccessory)mAccessory, transaction, startTransactionListenerAdapter);
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(startTransactionHandler);
    }

    /**
     * initiate a transaction with specific interfaces enabled
     * @param addInterfaces additional interfaces to enable
     */
    @Override
    public void startNFCTransaction(DefaultTransaction transaction, EnumSet addInterfaces, CardProcessingStartTransactionListener startTransactionListener) {
        StartTransactionListenerAdapter startTransactionListenerAdapter = new StartTransactionListenerAdapter(startTransactionListener, (MiuraPaymentAccessory)mAccessory);
        // Kept in a field so setNewTransaction can later swap the transaction on this running
        // handler.
        nfcTransactionHandler = new NfcTransactionHandler((MiuraPaymentAccessory)mAccessory, transaction, addInterfaces, startTransactionListenerAdapter);
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(nfcTransactionHandler);
    }

    /**
     * Precondition: startNFCTransaction must have run first, because it is the only place the
     * handler is assigned. The new transaction reaches only the most recent NFC handler.
     */
    @Override
    public void setNewTransaction(DefaultTransaction transaction){
        nfcTransactionHandler.setTransaction(transaction);
    }

    /**
     * accepts or declines the authorization result received by the server.
     * @param transaction transaction to be processed
     * @param onlineDialogSuccessful whether the online authorization succeeded
     * @param listener listener
     */
    @Override
    public void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, boolean onlineDialogSuccessful, final CardProcessingContinueTransactionListener listener) {
        OnlineAuthorizationHandler onlineAuthHandler = new OnlineAuthorizationHandler((MiuraPaymentAccessory)mAccessory, new MiuraCardProcessingModule$2(this, listener, transaction), onlineDialogSuccessful, transaction);
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(onlineAuthHandler);
    }

    /**
     * Aborts the transaction execution.
     * @param transaction transaction to be aborted
     * @param listener listener
     */
    @Override
    public void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener) {
        // The transaction must have payment details. Only NFC_ICC and NFC_MAGSTRIPE count as NFC;
        // every other source, null included, takes the non-NFC abort path.
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        boolean transactionIsNFC =  (source == PaymentDetailsSource.NFC_ICC  || source == PaymentDetailsSource.NFC_MAGSTRIPE);

        AbortTransactionHandler abortTransactionHandler = new AbortTransactionHandler((MiuraPaymentAccessory)mAccessory, transactionIsNFC, new MiuraCardProcessingModule$3(this, listener, transaction));
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(abortTransactionHandler);
    }

    /**
     * wait for card removal from accessory.
     * @param listener
     */
    @Override
    public void detectCardRemoval(final CardProcessingRemoveCardListener listener) {
        // Only this callback is wired to the removal handler. It reports success or failure and
        // tolerates a null listener.
        ChainOperationCallback removeCardListener = new MiuraCardProcessingModule$4(this, listener);
        new MiuraCardProcessingModule$5(this, listener);
        CardRemovalHandler cardRemovalHandler = new CardRemovalHandler((MiuraPaymentAccessory)mAccessory, removeCardListener);
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(cardRemovalHandler);
    }

    /**
     * requests PIN entry on the accessory
     * @param transaction transaction to be processed
     * @param bypassPossible allow pin bypass
     * @param listener listener
     */
    @Override
    public void requestPIN(final DefaultTransaction transaction, boolean bypassPossible, final CardProcessingRequestPINListener listener) {
        // The callback calls the listener without a null check, so listener must be non-null here.
        PinRequestHandler pinRequestHandler = new PinRequestHandler((MiuraPaymentAccessory)mAccessory, transaction, bypassPossible, new MiuraCardProcessingModule$6(this, listener, transaction));
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(pinRequestHandler);
    }
}
