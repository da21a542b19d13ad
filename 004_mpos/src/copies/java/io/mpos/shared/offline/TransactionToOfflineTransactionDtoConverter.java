/*
 * Turns stored transactions into backend DTOs, either as a batch submission request or as a local
 * offline record. Both entry points run the same private builders for card-present data,
 * attachments, status, parameters, refunds and creation time. The local record also carries
 * receipt details. The injected conversion helper and ISO 8601 date format are shared by every
 * builder, and the transaction's refund status decides how a waiting-for-submission status code is
 * written.
 */
package io.mpos.shared.offline;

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
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionStatusDetailsCodesSerializer;
import io.mpos.shared.processors.sydatra.services.response.dto.serialization.TransactionTypeSerializer;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.utils.encoding.ByteEncoder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionToOfflineTransactionDtoConverter {

    private final DTOConversionHelper dtoConversionHelper;
    private final DateFormat iso8601DateFormat;

    public TransactionToOfflineTransactionDtoConverter(DTOConversionHelper dtoConversionHelper, DateFormat iso8601DateFormat) {
        this.dtoConversionHelper = dtoConversionHelper;
        this.iso8601DateFormat = iso8601DateFormat;
    }

    /**
     * The schema version string goes into the request's identifier field. A null or empty
     * transaction list leaves the request's transaction list null, not empty.
     */
    public BackendBatchSubmissionRequestDTO createBatchSubmissionRequestDTO(String mPOSSchemaVersion, List<Transaction> transactions) {
        BackendBatchSubmissionRequestDTO batchSubmissionRequestDTO = new BackendBatchSubmissionRequestDTO();
        batchSubmissionRequestDTO.setIdentifier(mPOSSchemaVersion);
        batchSubmissionRequestDTO.setTransactions(createBackendOfflineTransactionsDTO(transactions));
        return batchSubmissionRequestDTO;
    }

    /**
     * Returns null rather than an empty list when there is nothing to convert. Each element is
     * cast to DefaultTransaction, so any other Transaction implementation throws
     * ClassCastException here.
     */
    private List<BackendOfflineTransactionDTO> createBackendOfflineTransactionsDTO(List<Transaction> transactions) {
        if (transactions == null || transactions.isEmpty()) {
            return null;
        }
        List<BackendOfflineTransactionDTO> dtoList = new ArrayList<BackendOfflineTransactionDTO>();
        for(Transaction transaction : transactions) {
            dtoList.add(createBackendOfflineTransactionDTO((DefaultTransaction)transaction));
        }
        return dtoList;
    };

    /**
     * The refund flag is worked out once and passed into the status mapping. It needs non-null
     * refund details, and the status details are read from those.
     */
    private BackendOfflineTransactionDTO createBackendOfflineTransactionDTO(DefaultTransaction transaction) {
        boolean isRefunded = transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED;
        BackendOfflineTransactionDTO dto = new BackendOfflineTransactionDTO();
        dto.setConfiguration(transaction.getConfigurationToken());
        dto.setIdentifier(transaction.getIdentifier());
        dto.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        dto.setAttachments(createAttachmentsDTO(transaction));
        dto.setStatusDetails(createStatusDetailsDTO(transaction.getStatusDetails(), isRefunded));
        dto.setParameters(createTransactionParametersDTO(transaction));
        dto.setRefundTransactions(createRefundTransactionsDTO(transaction));
        dto.setCreated(createISO8601FormattedDate(transaction.getCreatedTimestamp()));
        return dto;
    }

    /**
     * Fills the same fields in the same way as the batch DTO, then adds receipt details through
     * the helper. A field added to one builder needs adding to the other if the two are to stay
     * alike.
     */
    public LocalOfflineTransactionDTO createLocalOfflineTransactionDTO(DefaultTransaction transaction) {
        boolean isRefunded = transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED;
        LocalOfflineTransactionDTO dto = new LocalOfflineTransactionDTO();
        dto.setConfiguration(transaction.getConfigurationToken());
        dto.setIdentifier(transaction.getIdentifier());
        dto.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        dto.setAttachments(createAttachmentsDTO(transaction));
        dto.setStatusDetails(createStatusDetailsDTO(transaction.getStatusDetails(), isRefunded));
        dto.setParameters(createTransactionParametersDTO(transaction));
        dto.setRefundTransactions(createRefundTransactionsDTO(transaction));
        dto.setCreated(createISO8601FormattedDate(transaction.getCreatedTimestamp()));
        dto.setReceiptDetails(dtoConversionHelper.createBackendReceiptDetailsDTO(transaction.getReceiptDetails()));
        return dto;
    }

    /**
     * The helper builds the card-present DTO. Its reader configuration is then overwritten with
     * this transaction's configuration token, so the reader object returned by the helper must not
     * be null.
     */
    private BackendExecuteTransactionCardPresentDTO createExecuteTransactionCardPresentDTO(DefaultTransaction transaction) {
        BackendExecuteTransactionCardPresentDTO dto = dtoConversionHelper.createExecuteTransactionCardPresentDTO(transaction);
        dto.getReader().setConfiguration(transaction.getConfigurationToken());
        return dto;
    }

    /**
     * Gives null, not an empty list, when the transaction has no refunds. Otherwise each refund
     * maps one-to-one, in the same order.
     */
    private List<BackendOfflineRefundTransactionDTO> createRefundTransactionsDTO(DefaultTransaction transaction) {
        List<RefundTransaction> refunds = transaction.getRefundDetails().getRefundTransactions();
        if (refunds == null || refunds.isEmpty()) {
            return null;
        }
        List<BackendOfflineRefundTransactionDTO> dtos = new ArrayList<BackendOfflineRefundTransactionDTO>();
        for(RefundTransaction refund : refunds) {
            dtos.add(createRefundTransactionDTO(refund));
        }
        return dtos;
    }

    private BackendOfflineRefundTransactionDTO createRefundTransactionDTO(RefundTransaction refundTransaction) {
        BackendOfflineRefundTransactionDTO dto = new BackendOfflineRefundTransactionDTO();
        dto.setCurrency(refundTransaction.getCurrency().name());
        dto.setAmount(refundTransaction.getAmount());
        dto.setIdentifier(refundTransaction.getIdentifier());
        // A refund's status is always mapped with the refunded flag set. So a refund in
        // ACCEPTED_WAITING_FOR_SUBMISSION is sent as "APPROVED".
        dto.setStatusDetails(createStatusDetailsDTO(refundTransaction.getStatusDetails(), true));
        dto.setCreated(createISO8601FormattedDate(refundTransaction.getCreatedTimestamp()));
        return dto;
    }

    private BackendTransactionParametersDTO createTransactionParametersDTO(DefaultTransaction transaction) {
        BackendTransactionParametersDTO dto = new BackendTransactionParametersDTO();
        dto.setAmount(transaction.getAmount());
        dto.setCurrency(transaction.getCurrency().name());
        dto.setSubject(transaction.getSubject());
        dto.setCustomIdentifier(transaction.getCustomIdentifier());
        dto.setStatementDescriptor(transaction.getStatementDescriptor());
        // The workflow type enum is turned into its backend string by the shared serializer
        // singleton.
        dto.setType(TransactionTypeSerializer.getInstance().serialize(transaction.getType()));
        dto.setDetails(createTransactionDetailsDTO(transaction.getDetails()));
        return dto;
    }

    /**
     * Copies only application fee, included tip and metadata. The details object itself must not
     * be null.
     */
    private BackendTransactionDetailsDTO createTransactionDetailsDTO(TransactionDetails details) {
        BackendTransactionDetailsDTO dto = new BackendTransactionDetailsDTO();
        dto.setApplicationFee(details.getApplicationFee());
        dto.setIncludedTipAmount(details.getIncludedTipAmount());
        dto.setMetadata(details.getMetadata());
        return dto;

    }

    private BackendStatusDetailsDTO createStatusDetailsDTO(TransactionStatusDetails statusDetails, boolean isRefunded) {
        BackendStatusDetailsDTO dto = new BackendStatusDetailsDTO();
        dto.setCode(createTransactionStatusDetailsCodeString(statusDetails.getCode(), isRefunded));
        return dto;
    }

    /**
     * Only ACCEPTED_WAITING_FOR_SUBMISSION gets special handling, and its string depends on the
     * refund flag. For example, an unrefunded offline sale in that state becomes
     * "PENDING_WAITING_FOR_EXECUTION", and a refunded one becomes "APPROVED". Every other code
     * goes through the standard serializer.
     */
    private String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes code, boolean isRefunded) {
        String ret;
        switch (code) {
            case ACCEPTED_WAITING_FOR_SUBMISSION:
                if (isRefunded) {
                    ret = "APPROVED";
                } else {
                    ret = "PENDING_WAITING_FOR_EXECUTION";
                }
                break;
            default:
                ret = TransactionStatusDetailsCodesSerializer.getInstance().serialize(code);
        }
        return ret;
    }

    /**
     * Always returns an attachments DTO, which may be empty. A signature is attached only when
     * verification is SIGNATURE or PIN_AND_SIGNATURE and the wrapper reports a known signature
     * type.
     */
    private BackendOfflineAttachmentsDTO createAttachmentsDTO(DefaultTransaction transaction) {
        BackendOfflineAttachmentsDTO dto = new BackendOfflineAttachmentsDTO();
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails)transaction.getPaymentDetails();
        if (paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.SIGNATURE) || paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE)) {
            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(paymentDetails);
            if (signatureWrapper.getType() != PaymentDetailsSignatureWrapper.SignatureType.UNKNOWN) {
                BackendOfflineSignatureDTO signatureDto = new BackendOfflineSignatureDTO();
                // When the wrapper holds no signature bytes, the data is null but the type name is
                // still set.
                signatureDto.setData(signatureWrapper.getSignature() != null ? ByteEncoder.encode(signatureWrapper.getSignature(), 2) : null);
                signatureDto.setType(signatureWrapper.getType().name());
                dto.setSignature(signatureDto);
            }
        }
        return dto;
    }

    /**
     * Treats the value as milliseconds since the epoch. The pattern and time zone of the text come
     * entirely from the injected DateFormat.
     */
    private String createISO8601FormattedDate(long millis) {
        Date date = new Date(millis);
        return iso8601DateFormat.format(date);
    }

}
