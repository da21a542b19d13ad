/*
 * Builds a local transaction from charge or refund parameters. It gives the transaction a random
 * identifier and copies the subject, identifiers, descriptor, capture flag, referenced
 * transaction, and the fee, tip and metadata details. The second method adds payment details taken
 * from account parameters.
 */
package io.mpos.shared.provider;

import io.mpos.shared.helper.Helper;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;

public class TransactionLocalRegistrationService {
    public Transaction createFromTransactionParameters(final TransactionParameters transactionParameters) {
        // The parameters type is checked before anything is built, so any other type throws
        // IllegalArgumentException and no transaction is created.
        if (!(transactionParameters.getParametersType() == TransactionParameters.Type.CHARGE || transactionParameters.getParametersType() == TransactionParameters.Type.REFUND)) {
            throw new IllegalArgumentException("Only use with charge or refund parameters");
        }
        // The transaction's type comes from getType, which is separate from the parameters type
        // checked above.
        final DefaultTransaction transaction = new DefaultTransaction(transactionParameters.getAmount(), transactionParameters.getCurrency(), transactionParameters.getType());
        // The identifier is a new random UUID string with its dashes removed, so each call gets a
        // different identifier.
        transaction.setIdentifier(Helper.createRandomUUID().replace("-", ""));
        transaction.setSubject(transactionParameters.getSubject());
        transaction.setCustomIdentifier(transactionParameters.getCustomIdentifier());
        transaction.setStatementDescriptor(transactionParameters.getStatementDescriptor());
        transaction.setAutoCapture(transactionParameters.isAutoCapture());
        transaction.setReferencedTransactionIdentifier(transactionParameters.getReferencedTransactionIdentifier());

        // Fee, tip and metadata go into a separate details object that is attached to the
        // transaction.
        final DefaultTransactionDetails transactionDetails = new DefaultTransactionDetails();
        transactionDetails.setApplicationFee(transactionParameters.getApplicationFee());
        transactionDetails.setIncludedTipAmount(transactionParameters.getIncludedTipAmount());
        transactionDetails.setMetadata(transactionParameters.getMetadata());
        transaction.setDetails(transactionDetails);
        return transaction;
    }

    /**
     * As createFromTransactionParameters, with payment details that take scheme and source from
     * the account parameters and the workflow from the transaction parameters.
     */
    public DefaultTransaction createFromTransactionParametersAndAccountParameters(final TransactionParameters transactionParameters, final AccountParameters accountParameters) {
        // The cast holds because createFromTransactionParameters always constructs a
        // DefaultTransaction, and its charge-or-refund check applies here too.
        final DefaultTransaction transaction = (DefaultTransaction) createFromTransactionParameters(transactionParameters);
        final DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setScheme(accountParameters.getScheme());
        paymentDetails.setSource(accountParameters.getSource());
        paymentDetails.setWorkflowType(transactionParameters.getWorkflow());
        transaction.setPaymentDetails(paymentDetails);
        return transaction;
    }
}
