/*
 * Converts SDK transactions into backend DTOs for offline handling. A batch submission request
 * holds one DTO per transaction. A local DTO holds the same fields plus receipt details. Both
 * paths build the same parts: card-present data from the shared conversion helper, a signature
 * attachment, a status code, parameters, refund entries and a creation time. Every timestamp goes
 * through the injected date format. The refunded flag is computed from the transaction's refund
 * details and passed into status mapping, so a refunded transaction still waiting for submission
 * reports APPROVED.
 */
package io.mpos.shared.offline;

import io.mpos.internal.callback.SignatureImageHelper;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionRequestDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineAttachmentsDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineRefundTransactionDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineSignatureDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineTransactionDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendTransactionParametersDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendStatusDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDetailsDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionToOfflineTransactionDtoConverter {
    private final DTOConversionHelper dtoConversionHelper;
    /**
     * Formats every created timestamp, both for the transaction and for its refunds, so its
     * pattern and time zone are what the backend receives.
     */
    private final DateFormat iso8601DateFormat;

    public TransactionToOfflineTransactionDtoConverter(DTOConversionHelper dtoConversionHelper, DateFormat iso8601DateFormat) {
        this.dtoConversionHelper = dtoConversionHelper;
        this.iso8601DateFormat = iso8601DateFormat;
    }

    /**
     * The caller supplies the identifier as is. A null or empty transaction list leaves the
     * request's transactions field null rather than an empty list.
     */
    public BackendBatchSubmissionRequestDTO createBatchSubmissionRequestDTO(String currentIdentifier, List<Transaction> transactions) {
        BackendBatchSubmissionRequestDTO request = new BackendBatchSubmissionRequestDTO();
        request.setIdentifier(currentIdentifier);
        request.setTransactions(createBackendOfflineTransactionsDTO(transactions));
        return request;
    }

    private List<BackendOfflineTransactionDTO> createBackendOfflineTransactionsDTO(List<Transaction> transactions) {
        // Returns null instead of an empty list, so callers and serializers see an absent field,
        // not [].
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }

        List<BackendOfflineTransactionDTO> backendOfflineTransactionsDTO = new ArrayList<>();

        for (Transaction transaction : transactions) {
            // Each element is cast to DefaultTransaction, so any other Transaction implementation
            // in the list throws ClassCastException.
            backendOfflineTransactionsDTO.add(createBackendOfflineTransactionDTO((DefaultTransaction)transaction));
        }

        return backendOfflineTransactionsDTO;
    }

    private BackendOfflineTransactionDTO createBackendOfflineTransactionDTO(DefaultTransaction transaction) {
        // Refund details must be non-null. REFUNDED turns a waiting-for-submission status into
        // APPROVED in createTransactionStatusDetailsCodeString.
        boolean refunded = transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED;

        BackendOfflineTransactionDTO result = new BackendOfflineTransactionDTO();
        result.setConfiguration(transaction.getConfigurationToken());
        result.setIdentifier(transaction.getIdentifier());
        result.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        result.setAttachments(createAttachmentsDTO(transaction));
        result.setStatusDetails(createStatusDetailsDTO(transaction.getStatusDetails(), refunded));
        result.setParameters(createTransactionParametersDTO(transaction));
        result.setRefundTransactions(createRefundTransactionsDTO(transaction));
        result.setCreated(createISO8601FormattedDate(transaction.getCreatedTimestamp()));

        return result;
    }

    /**
     * Builds the same fields as createBackendOfflineTransactionDTO, in the same order, plus
     * receipt details, so a change to one path usually needs mirroring in the other.
     */
    public LocalOfflineTransactionDTO createLocalOfflineTransactionDTO(DefaultTransaction transaction) {
        boolean refunded = transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED;
        LocalOfflineTransactionDTO result = new LocalOfflineTransactionDTO();
        result.setConfiguration(transaction.getConfigurationToken());
        result.setIdentifier(transaction.getIdentifier());
        result.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        result.setAttachments(createAttachmentsDTO(transaction));
        result.setStatusDetails(createStatusDetailsDTO(transaction.getStatusDetails(), refunded));
        result.setParameters(createTransactionParametersDTO(transaction));
        result.setRefundTransactions(createRefundTransactionsDTO(transaction));
        result.setCreated(createISO8601FormattedDate(transaction.getCreatedTimestamp()));
        result.setReceiptDetails(dtoConversionHelper.createBackendReceiptDetailsDTO(transaction.getReceiptDetails()));
        return result;
    }

    private BackendExecuteTransactionCardPresentDTO createExecuteTransactionCardPresentDTO(DefaultTransaction transaction) {
        // The helper builds the card-present part. The reader's configuration is then overwritten
        // with the transaction's configuration token, which needs getReader() to be non-null.
        BackendExecuteTransactionCardPresentDTO result = dtoConversionHelper.createExecuteTransactionCardPresentDTO(transaction);
        result.getReader().setConfiguration(transaction.getConfigurationToken());
        return result;
    }

    private List<BackendOfflineRefundTransactionDTO> createRefundTransactionsDTO(DefaultTransaction transaction) {
        // A null or empty refund list maps to null. Otherwise each refund becomes one DTO, in list
        // order.
        List<RefundTransaction> refundTransactions = transaction.getRefundDetails().getRefundTransactions();
        if(refundTransactions == null || refundTransactions.isEmpty()) {
            return null;
        } else {
            List<BackendOfflineRefundTransactionDTO> transactionsDTO = new ArrayList<>();
            for(RefundTransaction refundTransaction : refundTransactions) {
                transactionsDTO.add(createRefundTransactionDTO(refundTransaction));
            }

            return transactionsDTO;
        }
    }

    private BackendOfflineRefundTransactionDTO createRefundTransactionDTO(RefundTransaction refundTransaction) {
        BackendOfflineRefundTransactionDTO result = new BackendOfflineRefundTransactionDTO();
        // Currency is sent as its enum constant name.
        result.setCurrency(refundTransaction.getCurrency().name());
        result.setAmount(refundTransaction.getAmount());
        result.setIdentifier(refundTransaction.getIdentifier());
        // Refund entries always pass refunded=true, so a refund still waiting for submission
        // reports APPROVED rather than PENDING_WAITING_FOR_EXECUTION.
        result.setStatusDetails(createStatusDetailsDTO(refundTransaction.getStatusDetails(), true));
        result.setCreated(createISO8601FormattedDate(refundTransaction.getCreatedTimestamp()));
        return result;
    }

    private BackendTransactionParametersDTO createTransactionParametersDTO(DefaultTransaction transaction) {
        BackendTransactionParametersDTO result = new BackendTransactionParametersDTO();
        result.setAmount(transaction.getAmount());
        result.setCurrency(transaction.getCurrency().name());
        result.setSubject(transaction.getSubject());
        result.setCustomIdentifier(transaction.getCustomIdentifier());
        result.setStatementDescriptor(transaction.getStatementDescriptor());
        // The transaction type string comes from the shared helper, so it matches the online
        // conversion.
        result.setType(dtoConversionHelper.createTransactionTypeString(transaction.getType()));
        result.setDetails(createTransactionDetailsDTO(transaction.getDetails()));
        return result;
    }

    /**
     * Copies only application fee, included tip amount and metadata. Details must be non-null.
     */
    private BackendTransactionDetailsDTO createTransactionDetailsDTO(TransactionDetails details) {
        BackendTransactionDetailsDTO result = new BackendTransactionDetailsDTO();
        result.setApplicationFee(details.getApplicationFee());
        result.setIncludedTipAmount(details.getIncludedTipAmount());
        result.setMetadata(details.getMetadata());
        return result;
    }

    private BackendStatusDetailsDTO createStatusDetailsDTO(TransactionStatusDetails statusDetails, boolean refunded) {
        BackendStatusDetailsDTO result = new BackendStatusDetailsDTO();
        result.setCode(createTransactionStatusDetailsCodeString(statusDetails.getCode(), refunded));
        return result;
    }

    /**
     * ACCEPTED_WAITING_FOR_SUBMISSION is the only code mapped here. For example, that code with
     * refunded=false gives PENDING_WAITING_FOR_EXECUTION, and with refunded=true gives APPROVED.
     * Every other code goes to the shared helper unchanged.
     */
    private String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes status, boolean refunded) {
        switch (status) {
            case ACCEPTED_WAITING_FOR_SUBMISSION:
                if (refunded) {
                    return "APPROVED";
                }
                return "PENDING_WAITING_FOR_EXECUTION";
            default:
                return dtoConversionHelper.createTransactionStatusDetailsCodeString(status);
        }
    }


    /**
     * Always returns an attachments object, possibly with no signature. A signature is added only
     * for SIGNATURE or PIN_AND_SIGNATURE verification with a known signature type.
     */
    private BackendOfflineAttachmentsDTO createAttachmentsDTO(DefaultTransaction transaction) {
        BackendOfflineAttachmentsDTO result = new BackendOfflineAttachmentsDTO();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails)transaction.getPaymentDetails();
        // Payment details must be a DefaultPaymentDetails with a non-null customer verification,
        // because equals is called on it.
        if (paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.SIGNATURE) ||
                paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE)) {
            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(paymentDetails);
            // An UNKNOWN signature type adds no signature DTO at all, even under signature
            // verification.
            if (signatureWrapper.getType() != PaymentDetailsSignatureWrapper.SignatureType.UNKNOWN) {

                BackendOfflineSignatureDTO signatureDTO = new BackendOfflineSignatureDTO();
                // flag 2: encode without line wrapping
                String encodedImage = signatureWrapper.getSignature() != null ? SignatureImageHelper.encodeSignature(signatureWrapper.getSignature(), SignatureImageHelper.NO_WRAP) : null;
                // Data stays null when the wrapper holds no image, but the type is still set, so
                // the backend can receive a typed signature without data.
                signatureDTO.setData(encodedImage);
                signatureDTO.setType(signatureWrapper.getType().name());
                result.setSignature(signatureDTO);
            }
        }

        return result;
    }

    private String createISO8601FormattedDate(long date) {
        // The long is milliseconds since the epoch, as java.util.Date expects.
        return iso8601DateFormat.format(new Date(date));
    }
}
