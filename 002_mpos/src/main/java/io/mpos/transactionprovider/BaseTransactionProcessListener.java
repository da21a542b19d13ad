package io.mpos.transactionprovider;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * An abstract base class for TransactionProcessListeners.
 *
 */
public abstract class BaseTransactionProcessListener implements TransactionProcessWithRegistrationListener {

    /**
     * This method is called when the transaction has been registered and provides the transaction created by the process.
     *
     * @param process an instance of the transaction process creating the transaction
     * @param transaction the transaction created by the process
     */
    @Override
    public void onRegistered(TransactionProcess process, Transaction transaction) {
        // default implementation does nothing
    }

    /**
     * This method returns information regarding the status of the transaction processing.
     * Clients of a transaction process should add a TransactionProcessListener to each process immediately after
     * creation, otherwise they may miss important information.
     *
     * @param process an instance of the transaction process
     * @param transaction the transaction processed
     * @param details instance of {@link TransactionProcessDetails} with further information regarding the status
     *                of the transaction processing
     */
    @Override
    public abstract void onStatusChanged(TransactionProcess process, Transaction transaction, TransactionProcessDetails details);




    /**
     * This method is called when a customer signature is necessary for performing the transaction. To continue the
     * transaction signal the process that the signature has been provided
     * {@link TransactionProcess#continueWithCustomerSignature(Bitmap, boolean) continueWithCustomerSignature}.
     * If you want to print the receipt on a printer you can do that here. Do not forget to call
     * {@link TransactionProcess#continueWithCustomerSignatureOnReceipt()}  to continue processing the transaction.
     *
     * @param process an instance of the transaction process
     * @param transaction the transaction being processed
     */
    @Override
    public void onCustomerSignatureRequired(TransactionProcess process, Transaction transaction) {
        // default implementation does nothing
    }


    /**
     * This method is called when customer verification is required. Continue by calling
     * {@link TransactionProcess#continueWithCustomerIdentityVerified(boolean)}
     * after verifying the customer's identity.
     *
     * @param process an instance of the transaction process
     * @param transaction the transaction being proccessed
     */
    @Override
    public void onCustomerVerificationRequired(TransactionProcess process, Transaction transaction) {
        // default implementation does nothing
    }


    /**
     * This method is called when the user of the paying device needs to select one from more than one possible payment
     * applications.
     *
     * @param process an instance of the transaction process
     * @param transaction the transaction being processed
     * @param applications a list of {@link ApplicationInformation} entries to choose from
     */
    @Override
    public void onApplicationSelectionRequired(TransactionProcess process, Transaction transaction, List<ApplicationInformation> applications) {
        // default implementation does nothing
    }


    /**
     * This method is called when the user of the paying device needs to select between credit and debit.
     *
     * @param process an instance of the transaction process
     * @param transaction the transaction being processed
     */
    public void onCreditDebitSelectionRequired(TransactionProcess process, Transaction transaction) {
        // default implementation does nothing
    }



    /**
     * This method is called when the transaction has been completed, either successfully or not. It provides
     * information on the state the transaction is currently found in.
     *
     * @param process an instance of the transaction process
     * @param transaction an instance of the transaction processed
     * @param details instance of {@link TransactionProcessDetails} with further information regarding the status
     *                of the transaction processing
     */
    @Override
    public abstract void onCompleted(TransactionProcess process, Transaction transaction, TransactionProcessDetails details);

}
