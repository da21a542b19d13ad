package io.mpos.offline.transaction;

import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A helper class to update transaction's statuses. Keeps all relevant fields in {@link TransactionDetails}
 * and {@link TransactionStatusDetails} in sync to represent the status details correctly.
 */
public final class TransactionStatusUpdater {
    private DefaultTransaction transaction;

    public TransactionStatusUpdater(final Transaction transaction) {
        this.transaction = (DefaultTransaction)transaction;

    }

    /**
     * The transaction has been accepted resulting in setting its refund details to
     * be fully refundable only once.
     */
    public final DefaultTransaction accept() {
        // Status and detail code are set together so both stay in sync.
        transaction.setStatus(TransactionStatus.ACCEPTED);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION);

        // emv transactions contain arpc
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        // Payment details and their source must be set, or this throws NullPointerException.
        // Non-EMV sources get no ARPC and keep any existing one.
        if (source.isEmv()) {
            // ARPC from explicit field 8A with code 00 (approved)
            setIccArpc("8A023030");
        }

        // user can refund transaction before he submits online
        setRefundDetails(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, null);

        return transaction;
    }

    /**
     * Mark transaction as pending.
     */
    public final DefaultTransaction markPending() {
        // Unlike accept, refund details are not touched, so whatever was set before stays.
        transaction.setStatus(TransactionStatus.PENDING);
        transaction.getStatusDetails().setCode(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION);

        // emv transactions contain arpc
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        if (source.isEmv()) {
            // ARPC from explicit field 8A with code 00 (approved)
            setIccArpc("8A023030");
        }

        return transaction;
    }

    /**
     * The transaction has been declined resulting in setting its refund details to
     * not refundable.
     */
    public final DefaultTransaction decline(String message, TransactionStatusDetailsCodes details) {
        transaction.setStatus(TransactionStatus.DECLINED);
        // The same message serves as both the user-facing and the developer description.
        transaction.getStatusDetails().setCode(details);
        transaction.getStatusDetails().setDescription(message);
        transaction.getStatusDetails().setDeveloperDescription(message);

        // emv transactions contain arpc
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();
        if (source.isEmv()) {
            // ARPC from explicit field 8A with code 05 (declined)
            setIccArpc("8A023035");
        }

        // Also drops any refund transactions recorded earlier.
        setRefundDetails(RefundDetailsStatus.NON_REFUNDABLE, null);

        return transaction;
    }

    /**
     * Marks the transaction as refunded by an accepted refund before clearing.
     */
    public final DefaultTransaction createRefund() {
        UuidHelper uuidHelper = new UuidHelper();

        DefaultTransactionStatusDetails refundDetails = new DefaultTransactionStatusDetails(
                TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION,
                TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION.name(),
                TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION.name());

        // The refund always covers the full amount in the original currency; no partial refund is
        // produced here.
        DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();
        refundTransaction.setType(TransactionType.REFUND);
        refundTransaction.setIdentifier(UuidHelper.generate());
        refundTransaction.setAmount(transaction.getAmount());
        refundTransaction.setCurrency(transaction.getCurrency());
        refundTransaction.setStatus(TransactionStatus.ACCEPTED);
        refundTransaction.setStatusDetails(refundDetails);
        refundTransaction.setCreatedTimestamp(System.currentTimeMillis());
        refundTransaction.setCode(RefundTransactionCode.REFUND_BEFORE_CLEARING);

        // The original transaction keeps its own status; only its refund details change to
        // REFUNDED, listing this one refund.
        setRefundDetails(RefundDetailsStatus.REFUNDED, refundTransaction);

        return transaction;
    }

    private void setIccArpc(final String value) {
        DefaultPaymentDetails details = (DefaultPaymentDetails)transaction.getPaymentDetails();
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(details);
        // The hex string is turned into bytes and parsed as flat TLV objects before being stored
        // as the ARPC.
        iccWrapper.setDataArpc(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(value)));

    }

    /**
     * Replaces rather than appends: the list is rebuilt on each call and holds at most the given
     * refund, or none when it is null. The process set is always WITHOUT_CARD only.
     */
    private void setRefundDetails(final RefundDetailsStatus status, final RefundTransaction refundTransaction) {
        DefaultRefundDetails details = (DefaultRefundDetails)transaction.getRefundDetails();
        details.setRefundDetailsStatus(status);
        details.setRefundDetailsProcesses(EnumSet.of(RefundDetailsProcess.WITHOUT_CARD));
        List<RefundTransaction> refundTransactions = new ArrayList<>();

        if (refundTransaction != null) {
            refundTransactions.add(refundTransaction);
        }

        details.setRefundTransactions(refundTransactions);

    }
}
