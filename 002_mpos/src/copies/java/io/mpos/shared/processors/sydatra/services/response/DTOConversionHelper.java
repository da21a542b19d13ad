/*
 * Converts data both ways between backend DTOs and the SDK's models for transactions, payments,
 * receipts, refunds, whitelisted readers, keys and processing options. Inbound conversion centres
 * on createTransactionFromBackendTransactionDTO, which converts each optional nested section when
 * it is present and recurses into previous transactions; the list and embedded variants attach
 * receipts afterwards. Outbound builders assemble registration, execute, void/finalize, capture,
 * provisioning, key and metrics payloads from transactions, parameters, accessories and the
 * profiler singleton. Enum-to-string mapping uses thirteen static bidirectional tables that the
 * first constructor call fills under a class lock, so any table-based method needs an instance to
 * have been constructed first.
 */
package io.mpos.shared.processors.sydatra.services.response;

import io.mpos.accessory.update.ComponentUpdateState;
import io.mpos.accessory.update.EncryptionSelection;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryType;
import io.mpos.cache.BiMap;
import io.mpos.core.util.ImageEncoder;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetailsFactory;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsFallbackReason;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCardDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendClearingDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCustomerVerificationDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCustomerVerificationSignatureDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendErrorDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionEncryptedDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionIccDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionReaderDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendNotifyAccessoryWasUpdatedServicePayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendPaymentDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendPaymentDetailsIccDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendPreviousTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProcessingDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendReceiptDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendReceiptDetailsEntityDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendReceiptLineItemDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendRefundDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendRefundTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendShopperDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendStatusDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionReceiptDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionResponseDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionResponseEmbeddedDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionResponseEmbeddedListsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderRequiredEntitiesFileDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.shared.transactions.DefaultProcessingDetails;
import io.mpos.shared.transactions.DefaultReceiptDetails;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultShopperDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.TransactionExecuteRoute;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.helper.CardProcessingOptions;
import io.mpos.transactions.helper.ProcessingOptionsContainer;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;
import io.mpos.core.transactions.receipts.DefaultClearingDetails;
import io.mpos.core.transactions.receipts.DefaultReceipt;
import io.mpos.core.transactions.receipts.DefaultReceiptLineItem;
import io.mpos.core.transactions.receipts.EmvTransactionData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal: converts between backend DTOs and SDK model objects.
 */
public class DTOConversionHelper {

    /**
     * Log tag passed to every Log.w and Log.d call in this class; it is a fixed string rather than
     * one derived from the class name.
     */
    public static final String TAG = "ConversionHelper";

    /**
     * Shared by every instance and filled once by the first constructor call.
     */
    static BiMap<TransactionStatusDetailsCodes, String> transactionStatusDetailsCodesLookupTable;
    /**
     * Forward lookups give the type string sent at registration; reverse lookups parse the
     * incoming type, the internal type override and each refund transaction's type.
     */
    static BiMap<TransactionType, String> transactionTypeLookupTable;
    /**
     * Used here only through getKey, to parse the status of whole transactions and of refund
     * transactions; the same table serves both.
     */
    static BiMap<TransactionStatus, String> transactionStatusLookupTable;
    /**
     * Read only in reverse, by createRefundDetailsFromDTO, to turn the backend refund status
     * string into a RefundDetailsStatus.
     */
    static BiMap<RefundDetailsStatus, String> refundDetailsStatusStringLookupTable;
    /**
     * Forward lookups fill the outbound customer verification type; reverse lookups are the
     * fallback when a verification string is not a detailed name.
     */
    static BiMap<PaymentDetailsCustomerVerification, String> paymentDetailsCustomerVerificationLookupTable;
    /**
     * Reverse lookups turn each refund process string into an enum value; strings with no entry
     * are dropped by createRefundDetailsProcesses.
     */
    static BiMap<RefundDetailsProcess, String> refundDetailsProcessLookupTable;
    /**
     * Shared by inbound payment details, processing options and the outbound execute mode, so an
     * entry change affects parsing and sending at once.
     */
    static BiMap<PaymentDetailsSource, String> paymentDetailsSourceLookupTable;
    /**
     * Forward lookups name the reader in execute requests; reverse lookups parse whitelist models.
     * Types without an entry are handled by callers, as the MOCK branch shows.
     */
    static BiMap<AccessoryType, String> accessoryTypeLookupTable;
    /**
     * Read in reverse when receipt detail items are parsed; createReceiptLineItemKeyFromBackendKey
     * turns a missing match into UNKNOWN.
     */
    static BiMap<ReceiptLineItemKey, String> receiptLineItemKeyLookupTable;
    /**
     * Read in reverse only, through createRefundTransactionCodeFromString, for the code of each
     * refund transaction.
     */
    static BiMap<RefundTransactionCode, String> refundTransactionCodeLookupTable;
    /**
     * Holds the two execute routes; the transaction converter decides the default when the
     * incoming route string is absent.
     */
    static BiMap<TransactionExecuteRoute, String> executeRouteLookupTable;
    /**
     * Holds only the detailed verification names; it is tried before the plain verification table
     * when parsing, and is the only table used when sending the execute verification method.
     */
    static BiMap<PaymentDetailsCustomerVerificationDetailed, String> customerVerificationDetailedLookupTable;
    /**
     * Forward lookups produce the fallback reason string for magstripe fallback executes; the
     * reverse is exposed through createPaymentDetailsFallbackReasonFromString.
     */
    static BiMap<PaymentDetailsFallbackReason, String> paymentDetailsFallbackReasonLookupTable;

    /**
     * The lookup tables are static and shared by every instance, so only the first constructor
     * call fills them. The null check on the status-details table stands for all thirteen tables.
     * A new table must get its init call inside this block, or it stays null for the life of the
     * process.
     */
    public DTOConversionHelper() {
        // Locking on the class object rather than on this instance makes two helpers constructed
        // on different threads wait for each other, so only one of them runs the init calls while
        // the tables are still null.
        synchronized (DTOConversionHelper.class) {
            // initialize lookup tables
            if (transactionStatusDetailsCodesLookupTable == null) {
                // This is the table the null check tests, and all thirteen assignments happen
                // while the class lock is held, so a second constructor that was waiting on the
                // lock finds it non-null only after every table is filled.
                this.initTransactionStatusDetailsCodesLookupTable();
                this.initTransactionTypeLookupTable();
                this.initTransactionStatusLookupTable();
                this.initRefundDetailsStatusLookupTable();
                this.initRefundProcessLookupTable();
                this.initPaymentDetailsCostumerVerificationLookupTable();
                this.initPaymentDetailsSourceLookupTable();
                this.initAccessoryTypeLookupTable();
                this.initReceiptLineItemKeyLookupTable();
                this.initRefundTransactionCodeLookupTable();
                this.initExecuteRouteLookupTable();
                this.initCustomerVerificationDetailedLookupTable();
                this.initPaymentDetailsFallbackReasonLookupTable();
            }
        }
    }

    // Conversion methods

    public synchronized Transaction createTransactionFromBackendTransactionResponseDataDTO(BackendTransactionResponseDataDTO backendTransactionResponseDataDTO) {
        // The session identifier comes from the outer response identifier, not from the nested
        // transaction.
        DefaultTransaction copy = (DefaultTransaction) this.createTransactionFromBackendTransactionDTO(backendTransactionResponseDataDTO.getTransaction());
        copy.setSessionIdentifier(backendTransactionResponseDataDTO.getIdentifier());
        return copy;
    }

