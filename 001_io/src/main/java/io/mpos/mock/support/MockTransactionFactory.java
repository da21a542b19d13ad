/*
 * Creates mock transactions in two forms. The instance method builds an INITIALIZED
 * DefaultTransaction from transaction parameters, filling defaults where the caller or the
 * parameters leave values out. It attaches UNKNOWN-scheme payment details from the injected
 * factory, refund details that allow partial and full refunds without card, an EXTERNAL execute
 * route, and details carrying tip, fee and metadata. The static method builds a submitted
 * transaction with a random identifier and the given status code.
 */
package io.mpos.mock.support;

import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedTransaction;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.UUID;

public final class MockTransactionFactory {

    /**
     * Used only to create the UNKNOWN-scheme payment details attached to each new transaction.
     */
    private final PaymentDetailsFactory paymentDetailsFactory;

    public MockTransactionFactory(PaymentDetailsFactory paymentDetailsFactory) {
        this.paymentDetailsFactory = paymentDetailsFactory;
    }

    public DefaultTransaction createTransaction(TransactionParameters transactionParameters,  String sessionIdentifier, String identifier, TransactionMode mode) {
        // A null session identifier is replaced by one fixed constant, so every transaction
        // created without a session shares that value.
        if (sessionIdentifier == null) {
            sessionIdentifier = "d8ccd88b-bd40-4fce-bc1e-981496dfb018";
        }

        // A null identifier becomes a random UUID with its dashes stripped.
        if (identifier == null) {
            identifier = Helper.createRandomUUID().replace("-", "");
        }

        // A missing amount defaults to 1.23, and a missing or UNKNOWN currency defaults to EUR.
        // For example, amount 10 with currency UNKNOWN gives a 10 EUR transaction.
        BigDecimal amount = (transactionParameters.getAmount() != null) ? transactionParameters.getAmount() : new BigDecimal("1.23");
        Currency currency = (transactionParameters.getCurrency() != null && !transactionParameters.getCurrency().equals(io.mpos.transactions.Currency.UNKNOWN)) ? transactionParameters.getCurrency() : io.mpos.transactions.Currency.EUR;
        // The type is passed through unchanged and may be null; MockReceiptFactory prints a null
        // type as CHARGE.
        DefaultTransaction transaction = new DefaultTransaction(amount, currency, transactionParameters.getType());
        transaction.setAutoCapture(transactionParameters.isAutoCapture());
        transaction.setSessionIdentifier(sessionIdentifier);
        transaction.setIdentifier(identifier);
        transaction.setCustomIdentifier(transactionParameters.getCustomIdentifier());
        transaction.setSubject(transactionParameters.getSubject());
        // The creation time is the wall-clock milliseconds at the moment of this call.
        transaction.setCreatedTimestamp(System.currentTimeMillis());
        transaction.setStatus(TransactionStatus.INITIALIZED);
        transaction.setStatementDescriptor(transactionParameters.getStatementDescriptor());
        transaction.setReferencedTransactionIdentifier(transactionParameters.getReferencedTransactionIdentifier());
        transaction.setMode(mode);
        transaction.setPaymentDetails(paymentDetailsFactory.createPaymentDetails(PaymentDetailsScheme.UNKNOWN));

        DefaultRefundDetails refundDetails = new DefaultRefundDetails();
        refundDetails.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.WITHOUT_CARD));
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL);
        // Starts with an empty list of refund transactions.
        refundDetails.setRefundTransactions(new ArrayList<>());
        transaction.setRefundDetails(refundDetails);
        transaction.setExecuteRoute(TransactionExecuteRoute.EXTERNAL);

        DefaultTransactionDetails transactionDetails = new DefaultTransactionDetails();
        // The boolean parameter chooses between ADJUSTABLE and NOT_ADJUSTABLE, which later decides
        // whether a receipt gets a tip line.
        transactionDetails.setTipAdjustStatus(transactionParameters.isTipAdjustable() ? TipAdjustStatus.ADJUSTABLE : TipAdjustStatus.NOT_ADJUSTABLE);
        transactionDetails.setIncludedTipAmount(transactionParameters.getIncludedTipAmount());
        transactionDetails.setApplicationFee(transactionParameters.getApplicationFee());
        transactionDetails.setMetadata(transactionParameters.getMetadata());

        transaction.setDetails(transactionDetails);
        return transaction;
    }

    public static SubmittedTransaction createSubmittedTransaction(TransactionStatusDetailsCodes statusDetails) {

        // The status code's name fills both text fields of the status details.
        DefaultTransactionStatusDetails transactionStatusDetails = new DefaultTransactionStatusDetails(statusDetails, statusDetails.name(), statusDetails.name());
        // Submitted transactions are marked REFUNDABLE_FULL_ONLY, unlike the partial-and-full
        // refund status set in createTransaction.
        DefaultSubmittedRefundDetails refundDetails = new DefaultSubmittedRefundDetails(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, null);
        // Each call gets a fresh random UUID string that keeps its dashes, unlike identifiers
        // generated in createTransaction.
        return new DefaultSubmittedTransaction(UUID.randomUUID().toString(), transactionStatusDetails, refundDetails);
    }

}
