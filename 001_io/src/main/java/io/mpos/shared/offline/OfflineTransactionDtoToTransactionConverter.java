/*
 * Rebuilds a finished offline Transaction from a locally stored offline transaction DTO.
 * createTransaction is the single public entry point. It builds a DefaultTransaction from amount,
 * currency and type. It then runs private populate steps that fill parameters, status details,
 * reader and card data, the signature attachment and refunds. Finally it derives an error and sets
 * mode, state and auto-capture to fixed values. All string-to-enum lookups go through the injected
 * DTOConversionHelper and all created dates go through the injected date format, and because some
 * populate steps read what earlier ones wrote, their order matters.
 */
package io.mpos.shared.offline;

import io.mpos.internal.callback.SignatureImageHelper;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineAttachmentsDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineRefundTransactionDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineSignatureDTO;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendTransactionParametersDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionReaderDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendStatusDetailsDTO;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the two injected collaborators and no per-transaction state, so one converter can
 * turn many DTOs into transactions; each call builds a new DefaultTransaction and shares nothing
 * with earlier results.
 */
public class OfflineTransactionDtoToTransactionConverter {
    /**
     * Log tag used when a created date string cannot be parsed.
     */
    private static final String TAG = "DtoToTxConverter";

    /**
     * Maps the backend's string values (transaction type, scheme, source, verification method,
     * accessory type, status code) to SDK enums, and builds receipt details.
     */
    private final DTOConversionHelper dtoConversionHelper;
    /**
     * Parses every created string, both the transaction's and each refund's; the same instance is
     * reused on every call.
     */
    private final DateFormat iso8601DateFormat;

    /**
     * Both collaborators are stored as given with no null check, so a null one only surfaces at
     * the first conversion that calls it.
     */
    public OfflineTransactionDtoToTransactionConverter(DTOConversionHelper dtoConversionHelper, DateFormat iso8601DateFormat) {
        this.dtoConversionHelper = dtoConversionHelper;
        this.iso8601DateFormat = iso8601DateFormat;
    }

    /**
     * Returns a transaction in ENDED state with mode OFFLINE and auto-capture on, whatever the DTO
     * holds. When includeAttachments is false, ICC or magstripe card details and the signature are
     * skipped, but reader, scheme, source and verification method are still filled. The DTO's
     * parameters, status details, card-present and reader parts are dereferenced without checks,
     * so they must be non-null.
     */
    public Transaction createTransaction(final LocalOfflineTransactionDTO localOfflineTransactionDTO, boolean includeAttachments) {
        final BigDecimal amount = localOfflineTransactionDTO.getParameters().getAmount();
        final Currency currency = Currency.valueOf(localOfflineTransactionDTO.getParameters().getCurrency());
        final TransactionType type = dtoConversionHelper.createTransactionTypeFromString(localOfflineTransactionDTO.getParameters().getType());

        final DefaultTransaction transaction = new DefaultTransaction(amount, currency, type);
        transaction.setConfigurationToken(localOfflineTransactionDTO.getConfiguration());
        transaction.setIdentifier(localOfflineTransactionDTO.getIdentifier());
        // An unparsable created string yields timestamp 0 here rather than an exception.
        transaction.setCreatedTimestamp(createTimestampFromIso8601DateFormat(localOfflineTransactionDTO.getCreated()));

        populateTransactionParametersData(transaction, localOfflineTransactionDTO.getParameters());
        // Must run before the error is derived below, because that step reads the status code
        // stored here.
        populateStatusDetailsData(transaction, localOfflineTransactionDTO.getStatusDetails());
        // Card data must be filled before attachments: populateAttachmentData reads the customer
        // verification value that this step sets from the DTO.
        populateCardPresentData(transaction, localOfflineTransactionDTO.getCardPresent(), includeAttachments);
        populateAttachmentData(transaction, localOfflineTransactionDTO.getAttachments(), includeAttachments);
        populateRefundData(transaction, localOfflineTransactionDTO.getRefundTransactions());

        // Example: a stored code APPROVED has already been rewritten to
        // ACCEPTED_WAITING_FOR_SUBMISSION, which matches no case in
        // createErrorForStatusDetailsCode, so the error is null; a stored ERROR_SERVER_UNAVAILABLE
        // gives a SERVER_UNAVAILABLE error instead.
        transaction.setError(createErrorForStatusDetailsCode(transaction.getStatusDetails().getCode()));
        transaction.setAutoCapture(true);
        transaction.setMode(TransactionMode.OFFLINE);
        transaction.setState(TransactionState.ENDED);
        transaction.setReceiptDetails(dtoConversionHelper.createReceiptDetailsFromDTO(localOfflineTransactionDTO.getReceiptDetails()));
        return transaction;
    }

