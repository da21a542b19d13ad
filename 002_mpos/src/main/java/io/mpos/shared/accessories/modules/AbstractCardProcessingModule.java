/*
 * Declares the card processing operations of a payment accessory. These are detecting a card on
 * chosen interfaces or its removal, running a contact or NFC transaction, continuing after online
 * authorization, aborting, replacing the transaction and requesting a PIN. Results come back
 * through the listener arguments rather than return values. The nested enums name card types,
 * reader interfaces, cancel reasons, fallback status and kinds of EMV error.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.transactions.DefaultTransaction;

import java.util.EnumSet;

public abstract class AbstractCardProcessingModule extends AbstractModule {

    public enum CardType {
        UNKNOWN, MAGSTRIPE, ICC, EMV
    }

    public enum ActiveInterface {
        MAGSTRIPE, ICC, NFC
    }

    public enum CancelReason {
        UNKNOWN, CARD_REMOVED, USER_CANCELED, USER_OPTED_OUT, NFC_TIMED_OUT
    }

    public enum FallbackStatus {
        UNKNOWN, ALLOWED, NOT_ALLOWED
    }

    public enum EmvErrorType {
        UNKNOWN, CARD_NOT_RESPONDING, CARD_ICC_ERROR, CARD_NOT_SUPPORTED, INTERFACE_DISABLED, INTERFACE_SWITCH_TO_ICC_MSR_REQUIRED, INTERFACE_SWITCH_TO_ICC_REQUIRED
    }

    public AbstractCardProcessingModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    /**
     * ifaces chooses which readers to watch. For example, EnumSet.of(MAGSTRIPE, ICC) leaves NFC
     * off. The effect of forceDetection is left to each implementation.
     */
    public abstract void detectCardOnInterface(final EnumSet<ActiveInterface> ifaces, boolean forceDetection, final CardProcessingDetectCardListener cardProcessingDetectCardListener);

    public abstract void detectCardRemoval(final CardProcessingRemoveCardListener cardProcessingRemoveCardListener);

    /**
     * timeoutInSecs is a boxed Integer, so callers can pass null, and each subclass decides what
     * null means.
     */
    public abstract void startTransaction(DefaultTransaction transaction, CardProcessingStartTransactionListener listener, Integer timeoutInSecs);

    public abstract void startNFCTransaction(DefaultTransaction transaction, final EnumSet<ActiveInterface> ifaces, final CardProcessingStartTransactionListener listener);

    /**
     * authorized carries the outcome of the online authorization into the continued card flow.
     */
    public abstract void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, boolean authorized, final CardProcessingContinueTransactionListener listener);

    /**
     * Continues the transaction with the selected DCC. Does nothing by default.
     */
    public void continueTransactionWithDccSelection(final DefaultTransaction transaction, CardProcessingContinueTransactionListener listener) { }

    // Does nothing by default; subclasses override where supported.
    public void continueTransactionWithAppSelection(DefaultTransaction transaction, ApplicationInformation applicationInformation, GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction> listener) {}

    public abstract void abortTransaction(final DefaultTransaction transaction, final CardProcessingAbortTransactionListener propagateFailureActionListener);

    public abstract void setNewTransaction(DefaultTransaction transaction);

    /**
     * alreadyFailed marks a repeated PIN request that follows a failed attempt.
     */
    public abstract void requestPIN(DefaultTransaction transaction, boolean alreadyFailed, CardProcessingRequestPINListener listener);
}
