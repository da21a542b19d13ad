package io.mpos.transactionprovider;

import io.mpos.accessories.Accessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

/**
 * Handle to a running transaction. The continue methods answer the matching callbacks on
 * TransactionProcessListener.
 */
public interface TransactionProcess {

    // Methods for continuing during the interactive parts

    void continueWithCustomerSignatureOnReceipt();

    /**
     * Answers onCustomerSignatureRequired.
     */
    void continueWithCustomerSignature(byte[] signature, boolean rejected);

    /**
     * Answers onCustomerVerificationRequired.
     */
    void continueWithCustomerIdentityVerified(boolean result);

    /**
     * Answers onApplicationSelectionRequired.
     */
    void continueWithSelectedApplication(ApplicationInformation selectedApplication);

    void continueCreditDebitSelectionWithCredit();

    void continueCreditDebitSelectionWithDebit();

    /**
     * Both DCC methods answer onDccSelectionRequired.
     */
    void continueDccSelectionWithOriginalAmount();

    void continueDccSelectionWithConvertedAmount();

    // Getters

    /**
     * @return transaction object of the TransactionProcess
     */
    Transaction getTransaction();

    /**
     * @return the accessory which is used in the TransactionProcess
     */
    Accessory getAccessory();

    /**
     * @return details of the current TransactionProcess
     */
    TransactionProcessDetails getDetails();

    // Aborting

    /**
     * Tells whether the TransactionProcess can currently be aborted or not.
     *
     * @return true if can be aborted, otherwise false
     */
    boolean canBeAborted();

    /**
     * Requests the TransactionProcess to be aborted.
     *
     * @return if the attempt to abort went through
     */
    boolean requestAbort();

    // Listener management

    void removeTransactionProcessListener();

    /**
     * The listener is set rather than added, and removal takes no argument.
     */
    void setTransactionProcessListener(TransactionProcessListener processListener);
}