    /**
     * Sets the refund state from the mere presence of refund DTOs: null or empty means
     * REFUNDABLE_FULL_ONLY, anything else means REFUNDED, regardless of the refund amounts or
     * their statuses. Example: two refund DTOs give REFUNDED and a list of two converted refunds
     * in the DTO order. The transaction's refund details are cast to DefaultRefundDetails and
     * filled in place.
     */
    private void populateRefundData(DefaultTransaction transaction, List<BackendOfflineRefundTransactionDTO> backendRefundTransactions) {
        DefaultRefundDetails defaultRefundDetails = (DefaultRefundDetails) transaction.getRefundDetails();
        if (backendRefundTransactions == null || backendRefundTransactions.size() == 0) {
            defaultRefundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_FULL_ONLY);
        } else {
            defaultRefundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);

            final List<RefundTransaction> refundTransactions = new ArrayList<>();
            for (BackendOfflineRefundTransactionDTO dto: backendRefundTransactions) {
                refundTransactions.add(refundTransactionFromOfflineRefundTransaction(dto));
            }
            defaultRefundDetails.setRefundTransactions(refundTransactions);
        }
    }

    /**
     * Each refund always gets type REFUND and code REFUND_BEFORE_CLEARING. Its status comes from
     * its own status code through the same rewrite and mapping as the parent. For example, a
     * refund stored as APPROVED ends up with code ACCEPTED_WAITING_FOR_SUBMISSION and status
     * ACCEPTED.
     */
    private RefundTransaction refundTransactionFromOfflineRefundTransaction(BackendOfflineRefundTransactionDTO dto) {
        final DefaultRefundTransaction defaultRefundTransaction = new DefaultRefundTransaction();
        defaultRefundTransaction.setAmount(dto.getAmount());
        defaultRefundTransaction.setCurrency(Currency.valueOf(dto.getCurrency()));
        defaultRefundTransaction.setIdentifier(dto.getIdentifier());
        defaultRefundTransaction.setType(TransactionType.REFUND);
        defaultRefundTransaction.setStatusDetails(createStatusDetailsFromDto(dto.getStatusDetails()));
        defaultRefundTransaction.setCreatedTimestamp(createTimestampFromIso8601DateFormat(dto.getCreated()));
        // Reads the status details set just above, so setStatusDetails must stay before this call.
        defaultRefundTransaction.setStatus(createStatusForStatusDetailsCode(defaultRefundTransaction.getStatusDetails().getCode()));
        defaultRefundTransaction.setCode(RefundTransactionCode.REFUND_BEFORE_CLEARING);
        return defaultRefundTransaction;
    }

    /**
     * Only a signature is restored, and only when includeAttachments is true and the verification
     * method set by populatePaymentDetailsData requires one. In that case the attachments DTO must
     * be non-null. A missing signature, type or data just leaves that part unset.
     */
    private void populateAttachmentData(DefaultTransaction transaction, BackendOfflineAttachmentsDTO backendOfflineAttachmentsDTO, boolean includeAttachments) {
        if (!includeAttachments) {
            return;
        }

        final DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        final PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = defaultPaymentDetails.getCustomerVerificationDetailed();
        if (customerVerificationDetailed.requiresSignature()) {
            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(defaultPaymentDetails);
            BackendOfflineSignatureDTO signature = backendOfflineAttachmentsDTO.getSignature();
            if (signature != null) {
                // The type string goes to valueOf unchanged, so it has to match a SignatureType
                // constant name exactly.
                if (signature.getType() != null) signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.valueOf(signature.getType()));
                // flag 2: decode without line wrapping
                if (signature.getData() != null) signatureWrapper.setSignature(SignatureImageHelper.decode(signature.getData(), SignatureImageHelper.NO_WRAP));
            }

        }
    }

    /**
     * Reader data goes to the transaction's accessory details and card data to its payment
     * details; cardPresent and its reader part must be non-null.
     */
    private void populateCardPresentData(DefaultTransaction transaction, BackendExecuteTransactionCardPresentDTO cardPresent, boolean includeAttachments) {
        final DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        populateReaderData(transaction, cardPresent.getReader());
        populatePaymentDetailsData(defaultPaymentDetails, cardPresent, includeAttachments);
    }

    /**
     * Verification method, scheme and source are always set. The ICC or magstripe details, which
     * hold masked card data and the PIN and SRED blocks, are added only when includeAttachments is
     * true. Returns the same object it was given.
     */
    private PaymentDetails populatePaymentDetailsData(DefaultPaymentDetails defaultPaymentDetails, BackendExecuteTransactionCardPresentDTO cardPresent, boolean includeAttachments) {
        defaultPaymentDetails.setCustomerVerificationDetailed(dtoConversionHelper.createCustomerVerificationDetailedFromDTOString(cardPresent.getVerificationMethod()));
        defaultPaymentDetails.setScheme(dtoConversionHelper.createPaymentDetailsSchemeFromString(cardPresent.getPaymentScheme()));
        defaultPaymentDetails.setSource(dtoConversionHelper.createPaymentDetailsSourceFromString(cardPresent.getMode()));

        if (!includeAttachments) {
            return defaultPaymentDetails;
        }


        // A null source, or any source not listed below, leaves the payment details without ICC or
        // magstripe information. Both contactless sources take the chip path, so NFC_MAGSTRIPE
        // also gets ICC information.
        if (defaultPaymentDetails.getSource() != null) {
            switch (defaultPaymentDetails.getSource()) {
                case ICC:
                case NFC_ICC:
                case NFC_MAGSTRIPE:
                    populateIccInformation(defaultPaymentDetails, cardPresent);
                    break;
                case MAGNETIC_STRIPE:
                case MAGNETIC_STRIPE_FALLBACK:
                    populateMagstripeInformation(defaultPaymentDetails, cardPresent);
                    break;
            }
        }

        return defaultPaymentDetails;
    }

    /**
     * Always copies the masked PAN and track 2, and copies PIN and SRED data with their KSNs only
     * when those blocks are present. The info object is attached before ICC data is checked, so a
     * DTO without ICC data still keeps these fields.
     */
    private void populateIccInformation(DefaultPaymentDetails defaultPaymentDetails, BackendExecuteTransactionCardPresentDTO cardPresent) {
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(defaultPaymentDetails);
        final IccInformation iccInformation = new IccInformation();
        iccInformation.setMaskedAccountNumber(cardPresent.getMaskedAccountNumber());
        iccInformation.setMaskedTrack2(cardPresent.getMaskedTrack2());
        if (cardPresent.getPin() != null) {
            iccInformation.setPinData(cardPresent.getPin().getData());
            iccInformation.setPinKSN(cardPresent.getPin().getKsn());
        }
        if (cardPresent.getSred() != null) {
            iccInformation.setSredData(cardPresent.getSred().getData());
            iccInformation.setSredKSN(cardPresent.getSred().getKsn());
        }
        paymentDetailsIccWrapper.setIccInformation(iccInformation);

        // Without ICC data, the ARQC, TC and AAC TLV sets stay unset on the wrapper.
        if (cardPresent.getIccData() == null) {
            return;
        }

        // Each of ARQC, TC and AAC is parsed on its own and a null one is skipped, so any subset
        // of the three can be present.
        if (cardPresent.getIccData().getArqc() != null) {
            paymentDetailsIccWrapper.setDataArqc(tlvObjectsFromHexString(cardPresent.getIccData().getArqc()));
        }

        if (cardPresent.getIccData().getTc() != null) {
            paymentDetailsIccWrapper.setDataTc(tlvObjectsFromHexString(cardPresent.getIccData().getTc()));
        }

        if (cardPresent.getIccData().getAac() != null) {
            paymentDetailsIccWrapper.setDataAac(tlvObjectsFromHexString(cardPresent.getIccData().getAac()));
        }
    }

    /**
     * Converts the hex string to bytes and parses them as a flat sequence of TLV objects; how bad
     * hex or malformed TLV is handled is decided by those two helpers.
     */
    private TlvObject[] tlvObjectsFromHexString(String hexString) {
        return TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(hexString));
    }

    /**
     * Copies the same fields as the ICC path, without cryptograms, and adds a scheme name. That
     * name is the enum constant name of paymentScheme, converted again from the DTO rather than
     * read back from the payment details.
     */
    private void populateMagstripeInformation(DefaultPaymentDetails defaultPaymentDetails, BackendExecuteTransactionCardPresentDTO cardPresent) {
        PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(defaultPaymentDetails);
        paymentDetailsMagstripeWrapper.setSchemeName(dtoConversionHelper.createPaymentDetailsSchemeFromString(cardPresent.getPaymentScheme()).name());
        final MagstripeInformation magstripeInformation = new MagstripeInformation();
        magstripeInformation.setMaskedAccountNumber(cardPresent.getMaskedAccountNumber());
        magstripeInformation.setMaskedTrack2(cardPresent.getMaskedTrack2());
        if (cardPresent.getPin() != null) {
            magstripeInformation.setPinData(cardPresent.getPin().getData());
            magstripeInformation.setPinKSN(cardPresent.getPin().getKsn());
        }
        if (cardPresent.getSred() != null) {
            magstripeInformation.setSredData(cardPresent.getSred().getData());
            magstripeInformation.setSredKSN(cardPresent.getSred().getKsn());
        }
        paymentDetailsMagstripeWrapper.setMagstripeInformation(magstripeInformation);
    }


    /**
     * Fills the transaction's accessory details in place with the converted reader type and the
     * serial number as given.
     */
    private void populateReaderData(DefaultTransaction transaction, BackendExecuteTransactionReaderDataDTO reader) {
        final DefaultAccessoryDetails accessoryDetails = (DefaultAccessoryDetails) transaction.getAccessoryDetails();
        accessoryDetails.setAccessoryType(dtoConversionHelper.createAccessoryTypeFromString(reader.getType()));
        accessoryDetails.setSerialNumber(reader.getSerialNumber());
    }


    /**
     * Copies subject, custom identifier, statement descriptor, application fee, metadata and
     * included tip; parameters.getDetails() must be non-null. Tip adjust status is always
     * NOT_ADJUSTABLE for these transactions.
     */
    private void populateTransactionParametersData(DefaultTransaction transaction, BackendTransactionParametersDTO parameters) {
        transaction.setSubject(parameters.getSubject());
        transaction.setCustomIdentifier(parameters.getCustomIdentifier());
        transaction.setStatementDescriptor(parameters.getStatementDescriptor());

        final DefaultTransactionDetails details = (DefaultTransactionDetails) transaction.getDetails();
        details.setApplicationFee(parameters.getDetails().getApplicationFee());
        details.setMetadata(parameters.getDetails().getMetadata());
        details.setIncludedTipAmount(parameters.getDetails().getIncludedTipAmount());
        details.setTipAdjustStatus(TipAdjustStatus.NOT_ADJUSTABLE);
    }

    /**
     * The status is derived from the code after its rewrite, so it has to be set after
     * setStatusDetails.
     */
    private void populateStatusDetailsData(DefaultTransaction transaction, BackendStatusDetailsDTO statusDetailsDTO) {
        transaction.setStatusDetails(createStatusDetailsFromDto(statusDetailsDTO));
        transaction.setStatus(createStatusForStatusDetailsCode(transaction.getStatusDetails().getCode()));
    }

    /**
     * Description and developer description are copied as they are; only the code is converted.
     */
    private DefaultTransactionStatusDetails createStatusDetailsFromDto(BackendStatusDetailsDTO statusDetailsDTO) {
        final DefaultTransactionStatusDetails statusDetails = new DefaultTransactionStatusDetails();
        statusDetails.setCode(createStatusDetailsCodeFromString(statusDetailsDTO.getCode()));
        statusDetails.setDescription(statusDetailsDTO.getDescription());
        statusDetails.setDeveloperDescription(statusDetailsDTO.getDeveloperDescription());
        return statusDetails;
    }

    /**
     * Precondition: the helper must return a non-null code, because switching on a null enum
     * reference throws NullPointerException.
     */
    private TransactionStatusDetailsCodes createStatusDetailsCodeFromString(String codeFromBackend) {
        TransactionStatusDetailsCodes code = dtoConversionHelper.createTransactionStatusDetailsCodesFromString(codeFromBackend);
        switch (code) {
            // these states are translated into the offline submission state while
            // creating the transaction
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
                return TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION;
        }
        // Every other code passes through unchanged; for example, DECLINED_PIN_WRONG is returned
        // as is and later maps to status DECLINED.
        return code;
    }

    /**
     * Returns epoch milliseconds for a parsable date. When parsing fails it logs and returns 0, so
     * callers never see a ParseException and cannot tell a bad date from the epoch.
     */
    private long createTimestampFromIso8601DateFormat(String created) {
        try {
            return iso8601DateFormat.parse(created).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Cannot convert iso8601 formatted date to timestamp");
        }
        return 0;
    }

    /**
     * Declines, aborts, and pending or initialized codes yield no error, so those outcomes show
     * only through the status. Error codes are grouped into an ErrorType with a fixed message.
     * Codes without a case, such as ACCEPTED_WAITING_FOR_SUBMISSION produced by the rewrite, fall
     * through to null.
     */
    private MposError createErrorForStatusDetailsCode(TransactionStatusDetailsCodes statusDetailsCode) {
        switch (statusDetailsCode) {
            case PENDING_WAITING_FOR_EXECUTION:
            case NONE:
            case INITIALIZED_AT_SERVER:
            case INITIALIZED_AT_PROCESSOR:
            case INITIALIZED_WITH_REPLACEMENT:
            case PENDING_WAITING_FOR_PROCESSOR:
            case APPROVED:
            case PENDING_AWAITING_FINALIZATION:
            case DECLINED_CARD_OR_TERMINAL_DECLINED:
            case DECLINED_PROCESSOR:
            case DECLINED_INVALID_TERMINAL_SOFTWARE:
            case DECLINED_INVALID_TERMINAL_CONFIGURATION:
            case DECLINED_INVALID_TERMINAL:
            case DECLINED_INVALID_SESSION_EXPIRED:
            case DECLINED_PIN_WRONG:
            case DECLINED_PIN_WRONG_TOO_OFTEN:
            case DECLINED_CARD_EXPIRED:
            case DECLINED_CARD_INVALID_SCHEME:
            case DECLINED_CARD_INVALID_PAN:
            case DECLINED_CARD_STOLEN:
            case DECLINED_CARD_USE_ORIGINAL:
            case DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT:
            case DECLINED_PROCESSOR_INCONSISTENT_STATE:
            case DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED:
            case DECLINED_MALFORMED_REQUEST:
            case DECLINED_MANIPULATION_SUSPECTED:
            case DECLINED_CARD_BLOCKED:
            case DECLINED_INSUFFICIENT_FUNDS:
            case DECLINED_TRANSACTION_FREQUENCY_EXCEEDED:
            case DECLINED_CARD_LOST:
            case DECLINED_INVALID_SCHEME:
            case DECLINED_INVALID_AMOUNT:
            case DECLINED_INVALID_CONFIGURATION:
            case DECLINED_DUPLICATE_TRANSACTION:
            case DECLINED_INVALID_WORKFLOW:
            case DECLINED_PROCESSOR_CARD_EXPIRED:
            case DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE:
            case DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED:
            case DECLINED_AMOUNT_EXCEEDS_LIMIT:
            case ABORTED_SHOPPER_REMOVED_CARD:
            case ABORTED_SHOPPER_ABORTED:
            case ABORTED_MERCHANT_ABORTED:
            case ABORTED_PRESENT_CARD_TIMED_OUT:
                return null;

            case ERROR_INVALID_PROCESSOR_FORMAT:
            case ERROR_INVALID_PROCESSOR_STATUS:
            case ERROR_MISSING_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_NONCE:
            case ERROR_PROCESSOR_CONNECTION_ERROR:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED:
            case ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED:
            case ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS:
            case ERROR_PROCESSOR_INVALID_CONFIGURATION:
            case ERROR_PROCESSOR_MALFORMED_REQUEST:
            case ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS:
            case ERROR_PROCESSOR_CONNECTION_NO_RESPONSE:
            case ERROR_TERMINAL_ERROR:
            case ERROR_TERMINAL_TIMEOUT:
                return new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Terminal timed out");

            case ERROR_SERVER_INVALID_RESPONSE:
                return new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server returned an invalid response");

            case ERROR_SERVER_UNAVAILABLE:
                return new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Server unavailable");

            case ERROR_SERVER_MALFORMED_REQUEST:
                return new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server reported a malformed request");

            case ERROR_SERVER_INVALID_TRANSACTION_TYPE:
            case ERROR_SERVER_INVALID_TRANSACTION_STATUS:
            case ERROR_SERVER_INVALID_REFUND_AMOUNT:
            case ERROR_SERVER_INVALID_TRANSACTION:
            case ERROR_TRANSACTION_PENDING_MANUAL_REVIEW:
            case ERROR_TRANSACTION_UNABLE_TO_PERSIST:
                return new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Transaction error");

            // Session and server timeouts share one SERVER_TIMEOUT error.
            case ERROR_SESSION_TIMEOUT:
            case ERROR_SERVER_TIMEOUT:
                return new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Server/Session timed out");

            case ERROR_SERVER_AUTHENTICATION_FAILED:
                return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Server authentication failed");

            case ERROR_SERVER_PINNING_FAILED:
                return new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "Server pinning failed");

            // Both accessory problems reported by the server map to one generic SERVER_ERROR.
            case ERROR_SERVER_ACCESSORY_DEACTIVATED:
            case ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT:
                return new DefaultMposError(ErrorType.SERVER_ERROR, "Server indicated accessory error");

            case ERROR_APPROVED_OFFLINE:
                return new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Transaction was incorrectly approved offline");
        }
        return null;
    }

    /**
     * Sorts codes into ACCEPTED, ERROR, DECLINED or ABORTED. Initialized codes and
     * PENDING_WAITING_FOR_PROCESSOR count as ERROR here, while PENDING_AWAITING_FINALIZATION
     * counts as ACCEPTED.
     */
    private TransactionStatus createStatusForStatusDetailsCode(TransactionStatusDetailsCodes statusDetailsCode) {
        switch (statusDetailsCode) {
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
            // Listed because the rewrite turns APPROVED and PENDING_WAITING_FOR_EXECUTION into
            // this code before any status is derived, so this is the code normally seen for
            // accepted offline transactions and refunds.
            case ACCEPTED_WAITING_FOR_SUBMISSION:
            case PENDING_AWAITING_FINALIZATION:
                return TransactionStatus.ACCEPTED;

            case NONE:
            case INITIALIZED_AT_SERVER:
            case INITIALIZED_AT_PROCESSOR:
            case INITIALIZED_WITH_REPLACEMENT:
            case PENDING_WAITING_FOR_PROCESSOR:
            case ERROR_INVALID_PROCESSOR_FORMAT:
            case ERROR_INVALID_PROCESSOR_STATUS:
            case ERROR_MISSING_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_NONCE:
            case ERROR_PROCESSOR_CONNECTION_ERROR:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED:
            case ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED:
            case ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS:
            case ERROR_PROCESSOR_INVALID_CONFIGURATION:
            case ERROR_PROCESSOR_MALFORMED_REQUEST:
            case ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS:
            case ERROR_PROCESSOR_CONNECTION_NO_RESPONSE:
            case ERROR_TERMINAL_ERROR:
            case ERROR_TERMINAL_TIMEOUT:
            case ERROR_SERVER_INVALID_RESPONSE:
            case ERROR_SERVER_UNAVAILABLE:
            case ERROR_SERVER_MALFORMED_REQUEST:

            case ERROR_SERVER_INVALID_TRANSACTION_TYPE:
            case ERROR_SERVER_INVALID_TRANSACTION_STATUS:
            case ERROR_SERVER_INVALID_REFUND_AMOUNT:
            case ERROR_SERVER_INVALID_TRANSACTION:
            case ERROR_TRANSACTION_PENDING_MANUAL_REVIEW:
            case ERROR_TRANSACTION_UNABLE_TO_PERSIST:

            case ERROR_SESSION_TIMEOUT:
            case ERROR_SERVER_TIMEOUT:
            case ERROR_SERVER_AUTHENTICATION_FAILED:
            case ERROR_SERVER_PINNING_FAILED:
            case ERROR_SERVER_ACCESSORY_DEACTIVATED:
            case ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT:
            case ERROR_APPROVED_OFFLINE:
                return TransactionStatus.ERROR;

            // Every DECLINED code is listed here, so a declined offline transaction gets status
            // DECLINED with a null error.
            case DECLINED_CARD_OR_TERMINAL_DECLINED:
            case DECLINED_PROCESSOR:
            case DECLINED_INVALID_TERMINAL_SOFTWARE:
            case DECLINED_INVALID_TERMINAL_CONFIGURATION:
            case DECLINED_INVALID_TERMINAL:
            case DECLINED_INVALID_SESSION_EXPIRED:
            case DECLINED_PIN_WRONG:
            case DECLINED_PIN_WRONG_TOO_OFTEN:
            case DECLINED_CARD_EXPIRED:
            case DECLINED_CARD_INVALID_SCHEME:
            case DECLINED_CARD_INVALID_PAN:
            case DECLINED_CARD_STOLEN:
            case DECLINED_CARD_USE_ORIGINAL:
            case DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT:
            case DECLINED_PROCESSOR_INCONSISTENT_STATE:
            case DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED:
            case DECLINED_MALFORMED_REQUEST:
            case DECLINED_MANIPULATION_SUSPECTED:
            case DECLINED_CARD_BLOCKED:
            case DECLINED_INSUFFICIENT_FUNDS:
            case DECLINED_TRANSACTION_FREQUENCY_EXCEEDED:
            case DECLINED_CARD_LOST:
            case DECLINED_INVALID_SCHEME:
            case DECLINED_INVALID_AMOUNT:
            case DECLINED_INVALID_CONFIGURATION:
            case DECLINED_DUPLICATE_TRANSACTION:
            case DECLINED_INVALID_WORKFLOW:
            case DECLINED_PROCESSOR_CARD_EXPIRED:
            case DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE:
            case DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED:
            case DECLINED_AMOUNT_EXCEEDS_LIMIT:
                return TransactionStatus.DECLINED;

            case ABORTED_SHOPPER_REMOVED_CARD:
            case ABORTED_SHOPPER_ABORTED:
            case ABORTED_MERCHANT_ABORTED:
            case ABORTED_PRESENT_CARD_TIMED_OUT:
                return TransactionStatus.ABORTED;
            // Any code without a case above lands here and becomes UNKNOWN, so a code that should
            // map elsewhere needs its own case.
            default:
                return TransactionStatus.UNKNOWN;
        }
    }
}
