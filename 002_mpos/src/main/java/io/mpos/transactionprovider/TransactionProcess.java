package io.mpos.transactionprovider;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposRuntimeException;
import io.mpos.internal.abort.DisplayLineHelper;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

/**
 * A TransactionProcess is the interface allowing to retrieve information about the state of a transaction as well
 * as to progress the state of the transaction (e.g. by signing on the terminal).
 *
 */
public interface TransactionProcess {

    /**
     * This method can be used to signal the TransactionProcess that a signature for the transaction has been provided
     * on an external receipt / display.
     */
    void continueWithCustomerSignatureOnReceipt();


    /**
     * This method can be used to signal the TransactionProcess that a signature for the transaction has been provided.
     * If the signature has been rejected, signatureDeclined must be set to true.
     */
    void continueWithCustomerSignature(byte[] image, boolean signatureDeclined);

    /**
     * This method can be used to signal the TransactionProcess that a signature for the transaction has been provided.
     * If the signature has been rejected, signatureDeclined must be set to true.
     * The bitmap is turned into bytes and handled by the byte array overload.
     */
    default void continueWithCustomerSignature(Bitmap image, boolean signatureDeclined) {
        continueWithCustomerSignature(DisplayLineHelper.bitmapToBytes(image), signatureDeclined);
    }


    /**
     * This method can be used to signal the TransactionProcess that the customer identity has been verified.
     */
    void continueWithCustomerIdentityVerified(boolean success);


    /**
     * This method can be used to signal the TransactionProcess that the merchant has selected an application.
     *
     * @param applicationInformation the selected option
     */
    void continueWithSelectedApplication(ApplicationInformation applicationInformation);


    /**
     * Continues the credit/debit selection with credit, forcing the processing of the transaction on the credit
     * network of dual brands.
     */
    void continueCreditDebitSelectionWithCredit();


    /**
     * Continues the credit/debit selection with debit, forcing the processing of the transaction on the debit
     * network of dual brands.
     */
    void continueCreditDebitSelectionWithDebit();


    /**
     * Continues the DCC selection with the original amount. Processes without a DCC selection
     * step reject it.
     */
    default void continueDccSelectionWithOriginalAmount() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueDccSelectionWithOriginalAmount() should not be called in this process.");
    }


    /**
     * Continues the DCC selection with the converted amount. Processes without a DCC selection
     * step reject it.
     */
    default void continueDccSelectionWithConvertedAmount() {
        throw new MposRuntimeException(ErrorType.PARAMETER_INVALID, "Method continueDccSelectionWithConvertedAmount() should not be called in this process.");
    }


    /**
     * This method provides a copy of the current state of the transaction being processed.
     *
     * @return an instance of the transaction being processed
     */
    Transaction getTransaction();


    /**
     * This method returns the accessory currently used for processing the transaction.
     *
     * @return the accessory currently used for processing the transaction.
     */
    Accessory getAccessory();


    /**
     * This method returns information regarding the status of the transaction.
     *
     * @return the instance of {@link TransactionProcessDetails} with further information regarding the transaction
     */
    TransactionProcessDetails getDetails();

    /**
     * Returns if the current transaction process can be aborted. Aborting the transaction process is possible up to a point where the transaction process
     * is committing to the processing host (in such a case, <tt>canBeAborted()</tt> will return <tt>false</tt>.
     */
    boolean canBeAborted();


    /**
     * Return<tt>true</tt> if the request was accepted. Transaction abort requests are not processed immediately. <tt>true</tt> return value
     * means an accepted abort request. This is not a guarantee that the transaction is going to be aborted, but that the abort request is processed
     * by the provider.
     *
     * @return <tt>true</tt> if the abort request was accepted. Returned value does not mean that the transaction was stopped yet.
     * @see #canBeAborted()
     */
    boolean requestAbort();

    /**
     * Removes all {@link TransactionProcessListener}s that have been set previously.
     */
    void removeTransactionProcessListener();

    /**
     * Removes all previously set {@link TransactionProcessListener}s and sets the given one.
     * @param listener - the {@link TransactionProcessListener} to set.
     */
    void setTransactionProcessListener(TransactionProcessListener listener);

}
