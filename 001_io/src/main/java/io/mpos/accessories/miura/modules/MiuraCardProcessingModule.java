/*
 * Runs the card-processing steps of a Miura payment accessory: card detection, starting a contact
 * or NFC transaction, online authorization, abort, card removal and PIN entry. Each public method
 * builds a chain handler for the step, pairs it with a callback object and passes it to
 * addAndSetupChainHandler on the accessory, cast to MiuraPaymentAccessory. When a handler
 * finishes, its callback first removes that handler from the accessory's chain and then forwards
 * the outcome to the caller's listener. The module's own field holds only the most recent NFC
 * handler, so that setNewTransaction can later swap that handler's transaction.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.handlers.AbortTransactionHandler;
import io.mpos.accessories.miura.handlers.CardRemovalHandler;
import io.mpos.accessories.miura.handlers.ChainHandler;
import io.mpos.accessories.miura.handlers.DetectCardHandler;
import io.mpos.accessories.miura.handlers.NfcTransactionHandler;
import io.mpos.accessories.miura.handlers.OnlineAuthorizationHandler;
import io.mpos.accessories.miura.handlers.PinRequestHandler;
import io.mpos.accessories.miura.handlers.PinRequestResult;
import io.mpos.accessories.miura.handlers.StartTransactionHandler;
import io.mpos.accessories.miura.handlers.callbacks.CardDetectionCallback;
import io.mpos.accessories.miura.handlers.callbacks.ChainOperationCallback;
import io.mpos.accessories.miura.handlers.callbacks.StartTransactionListenerAdapter;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelBypassFailureListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;

public class MiuraCardProcessingModule extends AbstractCardProcessingModule {
    /**
     * Assigned by startNFCTransaction and read by setNewTransaction; each NFC start replaces the
     * previous reference.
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
        // The cast requires the accessory given to the constructor to be a MiuraPaymentAccessory,
        // or this call throws ClassCastException. The callback keeps a reference to this module so
        // it can reach mAccessory later and remove this handler from the chain.
        DetectCardHandler detectCardHandler = new DetectCardHandler((MiuraPaymentAccessory)mAccessory, new DetectCardCallback(this, listener), interfaces, allowOptOut);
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
        // Unlike the other operations, results travel through StartTransactionListenerAdapter and
        // not through a callback defined in this class, so no code here removes this handler from
        // the chain.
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
        // Kept in the field so that setNewTransaction can reach this same handler later.
        nfcTransactionHandler = new NfcTransactionHandler((MiuraPaymentAccessory)mAccessory, transaction, addInterfaces, startTransactionListenerAdapter);
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(nfcTransactionHandler);
    }

    @Override
    public void setNewTransaction(DefaultTransaction transaction){
        // Precondition: startNFCTransaction must already have run on this module, because until
        // then the field is null.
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
        // onlineDialogSuccessful is passed unchanged to the handler. The callback keeps the
        // transaction so it can hand it back to the listener on success or failure.
        OnlineAuthorizationHandler onlineAuthHandler = new OnlineAuthorizationHandler((MiuraPaymentAccessory)mAccessory, new OnlineAuthorizationCallback(this, listener, transaction), onlineDialogSuccessful, transaction);
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(onlineAuthHandler);
    }

    /**
     * Aborts the transaction execution.
     * @param transaction transaction to be aborted
     * @param listener listener
     */
    @Override
    public void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener listener) {
        // The transaction must already have payment details, because getSource is called on them
        // without a null check.
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        // The abort handler is told whether the card was read contactless. For example, a source
        // of NFC_MAGSTRIPE or NFC_ICC gives true, and any other source gives false.
        boolean transactionIsNFC =  (source == PaymentDetailsSource.NFC_ICC  || source == PaymentDetailsSource.NFC_MAGSTRIPE);

        AbortTransactionHandler abortTransactionHandler = new AbortTransactionHandler((MiuraPaymentAccessory)mAccessory, transactionIsNFC, new AbortTransactionCallback(this, listener, transaction));
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(abortTransactionHandler);
    }

    /**
     * wait for card removal from accessory.
     * @param listener
     */
    @Override
    public void detectCardRemoval(final CardProcessingRemoveCardListener listener) {
        ChainOperationCallback removeCardListener = new CardRemovalCallback(this, listener);
        new MiuraCardProcessingModule$5(this, listener);
        // The handler gets the CardRemovalCallback built above, which reports only the accessory
        // and carries no transaction.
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
        // bypassPossible goes to the handler unchanged. The callback has a separate bypass path,
        // so the listener can get success, cancel, bypass or failure.
        PinRequestHandler pinRequestHandler = new PinRequestHandler((MiuraPaymentAccessory)mAccessory, transaction, bypassPossible, new PinRequestCallback(this, listener, transaction));
        ((MiuraPaymentAccessory)mAccessory).addAndSetupChainHandler(pinRequestHandler);
    }

    /**
     * A callback for card detection operations.
     */
    static final class DetectCardCallback implements CardDetectionCallback {
        /**
         * May be null: each method below still removes the handler, then skips the listener.
         */
        private CardProcessingDetectCardListener detectCardListener;
        private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;

        DetectCardCallback(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, CardProcessingDetectCardListener listener) {
            this.module = module;
            this.detectCardListener = listener;
        }

        /**
         * remove detect card handler from the stack, call cancel Listener.
         */
        @Override
        public final void onDetectionCancelled(ChainHandler handler, AbstractCardProcessingModule.CancelReason reason) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            // The handler is removed before the listener is notified, so the chain never keeps a
            // finished detection handler, even when there is no listener.
            if (detectCardListener != null) {
                detectCardListener.cancel(module.mAccessory, reason);
            }
        }

        /**
         * card has been detected: remove card detection handler from chain and call success of listener
         */
        @Override
        public final void onCardDetected(ChainHandler handler, AbstractCardProcessingModule.CardType cardType, MagstripeInformation magstripeInformation) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (detectCardListener != null) {
                detectCardListener.success(module.mAccessory, cardType, magstripeInformation);
            }
        }

        /**
         * Same order for a failed detection: the handler is removed first, then the error is
         * forwarded.
         */
        @Override
        public final void onDetectionFailed(ChainHandler handler, MposError error) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (detectCardListener != null) {
                detectCardListener.failure(module.mAccessory, error);
            }
        }

    }

    /**
     * Turns the online-authorization handler's two outcomes into calls on the continue-transaction
     * listener, adding the transaction the callback was created with.
     */
    static final class OnlineAuthorizationCallback implements ChainOperationCallback {
        private CardProcessingContinueTransactionListener listener;
        private DefaultTransaction transaction;
        private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;


        OnlineAuthorizationCallback(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, CardProcessingContinueTransactionListener listener, DefaultTransaction transaction) {
            this.module = module;
            this.listener = listener;
            this.transaction = transaction;
        }

        @Override
        public final void onSucceeded(ChainHandler handler) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (listener != null) {
                listener.success(module.mAccessory, transaction);
            }
        }

        @Override
        public final void onFailed(ChainHandler handler, MposError error) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (listener != null) {
                listener.failure(module.mAccessory, transaction, error);
            }
        }
    }

    /**
     * Same pattern as the online-authorization callback, reporting to the abort listener with the
     * transaction being aborted.
     */
    static final class AbortTransactionCallback implements ChainOperationCallback {
        private CardProcessingAbortTransactionListener listener;
        private DefaultTransaction transaction;
        private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;

        AbortTransactionCallback(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, final CardProcessingAbortTransactionListener listener, DefaultTransaction transaction) {
            this.module = module;
            this.listener = listener;
            this.transaction = transaction;
        }

        @Override
        public final void onSucceeded(ChainHandler handler) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (listener != null) {
                listener.success(module.mAccessory, transaction);
            }
        }

        @Override
        public final void onFailed(ChainHandler handler, MposError error) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (listener != null) {
                listener.failure(module.mAccessory, transaction, error);
            }
        }
    }

    /**
     * Reports card removal to the listener with only the accessory and no transaction; a null
     * listener is skipped after the handler is removed.
     */
    static final class CardRemovalCallback implements ChainOperationCallback {
        private CardProcessingRemoveCardListener listener;
        private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;

        CardRemovalCallback(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, final CardProcessingRemoveCardListener listener) {
            this.module = module;
            this.listener = listener;
        }

        @Override
        public final void onSucceeded(ChainHandler handler) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (listener != null) {
                listener.success(module.mAccessory);
            }
        }

        @Override
        public final void onFailed(ChainHandler handler, MposError error) {
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(handler);
            if (listener != null) {
                listener.failure(module.mAccessory, error);
            }
        }
    }

    /**
     * Receives untyped Object arguments and casts them back. This assumes the handler passes
     * itself as the first argument and a PinRequestResult as the result.
     */
    static final class PinRequestCallback implements GenericOperationSuccessCancelBypassFailureListener {
        private io.mpos.accessories.miura.modules.MiuraCardProcessingModule module;
        private CardProcessingRequestPINListener pinListener;
        private DefaultTransaction transaction;

        PinRequestCallback(io.mpos.accessories.miura.modules.MiuraCardProcessingModule module, CardProcessingRequestPINListener pinListener, DefaultTransaction transaction) {
            this.module = module;
            this.pinListener = pinListener;
            this.transaction = transaction;
        }

        @Override
        public final void onOperationSuccess(Object o, Object result) {
            // If the arguments are not a PinRequestHandler and a PinRequestResult, these casts
            // throw ClassCastException before the handler is removed.
            PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
            PinRequestResult pinInfo = (PinRequestResult)result;
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
            // pinListener is called without a null check, so requestPIN needs a non-null listener.
            // The PIN block, key serial number, format and length are passed on exactly as the
            // result holds them.
            pinListener.success(module.mAccessory, transaction, pinInfo.getEncryptedPinBlock(), pinInfo.getKeySerialNumber(), pinInfo.getPinFormat(), pinInfo.getPinLength());
        }

        @Override
        public final void onOperationCancel(Object o) {
            PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
            // Cancel and bypass both remove the handler, then report with the transaction only and
            // no PIN data.
            pinListener.cancel(module.mAccessory, transaction);
        }

        @Override
        public final void onOperationBypass(Object o) {
            PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
            pinListener.bypass(module.mAccessory, transaction);
        }

        @Override
        public final void onOperationFailure(Object o, MposError error) {
            PinRequestHandler pinRequestHandler = (PinRequestHandler)o;
            ((MiuraPaymentAccessory)module.mAccessory).removeChainHandler(pinRequestHandler);
            pinListener.failure(module.mAccessory, transaction, error);
        }
    }
}