    /**
     * Amount, currency and type feed the constructor, scalar fields are copied, then each nested
     * section is converted only when its DTO is present. The DTO must be non-null, and the result
     * is always a new DefaultTransaction, which callers rely on when they cast it.
     */
    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO transactionDTO) {
        BigDecimal amount = transactionDTO.getAmount();
        // Currency parsing logs a warning and returns null for a code it cannot resolve, and that
        // null goes into the constructor unchanged.
        Currency currency = this.createCurrencyFromString(transactionDTO.getCurrency());
        // Type parses through the transaction type table, so "CHARGE" gives CHARGE; a string
        // without an entry passes whatever getKey returns for a missing key to the constructor.
        TransactionType type = this.createTransactionTypeFromString(transactionDTO.getType());
        DefaultTransaction copy = new DefaultTransaction(amount, currency, type);
        copy.setIdentifier(transactionDTO.getIdentifier());
        copy.setCustomIdentifier(transactionDTO.getCustomIdentifier());
        copy.setSubject(transactionDTO.getSubject());
        // Status parses through the status table, for example "DECLINED" gives DECLINED; there is
        // no default here, unlike the internal type override below.
        copy.setStatus(transactionStatusLookupTable.getKey(transactionDTO.getStatus()));
        copy.setReferencedTransactionIdentifier(transactionDTO.getReferencedTransactionIdentifier());
        copy.setGroupIdentifier(transactionDTO.getGroupIdentifier());
        // Every backend transaction must carry a created date, because it is dereferenced without
        // a check.
        copy.setCreatedTimestamp(transactionDTO.getCreated().getTime());
        copy.setStatementDescriptor(transactionDTO.getStatementDescriptor());

        // A missing or unmapped override is stored as UNKNOWN rather than null.
        TransactionType internalTypeOverride = this.createTransactionTypeFromString(transactionDTO.getInternalTypeOverride());
        if(internalTypeOverride != null) {
            copy.setInternalTypeOverride(internalTypeOverride);
        } else {
            copy.setInternalTypeOverride(TransactionType.UNKNOWN);
        }

        // The captured flag is copied as given by the DTO.
        copy.setCaptured(transactionDTO.isCaptured());

        BackendTransactionDetailsDTO backendTransactionDetailsDTO = transactionDTO.getDetails();
        if (backendTransactionDetailsDTO != null) {
            // Only tip amount, application fee and metadata are carried over by the details
            // converter.
            copy.setDetails(this.createTransactionDetailsFromDTO(backendTransactionDetailsDTO));
        }

        BackendPaymentDetailsDTO backendPaymentDetailsDTO = transactionDTO.getPaymentDetails();
        if (backendPaymentDetailsDTO != null) {
            // The payment details converter picks ICC or magstripe sub-objects from the resolved
            // source, so the source string decides which card-holder data survives.
            copy.setPaymentDetails(this.createPaymentDetailsFromDTO(backendPaymentDetailsDTO));
        }

        BackendProcessingDetailsDTO backendProcessingDetailsDTO = transactionDTO.getProcessingDetails();
        if (backendProcessingDetailsDTO != null) {
            // Processing details keep the session identifier, identifier and timestamp as strings.
            copy.setProcessingDetails(this.createProcessingDetailsFromDTO(backendProcessingDetailsDTO));
        }

        BackendReceiptDetailsDTO backendReceiptDetailsDTO = transactionDTO.getReceiptDetails();
        // Receipt details are copied only when the EMV block carries an application ID; otherwise
        // they stay unset. createReceiptDetailsFromDTO relies on this check, because it
        // dereferences getEmv().
        if (backendReceiptDetailsDTO != null &&
                backendReceiptDetailsDTO.getEmv() != null &&
                backendReceiptDetailsDTO.getEmv().getApplicationID() != null) {
            copy.setReceiptDetails(this.createReceiptDetailsFromDTO(backendReceiptDetailsDTO));
        }

        BackendRefundDetailsDTO refundDetailsDTO = transactionDTO.getRefundDetails();
        if (refundDetailsDTO != null) {
            // Converting refund details sorts the DTO's refund transaction list in place by
            // created date, so the DTO's own list order changes as a side effect.
            copy.setRefundDetails(this.createRefundDetailsFromDTO(refundDetailsDTO));
        }

        BackendClearingDetailsDTO clearingDetailsDTO = transactionDTO.getClearingDetails();
        if (clearingDetailsDTO != null) {
            // Clearing details are a field-for-field copy of authorization code, institute,
            // merchant and terminal IDs, transaction identifiers and status text.
            copy.setClearingDetails(this.createClearingDetailsFromDTO(clearingDetailsDTO));
        }

        BackendStatusDetailsDTO statusDetailsDTO = transactionDTO.getStatusDetails();
        // Status details without a description are skipped entirely, even when a code is present.
        if (statusDetailsDTO != null && statusDetailsDTO.getDescription() != null) {
            copy.setStatusDetails(this.createTransactionStatusDetailsFromDTO(statusDetailsDTO));
        }

        BackendCardDetailsDTO cardDetailsDTO = transactionDTO.getCardDetails();
        if (cardDetailsDTO != null) {
            // Card details copy holder name, expiry, fingerprint and masked number; the scheme is
            // parsed only when present.
            copy.setCardDetails(this.createCardDetailsFromDTO(cardDetailsDTO));
        }

        BackendShopperDetailsDTO shopperDetailsDTO = transactionDTO.getShopperDetails();
        if (shopperDetailsDTO != null) {
            // Shopper details carry only email and identifier.
            copy.setShopperDetails(this.createShopperDetailsFromDTO(shopperDetailsDTO));
        }

        BackendPreviousTransactionDTO previousTransactionDTO = transactionDTO.getPreviousTransaction();

        if (previousTransactionDTO != null) {
            // Previous transactions are converted recursively, so a chain of previous transactions
            // is converted in full.
            copy.setPreviousTransaction((DefaultTransaction) this.createTransactionFromBackendTransactionDTO(previousTransactionDTO));
        } else {
            // Setting null explicitly clears the field whenever the DTO has no previous
            // transaction, so the result holds a previous transaction only when the DTO does.
            copy.setPreviousTransaction(null);
        }

        // The route is looked up before the null check. Only a missing string defaults to
        // INTERNAL. A string that is present but not in the table gives whatever getKey returns
        // for a missing key, and that value is stored as is.
        TransactionExecuteRoute executeRoute = this.createTransactionExecuteRouteFromString(transactionDTO.getExecuteRoute());
        if(transactionDTO.getExecuteRoute() != null) {
            copy.setExecuteRoute(executeRoute);
        } else {
            copy.setExecuteRoute(TransactionExecuteRoute.INTERNAL);
        }

        return copy;
    }

    /**
     * Embedded receipts are attached only when present. A null embedded DTO gives the plain
     * transaction.
     */
    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO backendTransactionDTO, BackendTransactionResponseEmbeddedDTO embeddedDTO) {
        // The base conversion constructs a DefaultTransaction, so the casts below hold; receipts
        // are then attached on top of the fully converted transaction.
        Transaction transaction = this.createTransactionFromBackendTransactionDTO(backendTransactionDTO);

        if (embeddedDTO != null) {
            // Each receipt is converted independently; a merchant receipt can be attached without
            // a customer receipt and the other way round.
            if (embeddedDTO.getMerchantReceipt() != null) {
                ((DefaultTransaction)transaction).setMerchantReceipt(this.createReceiptFromBackendTransactionReceiptDTO(embeddedDTO.getMerchantReceipt()));
            }
            if (embeddedDTO.getCustomerReceipt() != null) {
                ((DefaultTransaction)transaction).setCustomerReceipt(this.createReceiptFromBackendTransactionReceiptDTO(embeddedDTO.getCustomerReceipt()));
            }
        }

        return transaction;
    }

    /**
     * Builds per-identifier receipt maps first, then attaches receipts to transactions whose
     * identifier equals a receipt's identifier value. Output order follows the input list, and the
     * transaction list itself must be non-null. If two receipts share an identifier, the later one
     * wins, because HashMap.put overwrites.
     */
    public synchronized List<Transaction> createTransactionListFromBackendTransactionListDTO(List<BackendTransactionDTO> backendTransactionDTOs,
                                                                                            BackendTransactionResponseEmbeddedListsDTO backendTransactionResponseEmbeddedListsDTO) {

        // Both maps stay null when the embedded lists or one of their receipt lists are absent,
        // and the transaction loop checks for null before each lookup.
        Map<String, Receipt> merchantReceiptForTransactionIdentifierMap = null;
        Map<String, Receipt> customerReceiptForTransactionIdentifierMap = null;

        // process receipts contained in backendTransactionResponseEmbeddedListsDTO (to create a kind of lookup table)
        if ( backendTransactionResponseEmbeddedListsDTO != null && backendTransactionResponseEmbeddedListsDTO.getMerchantReceipt() !=  null) {
            merchantReceiptForTransactionIdentifierMap = new HashMap<String, Receipt>(backendTransactionResponseEmbeddedListsDTO.getMerchantReceipt().size());
            for(BackendTransactionReceiptDTO backendTransactionReceiptDTO : backendTransactionResponseEmbeddedListsDTO.getMerchantReceipt()){
                Receipt receipt = this.createReceiptFromBackendTransactionReceiptDTO(backendTransactionReceiptDTO);
                // Keyed by the value of the receipt's identifier line item, which the loop below
                // compares with each transaction's identifier string.
                merchantReceiptForTransactionIdentifierMap.put(receipt.getIdentifier().getValue(), receipt);
            }
        }
        if ( backendTransactionResponseEmbeddedListsDTO != null && backendTransactionResponseEmbeddedListsDTO.getCustomerReceipt() !=  null) {
            customerReceiptForTransactionIdentifierMap = new HashMap<String, Receipt>(backendTransactionResponseEmbeddedListsDTO.getCustomerReceipt().size());
            for(BackendTransactionReceiptDTO backendTransactionReceiptDTO : backendTransactionResponseEmbeddedListsDTO.getCustomerReceipt()){
                Receipt receipt = this.createReceiptFromBackendTransactionReceiptDTO(backendTransactionReceiptDTO);
                customerReceiptForTransactionIdentifierMap.put(receipt.getIdentifier().getValue(), receipt);
            }
        }

        // The transaction list must be non-null; an empty list gives an empty result no matter how
        // many receipts were converted above.
        List<Transaction> transactionList = new ArrayList<Transaction>(backendTransactionDTOs.size());

        for(BackendTransactionDTO backendTransactionDTO : backendTransactionDTOs) {
            // Each transaction is converted without embedded data first; receipts are matched in
            // afterwards from the maps.
            DefaultTransaction transaction = (DefaultTransaction) this.createTransactionFromBackendTransactionDTO(backendTransactionDTO);

            // A transaction whose identifier has no entry in the merchant map keeps no merchant
            // receipt; merchant and customer matches are independent.
            if (merchantReceiptForTransactionIdentifierMap != null && merchantReceiptForTransactionIdentifierMap.containsKey(transaction.getIdentifier())) {
                transaction.setMerchantReceipt(merchantReceiptForTransactionIdentifierMap.get(transaction.getIdentifier()));
            }

            if (customerReceiptForTransactionIdentifierMap != null && customerReceiptForTransactionIdentifierMap.containsKey(transaction.getIdentifier())) {
                transaction.setCustomerReceipt(customerReceiptForTransactionIdentifierMap.get(transaction.getIdentifier()));
            }

            // Appended in input order, so the result has the same length and order as the DTO
            // list.
            transactionList.add(transaction);
        }

        return transactionList;
    }

    /**
     * The DTO must be non-null; the caller in this class checks before calling, and a null DTO
     * would throw on the first getter.
     */
    public synchronized TransactionDetails createTransactionDetailsFromDTO(BackendTransactionDetailsDTO transactionDetailsDTO) {
        DefaultTransactionDetails copy = new DefaultTransactionDetails();
        copy.setIncludedTipAmount(transactionDetailsDTO.getIncludedTipAmount());
        copy.setApplicationFee(transactionDetailsDTO.getApplicationFee());
        copy.setMetadata(transactionDetailsDTO.getMetadata());
        return copy;
    }

    /**
     * Scheme, source and detailed verification are resolved from strings first, the factory builds
     * the payment details object, then masked account and cardholder name go into ICC or magstripe
     * information according to the resolved source.
     */
    public synchronized PaymentDetails createPaymentDetailsFromDTO(BackendPaymentDetailsDTO backendPaymentDetailsDTO) {

        PaymentDetailsScheme scheme = null;
        // Scheme strings resolve through the scheme container; an unknown one logs a warning and
        // leaves scheme null.
        if (backendPaymentDetailsDTO.getScheme() != null) {
            scheme = this.createPaymentDetailsSchemeFromString(backendPaymentDetailsDTO.getScheme());
        }

        PaymentDetailsSource source = null;
        if (backendPaymentDetailsDTO.getSource() != null) {
            // Source strings parse through the source table, where the magstripe sources use
            // "MAGSTRIPE" and "MAGSTRIPE_AS_FALLBACK" rather than their enum names.
            source = this.createPaymentDetailsSourceFromString(backendPaymentDetailsDTO.getSource());
        }

        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = null;
        // A present type goes through the detailed-then-plain fallback, which returns UNKNOWN
        // rather than null, so only a missing verification block or type leaves the value null.
        if(backendPaymentDetailsDTO.getCustomerVerification() != null){
            if( backendPaymentDetailsDTO.getCustomerVerification().getType() != null){
                customerVerificationDetailed = this.createCustomerVerificationDetailedFromDTOString(backendPaymentDetailsDTO.getCustomerVerification().getType());
            }
        }

        // Scheme, source and detailed verification may each be null here when the DTO omits them.
        DefaultPaymentDetails copy = (DefaultPaymentDetails) new DefaultPaymentDetailsFactory().createPaymentDetails(scheme, source, customerVerificationDetailed);

        // Every ICC-capable source gets a fresh IccInformation, replacing any existing one. Masked
        // account and cardholder name are copied only when non-null.
        if (copy.sourceHasICCData()) {
            PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(copy);
            IccInformation iccInformation = new IccInformation();
            paymentDetailsIccWrapper.setIccInformation(iccInformation);

            if (backendPaymentDetailsDTO.getMaskedAccount() != null) {
                iccInformation.setMaskedAccountNumber(backendPaymentDetailsDTO.getMaskedAccount());
            }
            if (backendPaymentDetailsDTO.getCardholderName() != null) {
                iccInformation.setCardholderName(backendPaymentDetailsDTO.getCardholderName());
            }

            // Cryptograms are parsed only when the iccData block exists, because
            // updatePaymentDetailsIccData calls getIccData() on the DTO without its own null
            // check.
            if (backendPaymentDetailsDTO.getIccData() != null) {
                // The ICC cryptograms are written through a second wrapper over the same payment
                // details object.
                updatePaymentDetailsIccData(copy, backendPaymentDetailsDTO);
            }

        } else if (copy.getSource() == PaymentDetailsSource.MAGNETIC_STRIPE ||
                copy.getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK ) {
            // Only the two magstripe sources reach this branch; a source that is neither
            // ICC-capable nor magstripe gets no information object, so its masked account and
            // cardholder name are not kept.
            PaymentDetailsMagstripeWrapper paymentDetailsMagstripeWrapper = new PaymentDetailsMagstripeWrapper(copy);

            // Magstripe information is created only when missing, so existing information is
            // reused.
            if (paymentDetailsMagstripeWrapper.getMagstripeInformation() == null) {
                paymentDetailsMagstripeWrapper.setMagstripeInformation(new MagstripeInformation());
            }
            // Read back through the wrapper so the newly created and the reused information object
            // are filled the same way.
            MagstripeInformation magstripeInformation = paymentDetailsMagstripeWrapper.getMagstripeInformation();

            if (backendPaymentDetailsDTO.getMaskedAccount() != null) {
                magstripeInformation.setMaskedAccountNumber(backendPaymentDetailsDTO.getMaskedAccount());
            }
            if (backendPaymentDetailsDTO.getCardholderName() != null) {
                magstripeInformation.setCardholderName(backendPaymentDetailsDTO.getCardholderName());
            }
        }

        return copy;
    }

    /**
     * Tries the detailed table first and falls back to the plain verification table. Example:
     * "PIN" is not a detailed key, so it resolves as plain PIN and becomes PIN_OFFLINE_PLAINTEXT.
     * "SHOPPER_DEVICE" resolves as plain CUSTOMER_DEVICE and becomes detailed CUSTOMER_DEVICE. The
     * result is never null; anything unmatched ends as UNKNOWN.
     */
    public PaymentDetailsCustomerVerificationDetailed createCustomerVerificationDetailedFromDTOString(String input) {
        PaymentDetailsCustomerVerificationDetailed result =
                this.createPaymentDetailsCustomerVerificationDetailedFromString(input);

        if(result == null){
            // Example: "SHOPPER_DEVICE" has no detailed entry, so the plain table resolves it to
            // CUSTOMER_DEVICE; "CUSTOMER_DEVICE" itself already matched the detailed table and
            // never reaches this line.
            PaymentDetailsCustomerVerification customerVerification = this.createCustomerVerificationFromString(input);
            if (customerVerification != null) {
                // map the plain customer verification onto its detailed counterpart
                switch(customerVerification){
                    case UNKNOWN:
                        result = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
                        break;
                    case NONE:
                        result = PaymentDetailsCustomerVerificationDetailed.NONE;
                        break;
                    case SIGNATURE:
                        result = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
                        break;
                    case PIN:
                        result = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
                        break;
                    case PIN_AND_SIGNATURE:
                        result = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
                        break;
                    case CUSTOMER_DEVICE:
                        result = PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
                        break;
                    // Catches any plain constant without its own case above and maps it to
                    // UNKNOWN.
                    default:
                        result = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
                        break;
                }
            } else {
                result = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
            }
        }
        return result;
    }

    /**
     * The DTO must be non-null; the transaction converter checks before calling.
     */
    public synchronized RefundDetails createRefundDetailsFromDTO(BackendRefundDetailsDTO refundDetailsDTO) {
        DefaultRefundDetails copy = new DefaultRefundDetails();
        // Refund status parses through the four-entry refund status table; a string outside it
        // stores whatever getKey returns for a missing key.
        copy.setRefundDetailsStatus(refundDetailsStatusStringLookupTable.getKey(refundDetailsDTO.getStatus()));
        copy.setRefundDetailsProcesses(this.createRefundDetailsProcesses(refundDetailsDTO.getProcess()));
        copy.setRefundTransactions(this.createRefundTransactionList(refundDetailsDTO.getRefundTransactions()));
        return copy;
    }

    /**
     * Returns null, not an empty set, when the list is null. Strings not found in the table are
     * dropped, and repeated strings collapse because the result is a set.
     */
    private EnumSet<RefundDetailsProcess> createRefundDetailsProcesses(List<String> dtos) {

        if(dtos == null) {
            return null;
        }

        // The set starts empty, so a list holding only unmatched strings gives an empty set rather
        // than null.
        EnumSet<RefundDetailsProcess> result = EnumSet.noneOf(RefundDetailsProcess.class);

        for(String dto : dtos) {
            // Only a non-null lookup result is added. Example: ["SAME_CARD", "SAME_CARD", "OTHER"]
            // gives {SAME_CARD}, because the duplicate collapses and "OTHER" has no entry.
            if (refundDetailsProcessLookupTable.getKey(dto) != null) {
                result.add(refundDetailsProcessLookupTable.getKey(dto));
            }
        }

        return result;
    }

    /**
     * A null list gives an empty list, unlike createRefundDetailsProcesses, which returns null for
     * null input. The input is sorted in place before conversion, so the caller's list order
     * changes.
     */
    private List<RefundTransaction> createRefundTransactionList(List<BackendRefundTransactionDTO> dtos) {

        if(dtos == null) {
            return new ArrayList<RefundTransaction>();
        }

        // Sorting comes before conversion, so the converted refund transactions come out in
        // ascending created order wherever dates are present.
        List<BackendRefundTransactionDTO> sortedDtos = this.sortRefundTransactionsDTOListByCreatedDate(dtos);
        List<RefundTransaction> result = new ArrayList<RefundTransaction>();
        DefaultRefundTransaction temp;

        for(BackendRefundTransactionDTO dto : sortedDtos) {
            temp = this.createRefundTransactionFromDTO(dto);
            if (temp != null) {
                result.add(temp);
            }
        }

        return result;
    }

    private List<BackendRefundTransactionDTO> sortRefundTransactionsDTOListByCreatedDate(List<BackendRefundTransactionDTO> dtos) {
        // Sorts the caller's list in place and returns that same list. Ordering is ascending by
        // created date. A pair where either date is missing compares as equal.
        Collections.sort(dtos, new Comparator<BackendRefundTransactionDTO>() {
            @Override
            public int compare(BackendRefundTransactionDTO lhs, BackendRefundTransactionDTO rhs) {
                if (lhs.getCreated() != null && rhs.getCreated() != null) {
                    return lhs.getCreated().compareTo(rhs.getCreated());
                }
                // A missing date ties with every other entry; Collections.sort is stable, so
                // entries that compare equal keep their relative input order.
                return 0;
            }
        });
        return dtos;
    }

    /**
     * Returns null only for a null DTO. Otherwise type, identifier, amount, currency, status and
     * created timestamp are copied, then the optional code and status details.
     */
    private DefaultRefundTransaction createRefundTransactionFromDTO(BackendRefundTransactionDTO dto) {

        if(dto == null){
            return null;
        }

        DefaultRefundTransaction result = new DefaultRefundTransaction();

        // Refund transactions reuse the transaction type table, so their type strings follow the
        // same five entries as whole transactions.
        result.setType(this.createTransactionTypeFromString(dto.getType()));
        result.setIdentifier(dto.getIdentifier());
        result.setAmount(dto.getAmount());
        result.setCurrency(dto.getCurrency());
        // Status uses the same table as whole transactions, for example "APPROVED" gives APPROVED.
        result.setStatus(transactionStatusLookupTable.getKey(dto.getStatus()));
        // Each refund transaction needs a created date here, because it is dereferenced directly.
        result.setCreatedTimestamp(dto.getCreated().getTime());

        // get RefundTransactionCode
        if(dto.getTypeDetails() != null) {
            if(dto.getTypeDetails().getCode() != null) {
                // A code string not in the table leaves the code as whatever the lookup returns
                // for a missing key.
                result.setCode(this.createRefundTransactionCodeFromString(dto.getTypeDetails().getCode()));
            }
        }

        // get TransactionStatusDetails
        BackendStatusDetailsDTO backendStatusDetailsDTO = dto.getStatusDetails();
        // Same rule as for whole transactions: status details without a description are not
        // copied, even when a code is present.
        if (backendStatusDetailsDTO != null && backendStatusDetailsDTO.getDescription() != null) {
            result.setStatusDetails(this.createTransactionStatusDetailsFromDTO(backendStatusDetailsDTO));
        }

        return result;
    }

    /**
     * Field-for-field copy with no conversion; the DTO must be non-null, which the transaction
     * converter checks.
     */
    private ClearingDetails createClearingDetailsFromDTO(BackendClearingDetailsDTO dto) {

        DefaultClearingDetails copy = new DefaultClearingDetails();

        copy.setAuthorizationCode(dto.getAuthorizationCode());
        copy.setCompleted(dto.getCompleted());
        copy.setInstitute(dto.getInstitute());
        copy.setMerchantId(dto.getMerchantId());
        copy.setTransactionIdentifier(dto.getTransactionIdentifier());
        copy.setOriginalTransactionIdentifier(dto.getOriginalTransactionIdentifier());
        copy.setStatusText(dto.getStatusText());
        copy.setTerminalId(dto.getTerminalId());

        return copy;
    }

    /**
     * Only the scheme is converted, and only when present, so a missing scheme never triggers the
     * unknown-scheme warning.
     */
    private CardDetails createCardDetailsFromDTO(BackendCardDetailsDTO dto) {

        DefaultCardDetails copy = new DefaultCardDetails();
        copy.setCardHolderName(dto.getCardholderName());
        copy.setExpiryMonth(dto.getExpiryMonth());
        copy.setExpiryYear(dto.getExpiryYear());
        copy.setFingerprint(dto.getFingerprint());
        copy.setMaskedCardNumber(dto.getMaskedCardNumber());

        if(dto.getScheme() != null) {
            copy.setScheme(this.createPaymentDetailsSchemeFromString(dto.getScheme()));
        }

        return copy;
    }

    /**
     * The DTO must be non-null; the transaction converter checks before calling.
     */
    private ShopperDetails createShopperDetailsFromDTO(BackendShopperDetailsDTO dto) {

        DefaultShopperDetails copy = new DefaultShopperDetails();
        copy.setEmail(dto.getEmail());
        copy.setIdentifier(dto.getIdentifier());

        return copy;
    }

    /**
     * Each cryptogram is parsed from hex into flat TLV objects independently. A null or unparsable
     * field leaves the matching data unset and does not stop the others.
     */
    private void updatePaymentDetailsIccData(DefaultPaymentDetails destinationPaymentDetails, BackendPaymentDetailsDTO sourceBackendPaymentDetailsDTO) {
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(destinationPaymentDetails);

        // Each of the four fields is tested separately, so a DTO with only ARQC and TC sets
        // exactly those two.
        if (sourceBackendPaymentDetailsDTO.getIccData().getArqc() != null) {
            // ByteHelper.fromHexString turns the hex text into bytes before flat TLV parsing, so
            // each cryptogram field is expected as a hex string.
            TlvObject[] backendArqc = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(sourceBackendPaymentDetailsDTO.getIccData().getArqc()));
            if (backendArqc != null) {
                paymentDetailsIccWrapper.setDataArqc(backendArqc);
            }
        }

        if (sourceBackendPaymentDetailsDTO.getIccData().getArpc() != null) {
            TlvObject[] backendArpc = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(sourceBackendPaymentDetailsDTO.getIccData().getArpc()));
            if (backendArpc != null) {
                paymentDetailsIccWrapper.setDataArpc(backendArpc);
            }
        }

        if (sourceBackendPaymentDetailsDTO.getIccData().getAac() != null) {
            TlvObject[] backendAac = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(sourceBackendPaymentDetailsDTO.getIccData().getAac()));
            if (backendAac != null) {
                paymentDetailsIccWrapper.setDataAac(backendAac);
            }
        }

        // TC is parsed here, but on the way out createExecuteTransactionIccDataDTO sends only ARQC
        // and AAC, while createBackendPaymentDetailsDTO sends TC for approved finalization.
        if (sourceBackendPaymentDetailsDTO.getIccData().getTc() != null) {
            TlvObject[] backendTc = TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(sourceBackendPaymentDetailsDTO.getIccData().getTc()));
            if (backendTc != null) {
                paymentDetailsIccWrapper.setDataTc(backendTc);
            }
        }
    }


    /**
     * Identifier, session identifier and timestamp are passed through as strings; the timestamp is
     * not parsed or checked here.
     */
    public synchronized ProcessingDetails createProcessingDetailsFromDTO(BackendProcessingDetailsDTO backendProcessingDetailsDTO) {
        String sessionIdentifier = backendProcessingDetailsDTO.getSessionIdentifier();
        String identifier = backendProcessingDetailsDTO.getIdentifier();
        String timestamp = backendProcessingDetailsDTO.getTimestamp();
        // The fourth constructor argument is always null here.
        return new DefaultProcessingDetails(sessionIdentifier, identifier, timestamp, null);
    }

    /**
     * The authorization code is taken from the outer receipt DTO, not the EMV block;
     * createBackendReceiptDetailsDTO writes the same five values back in the other direction.
     */
    public synchronized EmvTransactionData createReceiptDetailsFromDTO(BackendReceiptDetailsDTO backendReceiptDetailsDTO) {
        BackendReceiptDetailsEntityDTO entityDTO = backendReceiptDetailsDTO.getEmv();
        String applicationId = entityDTO.getApplicationID();
        String applicationLabel = entityDTO.getApplicationLabel();
        String authorizationCode = backendReceiptDetailsDTO.getAuthorizationCode();
        String terminalVerificationResult = entityDTO.getTerminalVerificationResult();
        String transactionStatusInformation = entityDTO.getTransactionStatusInformation();
        return new DefaultReceiptDetails(applicationId, applicationLabel, authorizationCode, terminalVerificationResult, transactionStatusInformation);
    }

    /**
     * The code parses through the status-details table, whose strings often differ from enum
     * names, for example "DECLINED_SESSION_EXPIRED" gives DECLINED_INVALID_SESSION_EXPIRED; the
     * description becomes the text key.
     */
    public synchronized DefaultTransactionStatusDetails createTransactionStatusDetailsFromDTO(BackendStatusDetailsDTO backendTransactionStatusDetailsDTO) {
        TransactionStatusDetailsCodes code = this.createTransactionStatusDetailsCodesFromString(backendTransactionStatusDetailsDTO.getCode());
        String textKey = backendTransactionStatusDetailsDTO.getDescription();
        String developerDescription = backendTransactionStatusDetailsDTO.getDeveloperDescription();
        return new DefaultTransactionStatusDetails(code, textKey, developerDescription);
    }


    /**
     * LIVE and LIVE_FIXED are both sent as "LIVE". Every other mode, including null, is sent as
     * "TEST".
     */
    public synchronized BackendTransactionRegistrationDTO createTransactionRegistrationDTOFromTransactionParameters(ProviderMode mode, TransactionParameters transactionParameters) {
        BackendTransactionRegistrationDTO backendTransactionRegistrationDTO = new BackendTransactionRegistrationDTO();
        backendTransactionRegistrationDTO.setAmount(transactionParameters.getAmount());
        // The currency is sent as its ISO code, obtained through CurrencyWrapper from the
        // parameters' currency.
        backendTransactionRegistrationDTO.setCurrency(new CurrencyWrapper(transactionParameters.getCurrency()).getIsoCode());
        backendTransactionRegistrationDTO.setCustomIdentifier(transactionParameters.getCustomIdentifier());
        // Type uses the forward table, so every one of the five types is sent under its own name,
        // for example PREAUTHORIZE as "PREAUTHORIZE".
        backendTransactionRegistrationDTO.setType(transactionTypeLookupTable.get(transactionParameters.getType()));
        backendTransactionRegistrationDTO.setAutoCapture(transactionParameters.isAutoCapture());
        backendTransactionRegistrationDTO.setReferencedTransactionIdentifier(transactionParameters.getReferencedTransactionIdentifier());
        backendTransactionRegistrationDTO.setSubject(transactionParameters.getSubject());
        backendTransactionRegistrationDTO.setStatementDescriptor(transactionParameters.getStatementDescriptor());
        // A details DTO is attached even when tip, fee and metadata are all null.
        backendTransactionRegistrationDTO.setDetails(this.createTransactionDetailsDTOFromTransactionParameters(transactionParameters));
        if (mode == ProviderMode.LIVE || mode == ProviderMode.LIVE_FIXED) {
            backendTransactionRegistrationDTO.setMode(ProviderMode.LIVE.name());
        } else {
            backendTransactionRegistrationDTO.setMode(ProviderMode.TEST.name());
        }
        return backendTransactionRegistrationDTO;
    }

    /**
     * Always returns a new DTO; the three values are copied without checks.
     */
    private BackendTransactionDetailsDTO createTransactionDetailsDTOFromTransactionParameters(TransactionParameters parameters) {
        BackendTransactionDetailsDTO backendTransactionDetailsDTO = new BackendTransactionDetailsDTO();
        backendTransactionDetailsDTO.setApplicationFee(parameters.getApplicationFee());
        backendTransactionDetailsDTO.setIncludedTipAmount(parameters.getIncludedTipAmount());
        backendTransactionDetailsDTO.setMetadata(parameters.getMetadata());
        return backendTransactionDetailsDTO;
    }

    /**
     * Version and done flag are copied, and the items array must be non-null because the array
     * overload reads its length.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO createComponentInformationDTOFromComponentInformation(ComponentUpdateState componentUpdateState) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO backendComponentInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO();
        backendComponentInformationDTO.setServerVersion(componentUpdateState.getVersion());
        backendComponentInformationDTO.setUpdated(componentUpdateState.isDone());
        backendComponentInformationDTO.setItems(this.createConfigurationInformationDTOFromConfigurationInformation(componentUpdateState.getItems()));

        return backendComponentInformationDTO;
    }

    /**
     * The output array has the same length and order as the input. The items must be non-null.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[] createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem[] items) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[] backendConfigurationInformationDTOs = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[items.length];
        int i = 0;
        for (ConfigurationItem item : items) {
            // Delegates each item to the single-item overload; i tracks the position so the output
            // keeps the input order.
            backendConfigurationInformationDTOs[i++] = this.createConfigurationInformationDTOFromConfigurationInformation(item);
        }
        return backendConfigurationInformationDTOs;
    }

    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem item) {
        // The item must be non-null; name, version, hash and signature go into the DTO constructor
        // in this order.
        return new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO(item.getName(), item.getVersion(), item.getHash(), item.getSignature());
    }

    /**
     * Types keep their input order. A type with no case in createKeyString adds a null entry.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO createEncryptionInformationDTOFromEncryptionInformation(EncryptionSelection encryptionSelection) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO backendEncryptionInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO();

        // The selection's enabled flag fills the DTO's updated field.
        backendEncryptionInformationDTO.setUpdated(encryptionSelection.isEnabled());

        List<String> availableEncryptions = new LinkedList<String>();
        for (EncryptionSelection.EncryptionType type : encryptionSelection.getTypes()) {
            availableEncryptions.add(this.createKeyString(type));
        }

        // The list is copied into a String array of the same size, so the array order matches the
        // order of the selection's types.
        backendEncryptionInformationDTO.setAvailable(availableEncryptions.toArray(new String[availableEncryptions.size()]));

        return backendEncryptionInformationDTO;
    }

    /**
     * Maps the three key types to their names; a null keyType throws when the switch reads it, and
     * any other type returns null.
     */
    public synchronized String createKeyString(EncryptionSelection.EncryptionType keyType) {
        switch(keyType) {
            case PIN:
                return "PIN";
            case GENERIC:
                return "GENERIC";
            case SRED:
                return "SRED";
            default:
                return null;
        }
    }



    /**
     * Only the card-present section is filled, so every execute payload built here is a
     * card-present one.
     */
    public synchronized BackendExecuteTransactionPayloadDTO createExecuteTransactionDTO(DefaultTransaction transaction) {
        BackendExecuteTransactionPayloadDTO backendExecuteTransactionPayloadDTO = new BackendExecuteTransactionPayloadDTO();
        backendExecuteTransactionPayloadDTO.setCardPresent(this.createExecuteTransactionCardPresentDTO(transaction));
        return backendExecuteTransactionPayloadDTO;
    }

    /**
     * Payment details and accessory must be non-null. The verification method is sent in its
     * detailed form.
     */
    public synchronized BackendExecuteTransactionCardPresentDTO createExecuteTransactionCardPresentDTO(DefaultTransaction transaction) {
        BackendExecuteTransactionCardPresentDTO result = new BackendExecuteTransactionCardPresentDTO();
        // The mode is the backend source string, for example MAGNETIC_STRIPE goes out as
        // "MAGSTRIPE" and MAGNETIC_STRIPE_FALLBACK as "MAGSTRIPE_AS_FALLBACK".
        result.setMode(this.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        // The scheme string comes from the scheme container, with UNKNOWN sent as "UNKNOWN" and
        // unmapped schemes logged.
        result.setPaymentScheme(this.createPaymentDetailsSchemeString(transaction.getPaymentDetails().getScheme()));
        // The cast reaches the detailed verification, so for example PIN_OFFLINE_ENCIPHERED is
        // sent as such instead of collapsing to the plain PIN.
        result.setVerificationMethod(this.createPaymentDetailsCustomerVerificationDetailedString(((DefaultPaymentDetails)transaction.getPaymentDetails()).getCustomerVerificationDetailed()));
        // The accessory must be non-null, because its details are read for the serial number.
        result.setReader(this.createExecuteTransactionReaderDataDTO(transaction.getAccessory()));
        // Card data is filled last and depends on the same payment source that set the mode above.
        populateCardDataIntoExecuteTransactionCardPresentDTO(result, transaction);
        return result;
    }

    /**
     * Only magstripe and ICC/NFC sources add card data. Other sources such as MANUAL or UNKNOWN
     * leave card fields unset. The source must be non-null, because switching on a null enum
     * throws.
     */
    private synchronized void populateCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO destination, DefaultTransaction transaction) {
        // The same source decides the mode string and, below, which information object supplies
        // the card data.
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();

        switch(source) {
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                this.populateMagstripeCardDataIntoExecuteTransactionCardPresentDTO(destination, transaction);
                break;
            case ICC:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                // NFC_MAGSTRIPE takes the ICC path, so its data is read from IccInformation and
                // ICC cryptograms are attached, not from MagstripeInformation.
                this.populateIccCardDataIntoExecuteTransactionCardPresentDTO(destination, transaction);
                break;
            default:
                break;
        }
    }

    /**
     * SRED data is always attached, even when both data and KSN are null. PIN data is attached
     * only when both PIN data and PIN KSN are present.
     */
    private synchronized void populateMagstripeCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO destination, DefaultTransaction transaction) {
        // The magstripe information must be non-null, because its getters are called without a
        // check.
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
        destination.setSred(this.createExecuteTransactionEncryptedDataDTO(magstripeInformation.getSredData(), magstripeInformation.getSredKSN()));
        if (magstripeInformation.getPinData() != null && magstripeInformation.getPinKSN() != null) {
            destination.setPin(this.createExecuteTransactionEncryptedDataDTO(magstripeInformation.getPinData(), magstripeInformation.getPinKSN()));
        }
        // A fallback reason is sent only for MAGNETIC_STRIPE_FALLBACK sources, and never when the
        // reason is UNKNOWN.
        boolean hasFallbackReason = transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK;
        PaymentDetailsFallbackReason fallbackReason = ((DefaultPaymentDetails) transaction.getPaymentDetails()).getFallbackReason();
        // Example: a fallback swipe with reason CARD_ERROR sends "CARD_ERROR"; the same reason on
        // a plain MAGNETIC_STRIPE source sends nothing.
        if (hasFallbackReason && fallbackReason != PaymentDetailsFallbackReason.UNKNOWN) {
            destination.setFallbackReason(this.createPaymentDetailsFallbackReasonString(fallbackReason));
        }
        // Masked account number and masked track 2 are copied even when null.
        destination.setMaskedAccountNumber(magstripeInformation.getMaskedAccountNumber());
        destination.setMaskedTrack2(magstripeInformation.getMaskedTrack2());
    }

    /**
     * The ICC information must be non-null, because it is dereferenced.
     */
    private synchronized void populateIccCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO destination, DefaultTransaction transaction) {
        // ICC data is built first from the wrapper's ARQC and AAC, then encrypted data and masked
        // values are added.
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        destination.setIccData(this.createExecuteTransactionIccDataDTO(iccWrapper));
        IccInformation iccInformation = iccWrapper.getIccInformation();
        destination.setSred(this.createExecuteTransactionEncryptedDataDTO(iccInformation.getSredData(), iccInformation.getSredKSN()));
        if (iccInformation.getPinData() != null && iccInformation.getPinKSN() != null) {
            destination.setPin(this.createExecuteTransactionEncryptedDataDTO(iccInformation.getPinData(), iccInformation.getPinKSN()));
        }
        destination.setMaskedAccountNumber(iccInformation.getMaskedAccountNumber());
        // Unlike the magstripe path, ICC sources send no fallback reason.
        destination.setMaskedTrack2(iccInformation.getMaskedTrack2());
    }

    /**
     * Only the ARQC and AAC are sent here; TC and ARPC are not included. A field is set only when
     * serialization returns non-null bytes.
     */
    public synchronized BackendExecuteTransactionIccDataDTO createExecuteTransactionIccDataDTO(PaymentDetailsIccWrapper iccWrapper) {
        BackendExecuteTransactionIccDataDTO result = new BackendExecuteTransactionIccDataDTO();
        byte[] arqcEncoded = TLVHelper.serializeFlatTlvObjects(iccWrapper.getDataArqc());
        if (arqcEncoded != null) {
            // The encoded bytes are sent as hex via toHexShortString, the outbound counterpart of
            // the fromHexString parsing in updatePaymentDetailsIccData.
            result.setArqc(ByteHelper.toHexShortString(arqcEncoded));
        }
        byte[] aacEncoded = TLVHelper.serializeFlatTlvObjects(iccWrapper.getDataAac());
        if (aacEncoded != null) {
            result.setAac(ByteHelper.toHexShortString(aacEncoded));
        }
        return result;
    }


    public synchronized BackendExecuteTransactionReaderDataDTO createExecuteTransactionReaderDataDTO(AbstractPaymentAccessory accessory) {
        BackendExecuteTransactionReaderDataDTO backendExecuteTransactionReaderDataDTO = new BackendExecuteTransactionReaderDataDTO();
        // The serial number comes from the accessory details for every type, including MOCK.
        backendExecuteTransactionReaderDataDTO.setSerialNumber(accessory.getAccessoryDetails().getSerialNumber());
        // MOCK has no entry in the accessory table, so its type string comes from the accessory
        // details instead.
        if (accessory.getType() != AccessoryType.MOCK) {
            // The forward accessory table gives the type string, for example BBPOS_WISEPAD as
            // "BBPOS_WISEPAD".
            backendExecuteTransactionReaderDataDTO.setType(this.createAccessoryTypeString(accessory.getType()));

        } else {
            backendExecuteTransactionReaderDataDTO.setType(accessory.getAccessoryDetails().getType());
        }
        return backendExecuteTransactionReaderDataDTO;
    }

    /**
     * Neither value is checked, so null data and null key serial number produce a DTO with both
     * fields null.
     */
    public synchronized BackendExecuteTransactionEncryptedDataDTO createExecuteTransactionEncryptedDataDTO(String data, String ksn) {
        BackendExecuteTransactionEncryptedDataDTO result = new BackendExecuteTransactionEncryptedDataDTO();
        result.setData(data);
        result.setKsn(ksn);
        return result;
    }

    /**
     * Declined transactions must carry status details, because their code becomes the reason. The
     * receipt details must be non-null, because createBackendReceiptDetailsDTO dereferences them.
     * The nested transaction DTO is new and holds only receipt and payment details.
     */
    public synchronized BackendVoidFinalizeTransactionPayloadDTO createVoidFinalizeTransactionPayloadDTOFromTransaction(Transaction transaction,
                                                                                                                        boolean declined) {
        BackendVoidFinalizeTransactionPayloadDTO result = new BackendVoidFinalizeTransactionPayloadDTO();

        // a reason is only sent for declined transactions
        if(declined) {
            // Example: code DECLINED_PIN_WRONG sends "DECLINED_PIN_WRONG", while
            // DECLINED_INVALID_TERMINAL_CONFIGURATION sends the shorter
            // "DECLINED_INVALID_TERMINAL_CONFIG".
            result.setReason(this.createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode()));
        }

        result.setTransaction(new BackendTransactionDTO());
        // The cast reaches getReceiptDetails on DefaultTransaction, so the transaction passed in
        // must be a DefaultTransaction.
        result.getTransaction().setReceiptDetails(this.createBackendReceiptDetailsDTO(((DefaultTransaction)transaction).getReceiptDetails()));
        // The same declined flag chooses the cryptogram inside the payment details: AAC for
        // declines, TC otherwise.
        result.getTransaction().setPaymentDetails(this.createBackendPaymentDetailsDTO(transaction.getPaymentDetails(), declined));

        return result;
    }

    /**
     * Only amount and ISO currency code are taken from the parameters; other parameter fields are
     * not sent for capture.
     */
    public synchronized BackendCaptureTransactionPayloadDTO createCaptureTransactionPayloadDTOFromTransactionParameters(TransactionParameters parameters) {
        BackendCaptureTransactionPayloadDTO result = new BackendCaptureTransactionPayloadDTO();
        result.setAmount(parameters.getAmount());
        result.setCurrency(new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        return result;
    }

    /**
     * The model field receives the AccessoryType value itself, not the string from the accessory
     * table; the accessory and its details must be non-null.
     */
    public BackendProvisionAccessoryPayloadDTO createProvisionAccessoryPayloadDTO(Accessory accessory) {
        BackendProvisionAccessoryPayloadDTO backendProvisionAccessoryPayloadDTO = new BackendProvisionAccessoryPayloadDTO();
        backendProvisionAccessoryPayloadDTO.setModel(accessory.getType());
        backendProvisionAccessoryPayloadDTO.setSerialNo(accessory.getAccessoryDetails().getSerialNumber());
        return backendProvisionAccessoryPayloadDTO;
    }

    /**
     * The profiler's provider must be non-null. Accessory, transaction and provider options are
     * added only when present.
     */
    public synchronized BackendMetricsDTO createBackendMetricsDTO() {
        // Reads the profiler singleton, so the metrics reflect whatever it has recorded at the
        // moment of the call.
        Profiler profiler = Profiler.getInstance();
        BackendMetricsDTO metricsDTO = new BackendMetricsDTO();

        metricsDTO.setReference(profiler.getReferenceTimestamp());
        metricsDTO.setPhone(profiler.getPhoneInfo());
        // Each profiler item becomes one trace point, using the enum names of its category and
        // action plus its timepoint, error and info, in the profiler's order.
        for (Profiler.ProfilerItem i : profiler.getProfileItems()) {
            metricsDTO.addTracepoint(new BackendMetricsDTO.TracePoint(i.getCategory().name(), i.getAction().name(), i.getTimepoint(), i.getError(), i.getInfo()));
        }
        final Accessory accessory = profiler.getAccessory();
        if (accessory != null) {
            // The type is named with toString rather than the accessory table, so types without a
            // table entry, such as MOCK, still get a string.
            metricsDTO.setAccessory(new BackendMetricsDTO.Accessory(accessory.getAccessoryDetails().getSerialNumber(), accessory.getType().toString(), profiler.getAccessoryIdentifier()));
        }
        final Transaction transaction = profiler.getTransaction();
        if (transaction != null) {
            metricsDTO.setTransaction(new BackendMetricsDTO.Transaction(transaction.getIdentifier(), transaction.getSessionIdentifier()));
        }
        final ProviderOptions providerOptions = profiler.getProvider().getProviderOptions();
        if (providerOptions != null) {
            // The provider mode is sent via toString here, so LIVE_FIXED is not folded into LIVE
            // as it is in transaction registration.
            metricsDTO.setProvider(new BackendMetricsDTO.Provider(providerOptions.getProviderMode().toString(), providerOptions.getMerchantIdentifier()));
        }

        return metricsDTO;
    }

    /**
     * The receipt details must be non-null; a new EMV entity is always created, so the EMV block
     * is present even when its four values are null.
     */
    public synchronized BackendReceiptDetailsDTO createBackendReceiptDetailsDTO(EmvTransactionData receiptDetails) {
        BackendReceiptDetailsDTO result = new BackendReceiptDetailsDTO();
        result.setAuthorizationCode(receiptDetails.getAuthorizationCode());
        result.setEmv(new BackendReceiptDetailsEntityDTO());
        result.getEmv().setApplicationID(receiptDetails.getApplicationId());
        result.getEmv().setApplicationLabel(receiptDetails.getApplicationLabel());
        result.getEmv().setTransactionStatusInformation(receiptDetails.getTransactionStatusInformation());
        result.getEmv().setTerminalVerificationResult(receiptDetails.getTerminalVerificationResult());
        return result;
    }

    /**
     * The ICC data DTO is always attached, even when it ends up empty. A declined transaction
     * carries only the AAC, and any other transaction only the TC.
     */
    public synchronized BackendPaymentDetailsDTO createBackendPaymentDetailsDTO(PaymentDetails paymentDetails, boolean declined) {
        BackendPaymentDetailsDTO result = new BackendPaymentDetailsDTO();

        // The type uses the plain table, so CUSTOMER_DEVICE goes out as "SHOPPER_DEVICE"; a null
        // plain verification sends no verification block at all.
        if(paymentDetails.getCustomerVerification() != null) {
            BackendCustomerVerificationDTO customerVerificationDTO = new BackendCustomerVerificationDTO();
            customerVerificationDTO.setType( paymentDetailsCustomerVerificationLookupTable.get(paymentDetails.getCustomerVerification()));
            result.setCustomerVerification(customerVerificationDTO);

            // Signature data is sent only for SIGNATURE and PIN_AND_SIGNATURE verification.
            if (paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.SIGNATURE) ||
                    paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE)) {
                BackendCustomerVerificationSignatureDTO signatureDTO = new BackendCustomerVerificationSignatureDTO();
                PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) paymentDetails);
                // ImageEncoder.encode runs only when a signature image exists; otherwise the image
                // stays null and only the type can make the block worth sending.
                signatureDTO.setImage(signatureWrapper.getSignature() != null ? ImageEncoder.encode(signatureWrapper.getSignature(), 2) : null);
                // An UNKNOWN signature type is left out, so the DTO type stays null.
                if(signatureWrapper.getType() != PaymentDetailsSignatureWrapper.SignatureType.UNKNOWN) {
                    signatureDTO.setType( signatureWrapper.getType().name() );
                }

                // only add signature element to customer verification if required information is available
                if (signatureDTO.getImage() != null || signatureDTO.getType() != null) {
                    customerVerificationDTO.setSignature(signatureDTO);
                }
            }
        }

        // Mirrors the ICC-or-magstripe choice of createPaymentDetailsFromDTO, except that here
        // every source without ICC data reads the magstripe wrapper, whose information may be
        // null.
        if (((DefaultPaymentDetails)paymentDetails).sourceHasICCData()) {
            PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);
            if (wrapper.getIccInformation() != null) {
                result.setMaskedTrack2(wrapper.getIccInformation().getMaskedTrack2());
                result.setMaskedAccount(wrapper.getIccInformation().getMaskedAccountNumber());
            }
        } else {
            PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            if (wrapper.getMagstripeInformation() != null) {
                result.setMaskedTrack2(wrapper.getMagstripeInformation().getMaskedTrack2());
                result.setMaskedAccount(wrapper.getMagstripeInformation().getMaskedAccountNumber());
            }
        }

        // A separate ICC wrapper is built for the cryptograms regardless of source, so the AAC or
        // TC branch runs for magstripe sources too.
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) paymentDetails);
        BackendPaymentDetailsIccDataDTO paymentDetailsIccDataDTO = new BackendPaymentDetailsIccDataDTO();

        if (declined) {
            if (paymentDetailsIccWrapper.getDataAac() != null) {
                // The stored TLV objects are serialized back to flat bytes; a null encoding leaves
                // the field unset while the empty ICC DTO is still attached.
                byte[] encodedAac = TLVHelper.serializeFlatTlvObjects(paymentDetailsIccWrapper.getDataAac());
                if (encodedAac != null) {
                    paymentDetailsIccDataDTO.setAac(ByteHelper.toHexShortString(encodedAac));
                }
            }
        } else {
            if (paymentDetailsIccWrapper.getDataTc() != null) {
                byte[] encodedTc = TLVHelper.serializeFlatTlvObjects(paymentDetailsIccWrapper.getDataTc());
                if (encodedTc != null) {
                    paymentDetailsIccDataDTO.setTc(ByteHelper.toHexShortString(encodedTc));
                }
            }
        }

        result.setIccData(paymentDetailsIccDataDTO);
        return result;
    }

    public synchronized Set<WhitelistAccessory> createWhiteListAccessoriesFromBackendWhitelistReadersDTO(List<BackendWhiteListReaderDTO> backendWhiteListReaderDTOs) {
        Set<WhitelistAccessory> result = new LinkedHashSet<WhitelistAccessory>();

        // The input list and each entry's details must be non-null. The LinkedHashSet keeps the
        // server order and collapses entries that are equal.
        for (BackendWhiteListReaderDTO dto : backendWhiteListReaderDTOs) {
            String status = dto.getStatus();
            // Model strings parse through the accessory table, so a model without an entry stores
            // whatever getKey returns for a missing key.
            AccessoryType accessoryType = this.createAccessoryTypeFromString(dto.getModel());
            String identifier = dto.getIdentifier();

            BackendWhiteListReaderDetailsDTO backendWhiteListReaderDetailsDTO = dto.getDetails();
            // Serial number and transaction counter come from the details block, so details must
            // be present for every whitelist entry.
            String serialNumber = backendWhiteListReaderDetailsDTO.getSerialNo();
            String txCounter = backendWhiteListReaderDetailsDTO.getTransactionCounter();

            // Built from the values read above; versions, requirements, terminal IDs, statuses and
            // required encryptions are set on it afterwards.
            WhitelistAccessory whitelistAccessory = new WhitelistAccessory(serialNumber, status, identifier, accessoryType, null, txCounter);


            // Software needs a non-null version before anything is copied, and its files are
            // optional. Configuration and firmware instead need a non-null file map, and their
            // version may be null.
            if (backendWhiteListReaderDetailsDTO.getRequiredSoftware() != null && backendWhiteListReaderDetailsDTO.getRequiredSoftware().getVersion() != null) {
                whitelistAccessory.setSoftwareVersion(backendWhiteListReaderDetailsDTO.getRequiredSoftware().getVersion());
                if (backendWhiteListReaderDetailsDTO.getRequiredSoftware().getFiles() != null) {
                    List<WhitelistAccessoryRequirement> whitelistAccessoryRequirementList = this.createWhiteListAccessoryRequirementsFromBackendDTO(backendWhiteListReaderDetailsDTO.getRequiredSoftware().getFiles());
                    if (whitelistAccessoryRequirementList != null) {
                        for (WhitelistAccessoryRequirement whitelistAccessoryRequirement : whitelistAccessoryRequirementList) {
                            whitelistAccessory.addSoftwareRequirement(whitelistAccessoryRequirement);
                        }
                    }
                }
            }

            if (backendWhiteListReaderDetailsDTO.getRequiredConfiguration() != null && backendWhiteListReaderDetailsDTO.getRequiredConfiguration().getFiles() != null) {
                whitelistAccessory.setConfigurationVersion(backendWhiteListReaderDetailsDTO.getRequiredConfiguration().getVersion());
                List<WhitelistAccessoryRequirement> whitelistAccessoryRequirementList = this.createWhiteListAccessoryRequirementsFromBackendDTO(backendWhiteListReaderDetailsDTO.getRequiredConfiguration().getFiles());
                if (whitelistAccessoryRequirementList != null) {
                    for (WhitelistAccessoryRequirement whitelistAccessoryRequirement : whitelistAccessoryRequirementList) {
                        whitelistAccessory.addConfigRequirement(whitelistAccessoryRequirement);
                    }
                }
            }

            if (backendWhiteListReaderDetailsDTO.getRequiredFirmware() != null && backendWhiteListReaderDetailsDTO.getRequiredFirmware().getFiles() != null) {
                whitelistAccessory.setFirmwareVersion(backendWhiteListReaderDetailsDTO.getRequiredFirmware().getVersion());
                List<WhitelistAccessoryRequirement> whitelistAccessoryRequirementList = this.createWhiteListAccessoryRequirementsFromBackendDTO(backendWhiteListReaderDetailsDTO.getRequiredFirmware().getFiles());
                if (whitelistAccessoryRequirementList != null) {
                    for (WhitelistAccessoryRequirement whitelistAccessoryRequirement : whitelistAccessoryRequirementList) {
                        whitelistAccessory.addFirmwareRequirement(whitelistAccessoryRequirement);
                    }
                }
            }

            if (backendWhiteListReaderDetailsDTO.getTerminalIds() != null) {
                // Scheme strings that cannot be resolved map to a null key, so several unknown
                // schemes collapse into one null entry. The last one iterated keeps its value.
                HashMap<PaymentDetailsScheme, String> terminalIdsMap = new HashMap<PaymentDetailsScheme, String>();
                for (Map.Entry<String, String> entry : backendWhiteListReaderDetailsDTO.getTerminalIds().entrySet()) {
                    terminalIdsMap.put(this.createPaymentDetailsSchemeFromString(entry.getKey()), entry.getValue());
                }
                whitelistAccessory.setTerminalIds(terminalIdsMap);
            }

            // Encryption and update statuses fall back to UNKNOWN for null or unrecognized
            // strings, so neither is ever null.
            WhitelistAccessory.EncryptionStatus encryptionStatus = this.createEncryptionStatusFromString(backendWhiteListReaderDetailsDTO.getEncryptionStatus());
            whitelistAccessory.setEncryptionStatus(encryptionStatus);

            WhitelistAccessory.UpdateStatus updateStatus = this.createUpdateStatusFromString(backendWhiteListReaderDetailsDTO.getUpdateStatus());
            whitelistAccessory.setUpdateStatus(updateStatus);

            // An absent required-encryption list gives an empty set, so the accessory never
            // receives null here.
            EnumSet<WhitelistAccessory.RequiredEncryption> requiredEncryptions = createRequiredEncryptionsFromStrings(backendWhiteListReaderDetailsDTO.getRequiredEncryption());
            whitelistAccessory.setRequiredEncryption(requiredEncryptions);


            // Adding an entry equal to one already present leaves the set unchanged, so the first
            // of two equal entries is the one kept.
            result.add(whitelistAccessory);
        }

        return result;
    }

    /**
     * Matching is exact and case-sensitive, and unknown entries are ignored. Null input gives an
     * empty set, not null.
     */
    private EnumSet<WhitelistAccessory.RequiredEncryption> createRequiredEncryptionsFromStrings(List<String> input) {
        EnumSet<WhitelistAccessory.RequiredEncryption> result = EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class);
        if (input == null) {
            return result;
        }
        for (String entry : input) {
            // Example: ["PIN", "pin", "SRED"] gives {PIN, SRED}, because the lowercase entry
            // matches nothing; a null entry throws, since equals is called on it.
            if (entry.equals("SRED")) {
                result.add(WhitelistAccessory.RequiredEncryption.SRED);
            } else if (entry.equals("PIN")) {
                result.add(WhitelistAccessory.RequiredEncryption.PIN);
            } else if (entry.equals("GENERIC")) {
                result.add(WhitelistAccessory.RequiredEncryption.GENERIC);
            }
        }
        return result;
    }

    /**
     * Matching is case-insensitive. Null and unrecognised strings both give UNKNOWN.
     */
    public synchronized WhitelistAccessory.EncryptionStatus createEncryptionStatusFromString(String input) {
        WhitelistAccessory.EncryptionStatus result = WhitelistAccessory.EncryptionStatus.UNKNOWN;
        if (input == null) {
            // Example: "ok" and "Ok" both give OK, while "VALID" matches no branch and stays
            // UNKNOWN.
            result = WhitelistAccessory.EncryptionStatus.UNKNOWN;
        } else if ("OK".equalsIgnoreCase(input)) {
             result = WhitelistAccessory.EncryptionStatus.OK;
        } else if ("INVALID".equalsIgnoreCase(input)) {
            result = WhitelistAccessory.EncryptionStatus.INVALID;
        }
        return result;
    }

    /**
     * Matching is case-insensitive. Null and unrecognised strings both give UNKNOWN.
     */
    public synchronized WhitelistAccessory.UpdateStatus createUpdateStatusFromString(String input) {
        if (input == null) {
            return WhitelistAccessory.UpdateStatus.UNKNOWN;
        }

        // Example: "device_performs_check" gives DEVICE_PERFORMS_CHECK, and "PENDING" falls
        // through to UNKNOWN.
        if ("INVALID".equalsIgnoreCase(input)) {
            return WhitelistAccessory.UpdateStatus.INVALID;
        } else if ("DEVICE_PERFORMS_CHECK".equalsIgnoreCase(input)) {
            return WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK;
        } else if("OK".equalsIgnoreCase(input) ) {
            return WhitelistAccessory.UpdateStatus.OK;
        }

        return WhitelistAccessory.UpdateStatus.UNKNOWN;
    }

    public synchronized AccessoryType createAccessoryTypeFromString(String value) {
        // Reverse lookup over the eight table entries, so "MOCK" or any other unlisted model finds
        // no matching type.
        return accessoryTypeLookupTable.getKey(value);
    }

    /**
     * The three certificates go into a nested object and the IKSN sits at the top level; all
     * values pass through unchanged.
     */
    public synchronized BackendGenerateKeysAccessoryServicePayloadDTO createGenerateKeysAccessoryServicePayloadFromWrapper(AccessoryKeysWrapper wrapper) {
        BackendGenerateKeysAccessoryServicePayloadDTO dto = new BackendGenerateKeysAccessoryServicePayloadDTO();
        BackendGenerateKeysAccessoryServicePayloadDTO.Certificate certificate = new BackendGenerateKeysAccessoryServicePayloadDTO.Certificate();
        certificate.setProductSigning(wrapper.getProductSigning());
        certificate.setTerminal(wrapper.getTerminal());
        certificate.setTemporaryKeyLoading(wrapper.getTemporaryKeyLoading());
        dto.setCertificates(certificate);
        dto.setIksn(wrapper.getIksn());
        return dto;
    }

    /**
     * The response data must be non-null. Keys and terminal-management values arrive as Base64 and
     * are decoded to bytes, while the IKSNs are kept as strings.
     */
    public synchronized AccessoryKeys createAccessoryKeysFromGenerateAccessoryServiceResponse(BackendGenerateKeysAccessoryServiceResponseDTO input) {
        AccessoryKeys result = new AccessoryKeys();
        // The HSM public key is copied as is, unlike the keys below, which are Base64-decoded to
        // bytes.
        result.setHsmPublicKey(input.getData().getHsmPublicKey());

        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn sred = input.getData().getSred();
        if (sred != null) {
            result.setSredKey(Helper.decodeBase64AsBytes(sred.getKey()));
            // Reads the IKSN again through input.getData().getSred(), which is the same object as
            // sred.
            result.setSredIksn(input.getData().getSred().getIksn());
            if (sred.getTerminalManagement() != null) {
                result.setSredTerminalManagementKey(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getKey()));
                result.setSredTerminalManagementSignature(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getSignature()));
            }
        }

        // The PIN block mirrors the SRED block, and either may be absent independently of the
        // other.
        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn pin = input.getData().getPin();
        if (pin != null) {
            result.setPinKey(Helper.decodeBase64AsBytes(pin.getKey()));
            result.setPinIksn(input.getData().getPin().getIksn());
            if (pin.getTerminalManagement() != null) {
                result.setPinTerminalManagementKey(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getKey()));
                result.setPinTerminalManagementSignature(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getSignature()));
            }
        }

        return result;
    }

    public synchronized String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes code) {
        // Forward lookup; the void/finalize payload uses it for the reason of a declined
        // transaction.
        return transactionStatusDetailsCodesLookupTable.get(code);
    }

    public synchronized TransactionStatusDetailsCodes createTransactionStatusDetailsCodesFromString(String input) {
        // Reverse lookup used for incoming status details, where many backend strings differ from
        // enum names.
        return transactionStatusDetailsCodesLookupTable.getKey(input);
    }

    /**
     * "UNKNOWN" is handled before the container lookup. Any string that still resolves to null is
     * logged and returned as null.
     */
    public synchronized PaymentDetailsScheme createPaymentDetailsSchemeFromString(String input) {
        // A null input skips this test and goes straight to the container lookup.
        if ("UNKNOWN".equals(input)) {
            return PaymentDetailsScheme.UNKNOWN;
        }
        PaymentDetailsScheme scheme = PaymentDetailsSchemesContainer.schemeForKey(input);
        if (scheme == null) {
            Log.w(TAG, "couldn't create PaymentDetailsScheme from " + input);
        }
        return scheme;
    }

    /**
     * UNKNOWN is handled before the container lookup. A scheme with no key is logged and returns
     * null.
     */
    public synchronized String createPaymentDetailsSchemeString(PaymentDetailsScheme scheme) {
        // UNKNOWN.equals(scheme) tolerates a null scheme, so null falls through to the container
        // rather than throwing here.
        if (PaymentDetailsScheme.UNKNOWN.equals(scheme)) {
            return "UNKNOWN";
        }
        String key = new PaymentDetailsSchemesContainer(scheme).getKey();
        if (key == null) {
            Log.w(TAG, "no string representation for PaymentDetailsScheme " + scheme);
        }
        return key;
    }

    /**
     * Returns null after logging when the string names no known currency.
     */
    public synchronized Currency createCurrencyFromString(String currencyString) {
        Currency currency = CurrencyWrapper.createCurrencyFromString(currencyString);
        if (currency == null) {
            Log.w(TAG, "no appropriate Currency found for " + currencyString);
        }

        return currency;
    }

    /**
     * The error code must be non-null, because switching on a null string throws. Code "5001" uses
     * the developer description; all other codes use the plain description. Unlisted codes map to
     * SERVER_ERROR.
     */
    public synchronized MposError createMposError(BackendErrorDTO backendErrorDTO) {
        // The whole DTO is logged through its string form before the code is mapped.
        Log.d(TAG, "Creating MposError for backendError: " + backendErrorDTO);
        switch (backendErrorDTO.getError().getErrorCode()) {
            // Example: "5030" gives ACCESSORY_NOT_WHITELISTED with the plain description, and an
            // unlisted code such as "9999" gives SERVER_ERROR.
            case "5001":
                return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, backendErrorDTO.getError().getErrorDeveloperDescription());
            case "5541":
                return new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED, backendErrorDTO.getError().getErrorDescription());
            case "5211":
            case "5148":
            case "5154":
            case "5030":
                return new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, backendErrorDTO.getError().getErrorDescription());
            case "5522":
            case "5523":
            case "5525":
            case "5528":
                return new DefaultMposError(ErrorType.TRANSACTION_ERROR, backendErrorDTO.getError().getErrorDescription());
            case "5527":
            case "5529":
                return new DefaultMposError(ErrorType.TRANSACTION_DECLINED, backendErrorDTO.getError().getErrorDescription());
            case "5122":
                return new DefaultMposError(ErrorType.SERVER_UNKNOWN_USERNAME, backendErrorDTO.getError().getErrorDescription());
            default:
                return new DefaultMposError(ErrorType.SERVER_ERROR, backendErrorDTO.getError().getErrorDescription());
        }
    }

    /**
     * Map keys become requirement names, and output order follows the map's iteration order. MD5
     * and SHA-256 arrive as Base64 and are stored as hex strings. Data and signature are stored as
     * decoded bytes.
     */
    public synchronized List<WhitelistAccessoryRequirement> createWhiteListAccessoryRequirementsFromBackendDTO(Map<String, BackendWhiteListReaderRequiredEntitiesFileDTO> backendWhiteListReaderRequiredEntitiesFileDTOs) {
        List<WhitelistAccessoryRequirement> result = new ArrayList<WhitelistAccessoryRequirement>();

        // The map must be non-null; the whitelist converter checks before each call.
        for (Map.Entry<String, BackendWhiteListReaderRequiredEntitiesFileDTO> entry : backendWhiteListReaderRequiredEntitiesFileDTOs.entrySet()) {
            WhitelistAccessoryRequirement whitelistAccessoryRequirement = new WhitelistAccessoryRequirement(entry.getKey());
            // Data is decoded and stored without a check, whatever the decoder returns.
            whitelistAccessoryRequirement.setData(Helper.decodeBase64AsBytes(entry.getValue().getData()));

            byte[] md5 = Helper.decodeBase64AsBytes(entry.getValue().getMd5());
            if (md5 != null) {
                // The MD5 is decoded from Base64 to raw bytes, then re-encoded as hex; a null
                // decode leaves it unset.
                whitelistAccessoryRequirement.setMd5(ByteHelper.toHexShortString(md5));
            }

            byte[] sha256 = Helper.decodeBase64AsBytes(entry.getValue().getSha256());
            if (sha256 != null) {
                // SHA-256 follows the same decode-then-hex path as MD5 and is also skipped when
                // decoding gives null.
                whitelistAccessoryRequirement.setSha256(ByteHelper.toHexShortString(sha256));
            }

            whitelistAccessoryRequirement.setSignature(Helper.decodeBase64AsBytes(entry.getValue().getSignature()));
            whitelistAccessoryRequirement.setVersion(entry.getValue().getVersion());
            result.add(whitelistAccessoryRequirement);
        }
        return result;
    }

    /**
     * A null DTO gives an empty container, not null. Source or scheme strings that cannot be
     * resolved are passed on as null keys.
     */
    public synchronized ProcessingOptionsContainer createProcessingOptionsFromProcessingOptionsDTO(BackendProcessingOptionsDTO dto) {
        ProcessingOptionsContainer result = new ProcessingOptionsContainer();
        if (dto == null) {
            return result;
        }
        Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> defaultsMap = dto.getDefaults();
        if (defaultsMap != null) {
            for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> entry : defaultsMap.entrySet()) {
                // Defaults are keyed by source only; each value becomes its own
                // CardProcessingOptions instance.
                result.addSourceOptions(
                        this.createPaymentDetailsSourceFromString(entry.getKey()),
                        this.createProcessingOptionsFromBackendProcessingOptionsDTO(entry.getValue()));
            }
        }

        Map<String, HashMap<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemeMap = dto.getSchemes();
        if (schemeMap != null) {
            for (Map.Entry<String, HashMap<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> entry : schemeMap.entrySet()) {
                // The scheme is resolved once per outer entry and reused for each of its sources,
                // so an unknown scheme logs one warning per entry.
                PaymentDetailsScheme scheme = this.createPaymentDetailsSchemeFromString(entry.getKey());
                // Each inner source map must be non-null, because its entries are iterated without
                // a check.
                for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> sourceEntry : entry.getValue().entrySet()) {
                    result.addSchemeSourceOptions(
                            scheme,
                            this.createPaymentDetailsSourceFromString(sourceEntry.getKey()),
                            this.createProcessingOptionsFromBackendProcessingOptionsDTO(sourceEntry.getValue()));
                }
            }
        }

        if (dto.getBehavior() != null) {
            for (String behaviorString : dto.getBehavior()) {
                // Behavior strings must be non-null, because the converter switches on them.
                CardProcessingOptions.AccessoryBehavior behavior = this.createProcessingOptionsBehaviorFromString(behaviorString);
                // Behaviors that cannot be resolved are added as null. The feature loop below
                // filters nulls out; this loop does not.
                result.addAccessoryBehavior(behavior);
            }
        }

        if (dto.getFeatures() != null) {
            for (String featureString : dto.getFeatures()) {
                CardProcessingOptions.Feature feature = this.createProcessingOptionsFeatureFromString(featureString);
                if (feature != null) {
                    // Only resolved features are added, so an unknown feature string leaves the
                    // container unchanged.
                    result.addFeature(feature);
                }
            }
        }

        return result;
    }

    /**
     * The no-CVM limit is copied only when present. Fallback permission and retry limit are set
     * only when a fallback block exists.
     */
    protected CardProcessingOptions createProcessingOptionsFromBackendProcessingOptionsDTO(BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO input) {
        CardProcessingOptions result = new CardProcessingOptions();
        // CVM strings match exactly; an unknown string logs a warning and leaves verification
        // null.
        result.setCardholderVerification(this.createProcessingOptionsCVMFromString(input.getCvm()));
        if (input.getNoCvmLimit() != null) {
            result.setAmount(input.getNoCvmLimit());
        }
        // Permission resolves only "ALLOWED" or "BLOCKED"; anything else, including null, stores
        // null.
        result.setPermission(createProcessingOptionsStatusFromString(input.getStatus()));
        if (input.getFallback() != null) {
            result.setFallbackPermission(this.createProcessingOptionsStatusFromString(input.getFallback().getStatus()));
            // The required retry count is copied unchanged into the limit.
            result.setLimit(input.getFallback().getRequiredRetries());
        }
        return result;
    }

    /**
     * Returns null for a null DTO. The eight top-level items are always put under fixed keys, so
     * each of those DTO fields must be non-null. The three detail lists must also be non-null,
     * because they are iterated without checks.
     */
    public synchronized Receipt createReceiptFromBackendTransactionReceiptDTO(BackendTransactionReceiptDTO backendTransactionReceiptDTO) {
        if (backendTransactionReceiptDTO == null) {
            return null;
        }
        DefaultReceipt defaultReceipt = new DefaultReceipt();
        // The eight fixed items use known keys directly, so the key table is not consulted for
        // them.
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.RECEIPT_TYPE, backendTransactionReceiptDTO.getReceiptType()));
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TRANSACTION_TYPE, backendTransactionReceiptDTO.getTransactionType()));
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.SUBJECT, backendTransactionReceiptDTO.getSubject()));
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.IDENTIFIER, backendTransactionReceiptDTO.getIdentifier()));
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, backendTransactionReceiptDTO.getAmountAndCurrency()));
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DATE, backendTransactionReceiptDTO.getDate()));
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TIME, backendTransactionReceiptDTO.getTime()));
        defaultReceipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.STATUS_TEXT, backendTransactionReceiptDTO.getStatusText()));

        for(BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getMerchantDetails()) {
            // Backend keys not found in the table become ReceiptLineItemKey.UNKNOWN.
            defaultReceipt.addMerchantDetailItem(createReceiptLineItemFromBackendReceiptLineItemDTO(createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()), backendReceiptLineItemDTO));
        }

        // Clearing and payment items resolve their keys the same way as merchant items, so an
        // unlisted key also becomes UNKNOWN.
        for(BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getClearingDetails()) {
            defaultReceipt.addClearingDetailItem(createReceiptLineItemFromBackendReceiptLineItemDTO(createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()), backendReceiptLineItemDTO));
        }

        for(BackendReceiptLineItemDTO backendReceiptLineItemDTO : backendTransactionReceiptDTO.getPaymentDetails()) {
            defaultReceipt.addPaymentDetailItem(createReceiptLineItemFromBackendReceiptLineItemDTO(createReceiptLineItemKeyFromBackendKey(backendReceiptLineItemDTO.getKey()), backendReceiptLineItemDTO));
        }

        // The signature-line flag is copied as is.
        defaultReceipt.setSignatureLineRequired(backendTransactionReceiptDTO.isSignatureLineRequired());

        return defaultReceipt;
    }

    private ReceiptLineItem createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey key, BackendReceiptLineItemDTO backendReceiptLineItemDTO) {
        // Null labels and values become empty strings, so line items never hold null text.
        String label = (backendReceiptLineItemDTO.getLabel() == null) ? "" : backendReceiptLineItemDTO.getLabel();
        String value = (backendReceiptLineItemDTO.getValue() == null) ? "" : backendReceiptLineItemDTO.getValue();
        return new DefaultReceiptLineItem(key, label, value);
    }

    /**
     * Returns the logging access token, or null when the embedded DTO or its logging block is
     * missing.
     */
    public String createAccessTokenFromResponseEmbeddedDTO (BackendTransactionResponseEmbeddedDTO backendTransactionResponseEmbeddedDTO){
        if(backendTransactionResponseEmbeddedDTO != null && backendTransactionResponseEmbeddedDTO.getLogging() != null){
            return backendTransactionResponseEmbeddedDTO.getLogging().getAccessToken();
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive. Null and any other string give null.
     */
    protected CardProcessingOptions.Permission createProcessingOptionsStatusFromString(String string) {
        // Example: "allowed" returns null, because only the exact upper-case strings match.
        if (string == null) {
            return null;
        }

        if (string.equals("BLOCKED")) {
            return CardProcessingOptions.Permission.BLOCKED;
        }
        if (string.equals("ALLOWED")) {
            return CardProcessingOptions.Permission.ALLOWED;
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive. Unknown strings are logged and give null.
     */
    protected CardProcessingOptions.CardholderVerification createProcessingOptionsCVMFromString(String string) {
        if (string == null) {
            return null;
        }

        if (string.equals("NONE")) {
            return CardProcessingOptions.CardholderVerification.NONE;
        }
        if (string.equals("SIGNATURE")) {
            return CardProcessingOptions.CardholderVerification.SIGNATURE;
        }
        if (string.equals("PIN")) {
            return CardProcessingOptions.CardholderVerification.PIN;
        }
        // "DEFAULT" is a value of its own, distinct from the null returned for a missing string.
        if (string.equals("DEFAULT")) {
            return CardProcessingOptions.CardholderVerification.DEFAULT;
        }

        Log.w(TAG, "No appropriate cmv found for string=" + string);
        return null;
    }

    /**
     * The string must be non-null, because switching on a null string throws. Unknown strings are
     * logged and give null.
     */
    public CardProcessingOptions.AccessoryBehavior createProcessingOptionsBehaviorFromString(String string) {
        // Example: "QUICK_CHIP" gives QUICK_CHIP, while "quick_chip" logs a warning and returns
        // null, which the processing-options loop still adds.
        switch (string) {
            case "QUICK_CHIP":
                return CardProcessingOptions.AccessoryBehavior.QUICK_CHIP;
            case "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER":
                return CardProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER;
            case "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT":
                return CardProcessingOptions.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT;
            case "NFC_ENABLE_REQUIRES_INTERACTION":
                return CardProcessingOptions.AccessoryBehavior.NFC_ENABLE_REQUIRES_INTERACTION;
            case "NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD":
                return CardProcessingOptions.AccessoryBehavior.NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD;
            default:
                Log.w(TAG, "No appropriate processing options behavior found for string: " + string);
                return null;
        }
    }

    /**
     * The string must be non-null, because equals is called on it. Unknown strings give null, and
     * the caller drops them.
     */
    public CardProcessingOptions.Feature createProcessingOptionsFeatureFromString(String string) {
        // Backend names carry a "FEATURE_ON_DEVICE_" prefix that the enum names drop, so
        // "FEATURE_ON_DEVICE_TIPPING" gives TIPPING.
        if(string.equals("FEATURE_ON_DEVICE_TIPPING")) {
            return CardProcessingOptions.Feature.TIPPING;
        }
        if(string.equals("FEATURE_ON_DEVICE_READ_LOYALTY_CARD")) {
            return CardProcessingOptions.Feature.READ_LOYALTY_CARD;
        }
        return null;
    }

    /**
     * Each enum constant maps to the exact backend string. Reverse lookups use getKey, so each
     * string should name one constant. Several strings differ from the enum names, for example
     * INITIALIZED_AT_SERVER maps to "INITIALIZED_SERVER".
     */
    void initTransactionStatusDetailsCodesLookupTable() {

        // A new BiMap replaces the existing one, so calling this again rebuilds the table from
        // scratch.
        transactionStatusDetailsCodesLookupTable = new BiMap<TransactionStatusDetailsCodes, String>();
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.NONE, "NONE");
        // INITIALIZED
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_SERVER, "INITIALIZED_SERVER");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR, "INITIALIZED_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT, "INITIALIZED_TRANSACTION_REPLACED");
        // PENDING
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_PROCESSOR, "PENDING_WAITING_FOR_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION, "PENDING_WAITING_FOR_FINALIZATION");
        // APPROVED
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.APPROVED, "APPROVED");
        // DECLINED
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED, "DECLINED_CARD_OR_TERMINAL_DECLINED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR, "DECLINED_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_SOFTWARE, "DECLINED_INVALID_TERMINAL_SOFTWARE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_CONFIGURATION, "DECLINED_INVALID_TERMINAL_CONFIG");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL, "DECLINED_INVALID_TERMINAL");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_SESSION_EXPIRED, "DECLINED_SESSION_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PIN_WRONG, "DECLINED_PIN_WRONG");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PIN_WRONG_TOO_OFTEN, "DECLINED_PIN_WRONG_TOO_OFTEN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_EXPIRED, "DECLINED_CARD_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_INVALID_SCHEME, "DECLINED_CARD_INVALID_SCHEME");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_INVALID_PAN, "DECLINED_CARD_INVALID_PAN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_STOLEN, "DECLINED_CARD_STOLEN");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_USE_ORIGINAL, "DECLINED_CARD_USE_ORIGINAL");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT, "DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_INCONSISTENT_STATE, "DECLINED_PROCESSOR_INCONSISTENT_STATE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED, "DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_MALFORMED_REQUEST, "DECLINED_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_MANIPULATION_SUSPECTED, "DECLINED_MANIPULATION_SUSPECTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_BLOCKED, "DECLINED_CARD_BLOCKED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INSUFFICIENT_FUNDS, "DECLINED_INSUFFICIENT_FUNDS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_TRANSACTION_FREQUENCY_EXCEEDED, "DECLINED_TRANSACTION_FREQUENCY_EXCEEDED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_CARD_LOST, "DECLINED_CARD_LOST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_SCHEME, "DECLINED_INVALID_SCHEME");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_AMOUNT, "DECLINED_INVALID_AMOUNT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_CONFIGURATION, "DECLINED_INVALID_CONFIGURATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_DUPLICATE_TRANSACTION,"DECLINED_DUPLICATE_TRANSACTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_WORKFLOW,"DECLINED_INVALID_WORKFLOW");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_CARD_EXPIRED,"DECLINED_PROCESSOR_CARD_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE,"DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED,"DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_AMOUNT_EXCEEDS_LIMIT,"DECLINED_AMOUNT_EXCEEDS_LIMIT");
        // ABORTED
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD, "ABORTED_SHOPPER_REMOVED_CARD");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED, "ABORTED_SHOPPER_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, "ABORTED_MERCHANT_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT, "ABORTED_PRESENT_CARD_TIMED_OUT");
        // ERROR
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_FORMAT, "ERROR_PROCESSOR_INVALID_FORMAT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS, "ERROR_PROCESSOR_INVALID_STATUS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_MISSING_PROCESSOR_SESSION, "ERROR_PROCESSOR_MISSING_SESSION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_SESSION, "ERROR_PROCESSOR_INVALID_SESSION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_NONCE, "ERROR_PROCESSOR_INVALID_NONCE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_ERROR, "ERROR_PROCESSOR_CONNECTION_ERROR");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED, "ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED, "ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED");


        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED, "ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS, "ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_INVALID_CONFIGURATION, "ERROR_PROCESSOR_INVALID_CONFIGURATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_MALFORMED_REQUEST, "ERROR_PROCESSOR_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS, "ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_PROCESSOR_CONNECTION_NO_RESPONSE, "ERROR_PROCESSOR_CONNECTION_NO_RESPONSE");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TERMINAL_ERROR, "ERROR_TERMINAL_ERROR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TERMINAL_TIMEOUT, "ERROR_TERMINAL_TIMEOUT");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_RESPONSE, "ERROR_SERVER_INVALID_RESPONSE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_UNAVAILABLE, "ERROR_SERVER_UNAVAILABLE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_TIMEOUT, "ERROR_SERVER_TIMEOUT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_AUTHENTICATION_FAILED, "ERROR_SERVER_AUTHENTICATION_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_PINNING_FAILED, "ERROR_SERVER_PINNING_FAILED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_DEACTIVATED, "ERROR_SERVER_ACCESSORY_DEACTIVATED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT, "ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SESSION_TIMEOUT, "ERROR_SESSION_TIMEOUT");

        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, "ERROR_APPROVED_OFFLINE");
    }

    void initTransactionTypeLookupTable() {
        transactionTypeLookupTable = new BiMap<TransactionType, String>();
        // Enum names and backend strings coincide for all five types.
        transactionTypeLookupTable.put(TransactionType.UNKNOWN, "UNKNOWN");
        transactionTypeLookupTable.put(TransactionType.CHARGE, "CHARGE");
        transactionTypeLookupTable.put(TransactionType.REFUND, "REFUND");
        transactionTypeLookupTable.put(TransactionType.PREAUTHORIZE, "PREAUTHORIZE");
        transactionTypeLookupTable.put(TransactionType.CREDIT, "CREDIT");
    }

    void initTransactionStatusLookupTable() {
        transactionStatusLookupTable = new BiMap<TransactionStatus, String>();
        // Seven statuses, each stored under its own enum name.
        transactionStatusLookupTable.put(TransactionStatus.UNKNOWN, "UNKNOWN");
        transactionStatusLookupTable.put(TransactionStatus.INITIALIZED, "INITIALIZED");
        transactionStatusLookupTable.put(TransactionStatus.PENDING, "PENDING");
        transactionStatusLookupTable.put(TransactionStatus.APPROVED, "APPROVED");
        transactionStatusLookupTable.put(TransactionStatus.DECLINED, "DECLINED");
        transactionStatusLookupTable.put(TransactionStatus.ERROR, "ERROR");
        transactionStatusLookupTable.put(TransactionStatus.ABORTED, "ABORTED");
    }

    void initRefundDetailsStatusLookupTable() {
        refundDetailsStatusStringLookupTable = new BiMap<RefundDetailsStatus, String>();
        // Four refund statuses, each stored under its own enum name.
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.NON_REFUNDABLE, "NON_REFUNDABLE");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL, "REFUNDABLE_PARTIAL_AND_FULL");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, "REFUNDABLE_FULL_ONLY");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDED, "REFUNDED");
    }

    void initRefundProcessLookupTable() {
        refundDetailsProcessLookupTable = new BiMap<RefundDetailsProcess, String>();
        // Three refund processes; any other incoming process string is dropped when parsed.
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.ANY_CARD, "ANY_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.WITHOUT_CARD, "WITHOUT_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.SAME_CARD, "SAME_CARD");
    }

    /**
     * Reverse lookups on this table feed the fallback path in
     * createCustomerVerificationDetailedFromDTOString.
     */
    void initPaymentDetailsCostumerVerificationLookupTable() {
        paymentDetailsCustomerVerificationLookupTable = new BiMap<PaymentDetailsCustomerVerification, String>();
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.UNKNOWN, "UNKNOWN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.NONE, "NONE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.SIGNATURE, "SIGNATURE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN, "PIN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE, "PIN_AND_SIGNATURE");
        // The plain table sends CUSTOMER_DEVICE as "SHOPPER_DEVICE", while the detailed table uses
        // "CUSTOMER_DEVICE".
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.CUSTOMER_DEVICE, "SHOPPER_DEVICE");
    }

    /**
     * The backend strings differ from the enum names for magstripe sources: "MAGSTRIPE" and
     * "MAGSTRIPE_AS_FALLBACK".
     */
    void initPaymentDetailsSourceLookupTable() {
        paymentDetailsSourceLookupTable = new BiMap<PaymentDetailsSource, String>();
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.UNKNOWN, "UNKNOWN");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.ICC, "ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE, "MAGSTRIPE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK, "MAGSTRIPE_AS_FALLBACK");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MANUAL, "MANUAL");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_ICC, "NFC_ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_MAGSTRIPE, "NFC_MAGSTRIPE");
    }

    void initPaymentDetailsFallbackReasonLookupTable() {
        // UNKNOWN has an entry, but the magstripe execute path never sends it, because it skips
        // that reason.
        paymentDetailsFallbackReasonLookupTable = new BiMap<PaymentDetailsFallbackReason, String>();
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.UNKNOWN, "UNKNOWN");
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.CARD_ERROR, "CARD_ERROR");
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION, "CARD_NO_MATCHING_APPLICATION");
    }

    /**
     * Types missing here, such as MOCK, give no string and no reverse match.
     */
    void initAccessoryTypeLookupTable() {
        accessoryTypeLookupTable = new BiMap<AccessoryType, String>();
        // UNKNOWN has its own entry, so the string "UNKNOWN" parses to AccessoryType.UNKNOWN.
        accessoryTypeLookupTable.put(AccessoryType.UNKNOWN, "UNKNOWN");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_SHUTTLE, "MIURA_SHUTTLE");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M007, "MIURA_M007");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M010, "MIURA_M010");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E105, "VERIFONE_E105");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E355, "VERIFONE_E355");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_CHIPPER, "BBPOS_CHIPPER");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_WISEPAD, "BBPOS_WISEPAD");
    }

    /**
     * Backend keys missing here map to ReceiptLineItemKey.UNKNOWN when receipts are read.
     */
    void initReceiptLineItemKeyLookupTable() {
        receiptLineItemKeyLookupTable = new BiMap<ReceiptLineItemKey, String>();
        // Backend keys are camel-case strings, unlike the upper-case enum names.
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.RECEIPT_TYPE, "ReceiptType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.TRANSACTION_TYPE, "TransactionType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.SUBJECT, "Subject");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.IDENTIFIER, "Identifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "AmountAndCurrency");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.DATE, "Date");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.TIME, "Time");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.STATUS_TEXT, "StatusText");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.STATUS, "Status");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, "PaymentDetailsSchemeOrLabel");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, "PaymentDetailsMaskedAccount");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_SOURCE, "PaymentDetailsSource");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_EMV_APPLICATION_ID, "PaymentDetailsEMVApplicationID");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_ACCOUNT_SEQUENCE_NUMBER, "PaymentDetailsAccountSequenceNumber");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.PAYMENT_DETAILS_CUSTOMER_VERIFICATION, "PaymentDetailsCustomerVerification");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_TRANSACTION_IDENTIFIER, "ClearingDetailsTransactionIdentifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_ORIGINAL_TRANSACTION_IDENTIFIER, "ClearingDetailsOriginalTransactionIdentifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_AUTHORIZATION_CODE, "ClearingDetailsAuthorizationCode");
        // CLEARING_DETAILS_MERCHANT_IDENTIFIER uses the shorter backend key
        // "ClearingDetailsMerchantId".
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "ClearingDetailsMerchantId");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.CLEARING_DETAILS_TERMINAL_ID, "ClearingDetailsTerminalId");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, "MerchantDetailsPublicName");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, "MerchantDetailsAddress");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, "MerchantDetailsZip");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, "MerchantDetailsCity");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, "MerchantDetailsCountry");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, "MerchantDetailsContact");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.MERCHANT_DETAILS_ADDITIONAL_INFORMATION, "MerchantDetailsAdditionalInformation");
    }

    void initRefundTransactionCodeLookupTable() {
        // Four codes, each stored under its own enum name.
        refundTransactionCodeLookupTable = new BiMap<RefundTransactionCode, String>();
        refundTransactionCodeLookupTable.put(RefundTransactionCode.UNKNOWN, "UNKNOWN");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.PARTIAL_CAPTURE, "PARTIAL_CAPTURE");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_AFTER_CLEARING, "REFUND_AFTER_CLEARING");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_BEFORE_CLEARING, "REFUND_BEFORE_CLEARING");
    }

    private void initExecuteRouteLookupTable() {
        // Only these two routes exist; an absent route string defaults to INTERNAL in the
        // transaction converter.
        executeRouteLookupTable = new BiMap<TransactionExecuteRoute, String>();
        executeRouteLookupTable.put(TransactionExecuteRoute.EXTERNAL, "EXTERNAL");
        executeRouteLookupTable.put(TransactionExecuteRoute.INTERNAL, "INTERNAL");
    }

    /**
     * Holds only detailed names. The plain names "PIN" and "PIN_AND_SIGNATURE" resolve through the
     * plain table instead.
     */
    private void initCustomerVerificationDetailedLookupTable() {
        customerVerificationDetailedLookupTable = new BiMap<PaymentDetailsCustomerVerificationDetailed, String>();

        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.UNKNOWN, "UNKNOWN");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.NONE, "NONE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.SIGNATURE, "SIGNATURE");

        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE, "PIN_ONLINE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED, "PIN_OFFLINE_ENCIPHERED");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE,"PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT, "PIN_OFFLINE_PLAINTEXT");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE, "PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE");

        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE, "CUSTOMER_DEVICE");
    }

    /**
     * Forward lookup used for the mode of the execute request.
     */
    public String createPaymentDetailsSourceString(PaymentDetailsSource source) {
        return paymentDetailsSourceLookupTable.get(source);
    }

    /**
     * Reverse lookup used for payment details and processing-option sources.
     */
    public PaymentDetailsSource createPaymentDetailsSourceFromString(String paymentDetailsSourceString) {
        return paymentDetailsSourceLookupTable.getKey(paymentDetailsSourceString);
    }

    /**
     * Reverse lookup; its result feeds the fallback switch in
     * createCustomerVerificationDetailedFromDTOString.
     */
    public PaymentDetailsCustomerVerification createCustomerVerificationFromString(String customerVerificationString) {
        return paymentDetailsCustomerVerificationLookupTable.getKey(customerVerificationString);
    }

    /**
     * Forward lookup for plain verification values; CUSTOMER_DEVICE yields "SHOPPER_DEVICE".
     */
    public String createCustomerVerificationString(PaymentDetailsCustomerVerification customerVerification) {
        return paymentDetailsCustomerVerificationLookupTable.get(customerVerification);
    }

    /**
     * Used for the fallback reason of magstripe fallback executes.
     */
    public String createPaymentDetailsFallbackReasonString(PaymentDetailsFallbackReason fallbackReason) {
        return paymentDetailsFallbackReasonLookupTable.get(fallbackReason);
    }

    /**
     * Reverse lookup over the three fallback reason strings.
     */
    public PaymentDetailsFallbackReason createPaymentDetailsFallbackReasonFromString(String fallbackReasonString) {
        return paymentDetailsFallbackReasonLookupTable.getKey(fallbackReasonString);
    }

    /**
     * Forward lookup over the five transaction types.
     */
    public String createTransactionTypeString(TransactionType transactionType) {
        return transactionTypeLookupTable.get(transactionType);
    }

    /**
     * Reverse lookup shared by transaction type, internal type override and refund transaction
     * type.
     */
    public TransactionType createTransactionTypeFromString(String transactionTypeString) {
        return transactionTypeLookupTable.getKey(transactionTypeString);
    }

    /**
     * Used for the reader type in execute requests, except for MOCK.
     */
    public String createAccessoryTypeString(AccessoryType accessoryType) {
        return accessoryTypeLookupTable.get(accessoryType);
    }

    /**
     * Reverse lookup; the transaction converter calls it before checking whether the route string
     * exists.
     */
    public TransactionExecuteRoute createTransactionExecuteRouteFromString(String executeRouteString) {
        return executeRouteLookupTable.getKey(executeRouteString);
    }

    /**
     * Forward lookup over the two execute routes.
     */
    public String createTransactionExecuteRouteString(TransactionExecuteRoute transactionExecuteRoute) {
        return executeRouteLookupTable.get(transactionExecuteRoute);
    }

    /**
     * Used for the verification method of the execute request.
     */
    public String createPaymentDetailsCustomerVerificationDetailedString(PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        return customerVerificationDetailedLookupTable.get(customerVerificationDetailed);
    }

    /**
     * Tried first when parsing a verification string, before the plain table.
     */
    public PaymentDetailsCustomerVerificationDetailed createPaymentDetailsCustomerVerificationDetailedFromString(String customerVerificationDetailedString) {
        return customerVerificationDetailedLookupTable.getKey(customerVerificationDetailedString);
    }

    /**
     * Never returns null; unmapped keys give ReceiptLineItemKey.UNKNOWN.
     */
    public ReceiptLineItemKey createReceiptLineItemKeyFromBackendKey(String input) {
        ReceiptLineItemKey result = receiptLineItemKeyLookupTable.getKey(input);

        if (result != null) {
            return result;
        }

        return  ReceiptLineItemKey.UNKNOWN;
    }

    /**
     * An unlisted code string yields whatever getKey returns for a missing key.
     */
    private RefundTransactionCode createRefundTransactionCodeFromString(String refundCodeString) {
        return refundTransactionCodeLookupTable.getKey(refundCodeString);
    }
}
