/*
 * Declares the handle a caller holds for a running transaction. It exposes the transaction, the
 * accessory and the process details, answers and requests aborts, and swaps its listener. Its
 * continueWith methods answer the requests that TransactionProcessListener passes to the caller.
 */
package io.mpos.transactionprovider;

import android.graphics.Bitmap;

import io.mpos.accessories.Accessory;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

public interface TransactionProcess {

    void continueWithCustomerSignatureOnReceipt();

    void continueWithCustomerSignature(byte[] signatureData, boolean onReceipt);

    void continueWithCustomerSignature(Bitmap signatureImage, boolean onReceipt);

    void continueWithCustomerIdentityVerified(boolean isVerified);

    void continueWithSelectedApplication(ApplicationInformation applicationInformation);

    Transaction getTransaction();

    Accessory getAccessory();

    TransactionProcessDetails getDetails();

    boolean canBeAborted();

    boolean requestAbort();

    void removeTransactionProcessListener();

    void setTransactionProcessListener(TransactionProcessListener listener);
}
