/*
 * Translates between the backend's DTO objects and the SDK's own model in both directions.
 * Responses such as transactions, receipts, payment details, whitelist readers, key material,
 * processing options and errors become domain objects. Transactions, parameters, accessory state
 * and profiler data become request payloads. Every enum-to-string translation goes through
 * fourteen static BidirectionalMap tables that the constructor fills once for all instances, so an
 * instance must exist before any conversion runs. Top-level converters delegate to small per-part
 * converters, and each part is converted only when its DTO field is non-null.
 */
package io.mpos.shared.processors.sydatra.services.response;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.abort.ProcessingOption;
import io.mpos.internal.abort.ProcessingOptionsContainer;
import io.mpos.accessory.update.ComponentUpdateState;
import io.mpos.accessory.update.ConfigurationInfo;
import io.mpos.accessory.update.EncryptionRequirements;
import io.mpos.accessory.update.EncryptionSelection;
import io.mpos.internal.callback.BidirectionalMap;
import io.mpos.internal.callback.SignatureImageHelper;
import io.mpos.receipt.impl.ClearingDetailsImpl;
import io.mpos.receipt.impl.EmvTransactionData;
import io.mpos.receipt.impl.ReceiptImpl;
import io.mpos.receipt.impl.ReceiptLineItemImpl;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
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
import io.mpos.shared.paymentdetails.PaymentDetailsWalletWrapper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryFileDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCaptureTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCardDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendClearingDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCreateAndExecuteTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCreateAndExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCustomerVerificationDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendCustomerVerificationSignatureDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDccCardDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDccDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDccRequestDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDccStatusDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendErrorDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionEncryptedDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionIccDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionReaderDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGetKeysAccessoryServiceResponseDTO;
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
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTipAdjustTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDetailsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionReceiptDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionResponseDataDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionResponseEmbeddedDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionResponseEmbeddedListsDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionWalletDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendVoidFinalizeTransactionPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhiteListReaderDetailsDTO;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultCardDetails;
import io.mpos.shared.transactions.DefaultDccDetails;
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
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.ProcessingDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.parameters.TransactionParameters;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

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

public class DTOConversionHelper {

    /**
     * Log tag passed to every Log.w and Log.d call in this class, so conversion warnings for
     * unmapped schemes, currencies, CVM or behaviour strings can be filtered together.
     */
    public static final String TAG = "ConversionHelper";

    /**
     * The lookup tables are static, so one set is shared by every instance. Each pairs an enum
     * constant with the exact string the backend uses for it. getValue turns an enum into its wire
     * string and getKey turns a wire string back into the enum. They are filled only by the init
     * methods that the constructor calls.
     */
    static BidirectionalMap<TransactionStatusDetailsCodes, String> transactionStatusDetailsCodesLookupTable;
    static BidirectionalMap<TransactionType, String> transactionTypeLookupTable;
    static BidirectionalMap<TransactionStatus, String> transactionStatusLookupTable;
    /**
     * Holds the refund status strings that createRefundDetailsFromDTO and the
     * createRefundDetailsStatus helpers translate in both directions.
     */
    static BidirectionalMap<RefundDetailsStatus, String> refundDetailsStatusStringLookupTable;
    static BidirectionalMap<PaymentDetailsCustomerVerification, String> paymentDetailsCustomerVerificationLookupTable;
    static BidirectionalMap<RefundDetailsProcess, String> refundDetailsProcessLookupTable;
    static BidirectionalMap<PaymentDetailsSource, String> paymentDetailsSourceLookupTable;
    /**
     * This table has no entry for AccessoryType.MOCK. createExecuteTransactionReaderDataDTO
     * therefore sends the raw type string for mock readers instead of looking them up here.
     */
    static BidirectionalMap<AccessoryType, String> accessoryTypeLookupTable;
    static BidirectionalMap<ReceiptLineItemKey, String> receiptLineItemKeyLookupTable;
    static BidirectionalMap<RefundTransactionCode, String> refundTransactionCodeLookupTable;
    /**
     * Read by createTransactionFromBackendTransactionDTO. That method uses this table only when
     * the DTO carries an execute route string and otherwise defaults the route to INTERNAL.
     */
    static BidirectionalMap<TransactionExecuteRoute, String> executeRouteLookupTable;
    /**
     * This is the fine-grained verification table. Its strings such as "PIN_ONLINE" are tried
     * first when parsing, before falling back to the coarse
     * paymentDetailsCustomerVerificationLookupTable.
     */
    static BidirectionalMap<PaymentDetailsCustomerVerificationDetailed, String> customerVerificationDetailedLookupTable;
    static BidirectionalMap<PaymentDetailsFallbackReason, String> paymentDetailsFallbackReasonLookupTable;
    static BidirectionalMap<TipAdjustStatus, String> tipAdjustStatusLookupTable;

    /**
     * Every instance shares the static tables. Whichever instance is constructed first fills all
     * fourteen of them, and later constructions find them filled and do nothing.
     */
    public DTOConversionHelper() {
        // The lock is the class object, not this instance. The tables are static, and two
        // instances built on different threads would otherwise both see null and both fill the
        // shared tables.
        synchronized (DTOConversionHelper.class) {
            // The first table serves as the marker for all fourteen, since every init call below
            // runs in the same block. It is also the first table assigned.
            if (transactionStatusDetailsCodesLookupTable == null) {
                initTransactionStatusDetailsCodesLookupTable();
                initTransactionTypeLookupTable();
                initTransactionStatusLookupTable();
                initRefundDetailsStatusLookupTable();
                initRefundProcessLookupTable();
                initPaymentDetailsCostumerVerificationLookupTable();
                initPaymentDetailsSourceLookupTable();
                initAccessoryTypeLookupTable();
                initReceiptLineItemKeyLookupTable();
                initRefundTransactionCodeLookupTable();
                initExecuteRouteLookupTable();
                initCustomerVerificationDetailedLookupTable();
                initPaymentDetailsFallbackReasonLookupTable();
                initTipAdjustStatusLookupTable();
            }
        }
    }

    /**
     * Creates a {@link Transaction} from the given {@link BackendTransactionResponseDataDTO}.
     *
     * @param transactionResponseDataDTO the DTO to create the {@link Transaction} from.
     * @return the Transaction.
     */
    public synchronized Transaction createTransactionFromBackendTransactionResponseDataDTO(BackendTransactionResponseDataDTO transactionResponseDataDTO) {
        // Passing a null embedded item makes updateTransactionReceipts a no-op, so the returned
        // transaction carries no merchant or customer receipt.
        return createTransactionFromBackendTransactionResponseDataDTO(transactionResponseDataDTO, null);
    }

    /**
     * Creates a {@link Transaction} from the given {@link BackendTransactionResponseDataDTO} and
     * respective embedded item.
     *
     * @param transactionResponseDataDTO the DTO to create the {@link Transaction} from.
     * @param embedded the embedded item that belongs to the transactionResponseDataDTO.
     * @return the Transaction.
     */
    public synchronized Transaction createTransactionFromBackendTransactionResponseDataDTO(BackendTransactionResponseDataDTO transactionResponseDataDTO, BackendTransactionResponseEmbeddedDTO embedded) {
        DefaultTransaction transaction;
        // createTransactionFromBackendTransactionDTO always builds a DefaultTransaction, so this
        // cast holds. The nested transaction DTO must be non-null, because its fields are read
        // without a check.
        transaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(transactionResponseDataDTO.getTransaction());
        // The session identifier comes from the outer response wrapper, not from the inner
        // transaction DTO. It is set here after the transaction is built so that it is not lost.
        transaction.setSessionIdentifier(transactionResponseDataDTO.getIdentifier());
        // Receipts are attached only from the embedded block passed in; a null embedded leaves
        // both receipts unset.
        updateTransactionReceipts(transaction, embedded);

        // When the response offers DCC options, the transaction's existing DCC details are reset
        // with the supported schemes as candidates. This runs after the full conversion, so it
        // overrides whatever createDccDetails produced. The cast assumes those details are a
        // DefaultDccDetails.
        if (transactionResponseDataDTO.getDccOptions() != null) {
            DefaultDccDetails dccDetails = (DefaultDccDetails) transaction.getDccDetails();
            dccDetails.resetWithCandidates(transactionResponseDataDTO.getDccOptions().getSupportedSchemes());
        }

        return transaction;
    }

    /**
     * Creates a {@link Transaction} from the given {@link BackendTransactionDTO}.
     *
     * @param transactionDTO the DTO to create the {@link Transaction} from.
     * @return the Transaction.
     */
    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO transactionDTO) {
        // Amount and currency are required inputs of the DefaultTransaction constructor. An ISO
        // code the Currency enum does not know arrives as Currency.UNKNOWN, with a warning in the
        // log.
        BigDecimal amount = transactionDTO.getAmount();
        Currency currency = createCurrencyFromString(transactionDTO.getCurrency());
        TransactionType type = createTransactionTypeFromString(transactionDTO.getType());
        DefaultTransaction transaction = new DefaultTransaction(amount, currency, type);

        transaction.setIdentifier(transactionDTO.getIdentifier());
        transaction.setCustomIdentifier(transactionDTO.getCustomIdentifier());
        transaction.setSubject(transactionDTO.getSubject());
        // The status string is turned into an enum by the status table, and the lookup result is
        // set exactly as the table returns it.
        transaction.setStatus(transactionStatusLookupTable.getKey(transactionDTO.getStatus()));
        transaction.setReferencedTransactionIdentifier(transactionDTO.getReferencedTransactionIdentifier());
        transaction.setGroupIdentifier(transactionDTO.getGroupIdentifier());
        // The created field is read without a null check, so the backend must always send it. Its
        // getTime() value is stored as the created timestamp.
        transaction.setCreatedTimestamp(transactionDTO.getCreated().getTime());
        transaction.setStatementDescriptor(transactionDTO.getStatementDescriptor());

        TransactionType internalType;
        // If the override string is missing or not in the type table, the lookup yields null. The
        // else branch then records UNKNOWN rather than leaving the override unset.
        if ((internalType = createTransactionTypeFromString(transactionDTO.getInternalTypeOverride())) != null) {
            transaction.setInternalTypeOverride(internalType);
        } else {
            // Set it to unknown, if not specified from the server
            transaction.setInternalTypeOverride(TransactionType.UNKNOWN);
        }

        transaction.setCaptured(transactionDTO.isCaptured());

        BackendTransactionDetailsDTO detailsDTO;
        // Each optional block below follows the same rule: a part is converted and set only when
        // its DTO is non-null, so absent parts keep whatever DefaultTransaction holds by default.
        if ((detailsDTO = transactionDTO.getDetails()) != null) {
            transaction.setDetails(createTransactionDetailsFromDTO(detailsDTO));
        }

        BackendPaymentDetailsDTO paymentDetailsDTO;
        if ((paymentDetailsDTO = transactionDTO.getPaymentDetails()) != null) {
            transaction.setPaymentDetails(createPaymentDetailsFromDTO(paymentDetailsDTO));
        }

        BackendProcessingDetailsDTO processingDTO;
        if ((processingDTO = transactionDTO.getProcessingDetails()) != null) {
            transaction.setProcessingDetails(createProcessingDetailsFromDTO(processingDTO));
        }

        BackendReceiptDetailsDTO receiptDTO;
        if ((receiptDTO = transactionDTO.getReceiptDetails()) != null) {
            // Receipt details are built only when an EMV entity with an application ID is present.
            // Non-chip transactions therefore carry no receipt details, even if the backend sent
            // an authorization code.
            if (receiptDTO.getEmv() != null
                    && receiptDTO.getEmv().getApplicationID() != null) {
                transaction.setReceiptDetails(createReceiptDetailsFromDTO(receiptDTO));
            }
        }

        BackendRefundDetailsDTO refundDetailsDTO;
        if ((refundDetailsDTO = transactionDTO.getRefundDetails()) != null) {
            transaction.setRefundDetails(createRefundDetailsFromDTO(refundDetailsDTO));
        }

        BackendClearingDetailsDTO clearingDetailsDTO;
        if ((clearingDetailsDTO = transactionDTO.getClearingDetails()) != null) {
            transaction.setClearingDetails(createClearingDetailsFromDTO(clearingDetailsDTO));
        }

        BackendStatusDetailsDTO statusDetailsDTO;
        if ((statusDetailsDTO = transactionDTO.getStatusDetails()) != null) {
            // A status details block without a description is ignored completely, including its
            // code.
            if (statusDetailsDTO.getDescription() != null) {
                transaction.setStatusDetails(createTransactionStatusDetailsFromDTO(statusDetailsDTO));
            }
        }

        BackendCardDetailsDTO cardDetailsDTO;
        if ((cardDetailsDTO = transactionDTO.getCardDetails()) != null) {
            transaction.setCardDetails(createCardDetailsFromDTO(cardDetailsDTO));
        }

        BackendShopperDetailsDTO shopperDetailsDTO;
        if ((shopperDetailsDTO = transactionDTO.getShopperDetails()) != null) {
            transaction.setShopperDetails(createShopperDetailsFromDTO(shopperDetailsDTO));
        }

        BackendPreviousTransactionDTO previousTransaction;
        // The previous transaction is converted by calling this same method again, so a chain of
        // previous transactions is rebuilt to its full depth. The explicit null in the else branch
        // clears any prior link.
        if ((previousTransaction = transactionDTO.getPreviousTransaction()) != null) {
            transaction.setPreviousTransaction((DefaultTransaction) createTransactionFromBackendTransactionDTO(previousTransaction));
        } else {
            transaction.setPreviousTransaction(null);
        }

        // The route is looked up before the null check, but the result is used only when the DTO
        // sent a route string. A missing route becomes INTERNAL; a present but unmapped string is
        // set as the table returns it.
        TransactionExecuteRoute executeRoute = createTransactionExecuteRouteFromString(transactionDTO.getExecuteRoute());
        if (transactionDTO.getExecuteRoute() != null) {
            transaction.setExecuteRoute(executeRoute);
        } else {
            transaction.setExecuteRoute(TransactionExecuteRoute.INTERNAL);
        }

        BackendDccDTO dccDetailsDTO;
        // DCC details from the transaction DTO are converted here.
        // createTransactionFromBackendTransactionResponseDataDTO may later reset them with DCC
        // option candidates.
        if ((dccDetailsDTO = transactionDTO.getDccDetails()) != null) {
            transaction.setDccDetails(createDccDetails(dccDetailsDTO));
        }

        return transaction;
    }

    /**
     * Builds the card-present request for a DCC lookup. It sends the entry mode and scheme
     * strings, the reader when known, and for card-read sources the encrypted SRED block plus the
     * masked account number, so the backend can pick a conversion offer.
     */
    public BackendDccRequestDTO createDccLookupDTO(DefaultTransaction transaction) {

        BackendDccCardDTO dcc = new BackendDccCardDTO();
        // The mode and scheme strings come from the source and scheme tables. These lines read the
        // payment details before the null check further down, so callers must supply them.
        dcc.setMode(createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        dcc.setPaymentScheme(createPaymentDetailsSchemeString(transaction.getPaymentDetails().getScheme()));

        // The reader block is omitted entirely when the transaction has no accessory details.
        if (transaction.getAccessoryDetails() != null) {
            dcc.setReader(createExecuteTransactionReaderDataDTO(transaction.getAccessoryDetails()));
        }

        if (transaction.getPaymentDetails() != null) {
            if (transaction.getPaymentDetails() instanceof DefaultPaymentDetails) {
                DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();

                /**
                 * MAG STRIPE
                 */
                PaymentDetailsSource source = paymentDetails.getSource();
                // Both plain and fallback magstripe reads carry their SRED data in
                // MagstripeInformation. When that information is absent, no SRED block or masked
                // account is added.
                if (source == PaymentDetailsSource.MAGNETIC_STRIPE || source == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK) {

                    PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
                    MagstripeInformation magInfo = wrapper.getMagstripeInformation();
                    if (magInfo != null) {
                        dcc.setSred(createExecuteTransactionEncryptedDataDTO(magInfo.getSredData(), magInfo.getSredKSN()));
                        dcc.setMaskedAccountNumber(magInfo.getMaskedAccountNumber());
                    }
                }
                /**
                 * ICC
                 */
                else if (source == PaymentDetailsSource.ICC || source == PaymentDetailsSource.NFC_ICC || source == PaymentDetailsSource.NFC_MAGSTRIPE) {
                    PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);
                    IccInformation iccInfo = wrapper.getIccInformation();
                    if (iccInfo != null) {
                        dcc.setSred(createExecuteTransactionEncryptedDataDTO(iccInfo.getSredData(), iccInfo.getSredKSN()));
                        // This line re-reads the ICC information from the wrapper instead of
                        // reusing iccInfo, which was already checked for null just above.
                        dcc.setMaskedAccountNumber(wrapper.getIccInformation().getMaskedAccountNumber());
                    }
                }
            }
        }

        // The card data is sent under the card-present key of the request; any source other than
        // the magstripe and chip sources above leaves only the mode, scheme and reader set.
        BackendDccRequestDTO dccDTO = new BackendDccRequestDTO();
        dccDTO.setCardPresent(dcc);

        return dccDTO;
    }

    /**
     * Copies the backend's DCC fields one to one into a fresh DefaultDccDetails. Lookup status,
     * markup, rate and converted amount are passed through without any checks.
     */
    private DefaultDccDetails createDccDetails(BackendDccDTO dccDetailsDTO) {
        DefaultDccDetails dccDetails = new DefaultDccDetails();

        dccDetails.setMarkup(dccDetailsDTO.getMarkup());
        dccDetails.setDccLookupStatus(dccDetailsDTO.getLookupStatus());
        dccDetails.setConvertedAmount(dccDetailsDTO.getConvertedAmount());
        dccDetails.setConvertedCurrency(dccDetailsDTO.getConvertedCurrency());
        dccDetails.setRate(dccDetailsDTO.getRate());
        dccDetails.setConversionHint(dccDetailsDTO.getConversionHint());
        dccDetails.setStatusDetails(dccDetailsDTO.getStatusDetails());

        return dccDetails;
    }

    /**
     * Creates a {@link Transaction} from the given {@link BackendTransactionDTO} and
     * respective embedded item.
     *
     * @param transactionDTO the DTO to create the {@link Transaction} from.
     * @param embedded the embedded item that belongs to the transactionDTO.
     * @return the Transaction.
     */
    public synchronized Transaction createTransactionFromBackendTransactionDTO(BackendTransactionDTO transactionDTO, BackendTransactionResponseEmbeddedDTO embedded) {
        // Same conversion as the one-argument overload, followed by receipt attachment from the
        // single embedded item.
        DefaultTransaction transaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(transactionDTO);
        updateTransactionReceipts(transaction, embedded);
        return transaction;
    }

    /**
     * Each receipt is converted and set independently, so a response carrying only a merchant
     * receipt leaves the customer receipt untouched. A null embedded changes nothing.
     */
    private synchronized void updateTransactionReceipts(DefaultTransaction transaction, BackendTransactionResponseEmbeddedDTO embedded) {
        if (embedded != null) {
            if (embedded.getMerchantReceipt() != null) {
                Receipt merchantReceipt = createReceiptFromBackendTransactionReceiptDTO(embedded.getMerchantReceipt());
                transaction.setMerchantReceipt(merchantReceipt);
            }
            if (embedded.getCustomerReceipt() != null) {
                Receipt customerReceipt = createReceiptFromBackendTransactionReceiptDTO(embedded.getCustomerReceipt());
                transaction.setCustomerReceipt(customerReceipt);
            }
        }
    }

    /**
     * Creates a list of {@link Transaction} from the given list of {@link BackendTransactionDTO} and
     * the list of embedded items.<br>
     * Only the receipts of the embedded items are set on the transactions in the returned list.
     *
     * @param transactionDTOs the DTO list to create the {@link Transaction} list from.
     * @param embedded the embedded items that belong to the transactionDTOs.
     * @return the Transaction list.
     */
    public synchronized List<Transaction> createTransactionListFromBackendTransactionListDTO(List<BackendTransactionDTO> transactionDTOs, BackendTransactionResponseEmbeddedListsDTO embedded) {
        // Receipts arrive as separate lists rather than nested per transaction. They are first
        // indexed by identifier, so each transaction can then find its receipts with one map
        // lookup.
        Map<String, Receipt> merchantReceipts = null;
        Map<String, Receipt> customerReceipts = null;

        if (embedded != null && embedded.getMerchantReceipt() != null) {
            // Each receipt is keyed by the value of its identifier item, which comes from the
            // receipt DTO's identifier line. If two receipts share a key, the later one replaces
            // the earlier in the HashMap.
            merchantReceipts = new HashMap<String, Receipt>(embedded.getMerchantReceipt().size());
            for (BackendTransactionReceiptDTO dto : embedded.getMerchantReceipt()) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(dto);
                merchantReceipts.put(receipt.getIdentifier().getValue(), receipt);
            }
        }
        // Customer receipts are indexed the same way as merchant receipts, in a separate map, so a
        // transaction can get either, both or neither.
        if (embedded != null && embedded.getCustomerReceipt() != null) {
            customerReceipts = new HashMap<String, Receipt>(embedded.getCustomerReceipt().size());
            for (BackendTransactionReceiptDTO dto : embedded.getCustomerReceipt()) {
                Receipt receipt = createReceiptFromBackendTransactionReceiptDTO(dto);
                customerReceipts.put(receipt.getIdentifier().getValue(), receipt);
            }
        }

        // The output list keeps the order of the input DTOs. A receipt whose identifier matches no
        // transaction is simply never used. For example, a merchant receipt keyed "T1" is attached
        // only to the transaction whose identifier is "T1".
        List<Transaction> transactions = new ArrayList<Transaction>(transactionDTOs.size());
        for (BackendTransactionDTO transactionDto : transactionDTOs) {
            DefaultTransaction transaction = (DefaultTransaction) createTransactionFromBackendTransactionDTO(transactionDto);
            if (merchantReceipts != null && merchantReceipts.containsKey(transaction.getIdentifier())) {
                transaction.setMerchantReceipt(merchantReceipts.get(transaction.getIdentifier()));
            }
            if (customerReceipts != null && customerReceipts.containsKey(transaction.getIdentifier())) {
                transaction.setCustomerReceipt(customerReceipts.get(transaction.getIdentifier()));
            }
            transactions.add(transaction);
        }
        return transactions;
    }

    /**
     * Creates a {@link TransactionDetails} according to {@link BackendTransactionDetailsDTO}
     *
     * @param transactionDetailsDTO the DTO to create TransactionDetails from.
     * @return the TransactionDetails.
     */
    public synchronized TransactionDetails createTransactionDetailsFromDTO(BackendTransactionDetailsDTO transactionDetailsDTO) {
        // Tip amount and application fee are passed through unchanged, and tip adjust status goes
        // through its table.
        DefaultTransactionDetails details = new DefaultTransactionDetails();
        details.setIncludedTipAmount(transactionDetailsDTO.getIncludedTipAmount());
        details.setApplicationFee(transactionDetailsDTO.getApplicationFee());
        // A missing metadata map becomes an empty HashMap, so callers of getMetadata on converted
        // details never see null from this path.
        details.setMetadata(transactionDetailsDTO.getMetadata() != null ? transactionDetailsDTO.getMetadata() : new HashMap<String, String>());
        details.setTipAdjustStatus(createTipAdjustStatusFromString(transactionDetailsDTO.getTipAdjustStatus()));
        return details;
    }

    /**
     * Resolves scheme, source and detailed verification, each staying null when the DTO omits it.
     * The factory then builds the payment details, and the card or wallet data is filled in
     * through the wrapper that matches the resulting source.
     */
    public synchronized PaymentDetails createPaymentDetailsFromDTO(BackendPaymentDetailsDTO paymentDetailsDTO) {
        PaymentDetailsScheme paymentDetailsScheme = null;
        PaymentDetailsSource paymentDetailsSource = null;
        PaymentDetailsCustomerVerificationDetailed paymentDetailsCustomerVerificationDetailed = null;

        if (paymentDetailsDTO.getScheme() != null) {
            paymentDetailsScheme = createPaymentDetailsSchemeFromString(paymentDetailsDTO.getScheme());
        }

        if (paymentDetailsDTO.getSource() != null) {
            paymentDetailsSource = createPaymentDetailsSourceFromString(paymentDetailsDTO.getSource());
        }

        if (paymentDetailsDTO.getCustomerVerification() != null) {
            if (paymentDetailsDTO.getCustomerVerification().getType() != null) {
                // The detailed verification is parsed with a fallback to the coarse strings, so
                // both old-style values like "PIN" and detailed ones like "PIN_ONLINE" are
                // accepted.
                paymentDetailsCustomerVerificationDetailed = createCustomerVerificationDetailedFromDTOString(paymentDetailsDTO.getCustomerVerification().getType());
            }
        }

        DefaultPaymentDetailsFactory factory = new DefaultPaymentDetailsFactory();
        DefaultPaymentDetails paymentDetails;
        paymentDetails = (DefaultPaymentDetails) factory.createPaymentDetails(paymentDetailsScheme, paymentDetailsSource, paymentDetailsCustomerVerificationDetailed);

        // The ICC branch always installs a fresh IccInformation, replacing any the factory may
        // have created, before copying masked account and cardholder name.
        if (paymentDetails.sourceHasIccData()) {
            PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);
            IccInformation iccInformation = new IccInformation();
            wrapper.setIccInformation(iccInformation);
            if (paymentDetailsDTO.getMaskedAccount() != null) {
                // The masked account is passed through CardHelper.maskAccountNumber again, even
                // though the backend field is already masked, so the stored number goes through
                // the SDK's own masking.
                iccInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(paymentDetailsDTO.getMaskedAccount()));
            }
            if (paymentDetailsDTO.getCardholderName() != null) {
                iccInformation.setCardholderName(paymentDetailsDTO.getCardholderName());
            }
            if (paymentDetailsDTO.getIccData() != null) {
                // Cryptogram data is parsed only in the ICC branch. A magstripe or wallet source
                // ignores any ICC data in the DTO.
                updatePaymentDetailsIccData(paymentDetails, paymentDetailsDTO);
            }
        } else if (paymentDetails.sourceHasMagstripeData()) {
            PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
            // Unlike the ICC branch, existing magstripe information is reused and a new one is
            // created only when missing. The getter is then called again so later lines write to
            // the installed object.
            if (magstripeInformation == null) {
                magstripeWrapper.setMagstripeInformation(new MagstripeInformation());
            }
            magstripeInformation = magstripeWrapper.getMagstripeInformation();
            if (paymentDetailsDTO.getMaskedAccount() != null) {
                magstripeInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(paymentDetailsDTO.getMaskedAccount()));
            }
            if (paymentDetailsDTO.getCardholderName() != null) {
                magstripeInformation.setCardholderName(paymentDetailsDTO.getCardholderName());
            }
        } else if (paymentDetails.sourceIsWallet()) {
            PaymentDetailsWalletWrapper wrapper = new PaymentDetailsWalletWrapper(paymentDetails);
            if (paymentDetailsDTO.getMaskedAccount() != null) {
                wrapper.setAccountNumber(paymentDetailsDTO.getMaskedAccount());
            }

        }
        return paymentDetails;
    }

    /**
     * Parses a verification string in two stages. The detailed table is tried first; on a miss,
     * the coarse table is consulted and its result widened to a detailed value. Example: "PIN" is
     * not in the detailed table, becomes coarse PIN and returns PIN_OFFLINE_PLAINTEXT.
     * "SHOPPER_DEVICE" becomes CUSTOMER_DEVICE. A string in neither table returns UNKNOWN.
     */
    public PaymentDetailsCustomerVerificationDetailed createCustomerVerificationDetailedFromDTOString(String dtoString) {
        PaymentDetailsCustomerVerificationDetailed detailed = createPaymentDetailsCustomerVerificationDetailedFromString(dtoString);
        if (detailed == null) {
            PaymentDetailsCustomerVerification customerVerification = createCustomerVerificationFromString(dtoString);
            if (customerVerification != null) {
                switch (customerVerification) {
                    case UNKNOWN:
                        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
                    case NONE:
                        return PaymentDetailsCustomerVerificationDetailed.NONE;
                    case SIGNATURE:
                        return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
                    case PIN:
                        // The coarse PIN value carries no online or enciphered information, so it
                        // is widened to the plaintext offline variant.
                        return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
                    case PIN_AND_SIGNATURE:
                        return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
                    case CUSTOMER_DEVICE:
                        return PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
                    default:
                        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
                }
            }
            // This line is reached when the coarse lookup also finds nothing, so the method never
            // returns null.
            return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
        return detailed;
    }


    /**
     * Creates a {@link RefundDetails} according to given {@link BackendRefundDetailsDTO}.
     *
     * @param refundDetailsDTO the DTO to create {@link RefundDetails} from
     * @return the RefundDetails
     */
    public synchronized RefundDetails createRefundDetailsFromDTO(BackendRefundDetailsDTO refundDetailsDTO) {
        DefaultRefundDetails refundDetails = new DefaultRefundDetails();

        // The status string is mapped by the refund status table. The process list and refund
        // transaction list are converted by the helpers below, which treat a null input
        // differently: one returns null, the other an empty list.
        refundDetails.setRefundDetailsStatus(refundDetailsStatusStringLookupTable.getKey(refundDetailsDTO.getStatus()));
        refundDetails.setRefundDetailsProcesses(createRefundDetailsProcesses(refundDetailsDTO.getProcess()));
        refundDetails.setRefundTransactions(createRefundTransactionList(refundDetailsDTO.getRefundTransactions()));

        return refundDetails;
    }

    /**
     * Converts the backend's list of allowed refund processes to an EnumSet. Strings the table
     * does not know are skipped, and duplicates collapse. Example: ["SAME_CARD", "X", "SAME_CARD"]
     * becomes {SAME_CARD}.
     */
    private EnumSet<RefundDetailsProcess> createRefundDetailsProcesses(List<String> dtoRefundProcesses) {
        if (dtoRefundProcesses == null) {
            // A missing list yields null rather than an empty set, so callers can tell "not sent"
            // from "sent empty".
            return null;
        }
        EnumSet<RefundDetailsProcess> refundDetailsProcesses = EnumSet.noneOf(RefundDetailsProcess.class);
        for (String s : dtoRefundProcesses) {
            // Looking the string up twice keeps unmapped strings out of the set.
            if (refundDetailsProcessLookupTable.getKey(s) != null) {
                refundDetailsProcesses.add(refundDetailsProcessLookupTable.getKey(s));
            }
        }
        return refundDetailsProcesses;
    }

    private List<RefundTransaction> createRefundTransactionList(List<BackendRefundTransactionDTO> refundTransactions) {
        // A missing list becomes an empty list, so RefundDetails always has a non-null refund
        // transaction list from this path.
        if (refundTransactions == null) {
            return new ArrayList<RefundTransaction>();
        }
        // The DTOs are sorted oldest first before conversion, and the returned refund transactions
        // keep that order.
        List<BackendRefundTransactionDTO> sortedBackendRefundTransactionDTO = sortRefundTransactionsDTOListByCreatedDate(refundTransactions);
        List<RefundTransaction> refundTransactionList = new ArrayList<RefundTransaction>();

        for (BackendRefundTransactionDTO backendRefundTransactionDTO : sortedBackendRefundTransactionDTO) {
            DefaultRefundTransaction refundTransaction = createRefundTransactionFromDTO(backendRefundTransactionDTO);
            if (refundTransaction != null) {
                refundTransactionList.add(refundTransaction);
            }
        }
        return refundTransactionList;
    }

    /**
     * Sorts the caller's list in place and returns the same list object, so the DTO's own list is
     * reordered too.
     */
    private List<BackendRefundTransactionDTO> sortRefundTransactionsDTOListByCreatedDate(List<BackendRefundTransactionDTO> refundTransactions) {
        Collections.sort(refundTransactions, new Comparator<BackendRefundTransactionDTO>() {
            @Override
            public int compare(BackendRefundTransactionDTO lhs, BackendRefundTransactionDTO rhs) {
                // Pairs where either side lacks a created date compare as equal. Because
                // Collections.sort is stable, such entries keep their relative input order.
                if (lhs.getCreated() != null && rhs.getCreated() != null) {
                    return lhs.getCreated().compareTo(rhs.getCreated());
                }
                return 0;
            }
        });
        return refundTransactions;
    }

    /**
     * Builds one refund transaction. The created date is read without a check, so it must be
     * present. The refund code is set only when type details with a code exist, and status details
     * only when they carry a description.
     */
    private DefaultRefundTransaction createRefundTransactionFromDTO(BackendRefundTransactionDTO refundTransactionDTO) {
        if (refundTransactionDTO == null) {
            return null;
        }
        DefaultRefundTransaction refundTransaction = new DefaultRefundTransaction();
        refundTransaction.setType(createTransactionTypeFromString(refundTransactionDTO.getType()));
        refundTransaction.setIdentifier(refundTransactionDTO.getIdentifier());
        refundTransaction.setAmount(refundTransactionDTO.getAmount());
        // The currency is passed through as it comes from the DTO, with no Currency lookup or
        // warning, unlike the parent transaction's currency.
        refundTransaction.setCurrency(refundTransactionDTO.getCurrency());
        refundTransaction.setStatus(transactionStatusLookupTable.getKey(refundTransactionDTO.getStatus()));
        refundTransaction.setCreatedTimestamp(refundTransactionDTO.getCreated().getTime());

        if (refundTransactionDTO.getTypeDetails() != null && refundTransactionDTO.getTypeDetails().getCode() != null) {
            refundTransaction.setCode(createRefundTransactionCodeFromString(refundTransactionDTO.getTypeDetails().getCode()));
        }

        BackendStatusDetailsDTO backendStatusDetailsDTO;
        if ((backendStatusDetailsDTO = refundTransactionDTO.getStatusDetails()) != null) {
            if (backendStatusDetailsDTO.getDescription() != null) {
                refundTransaction.setStatusDetails(createTransactionStatusDetailsFromDTO(backendStatusDetailsDTO));
            }
        }

        return refundTransaction;
    }

    /**
     * Copies every clearing field one to one into ClearingDetailsImpl; no field is checked or
     * transformed.
     */
    private ClearingDetails createClearingDetailsFromDTO(BackendClearingDetailsDTO clearingDetailsDTO) {
        ClearingDetailsImpl clearingDetails = new ClearingDetailsImpl();

        clearingDetails.setAuthorizationCode(clearingDetailsDTO.getAuthorizationCode());
        clearingDetails.setCompleted(clearingDetailsDTO.getCompleted());
        clearingDetails.setInstitute(clearingDetailsDTO.getInstitute());
        clearingDetails.setMerchantId(clearingDetailsDTO.getMerchantId());
        clearingDetails.setTransactionIdentifier(clearingDetailsDTO.getTransactionIdentifier());
        clearingDetails.setOriginalTransactionIdentifier(clearingDetailsDTO.getOriginalTransactionIdentifier());
        clearingDetails.setStatusText(clearingDetailsDTO.getStatusText());
        clearingDetails.setTerminalId(clearingDetailsDTO.getTerminalId());

        return clearingDetails;
    }

    /**
     * Cardholder, expiry, fingerprint and masked number are copied directly. The scheme goes
     * through the scheme container only when present, so a missing scheme leaves it unset rather
     * than logging a warning.
     */
    private CardDetails createCardDetailsFromDTO(BackendCardDetailsDTO cardDetailsDTO) {
        DefaultCardDetails cardDetails = new DefaultCardDetails();
        cardDetails.setCardHolderName(cardDetailsDTO.getCardholderName());
        cardDetails.setExpiryMonth(cardDetailsDTO.getExpiryMonth());
        cardDetails.setExpiryYear(cardDetailsDTO.getExpiryYear());
        cardDetails.setFingerprint(cardDetailsDTO.getFingerprint());
        cardDetails.setMaskedCardNumber(cardDetailsDTO.getMaskedCardNumber());
        if (cardDetailsDTO.getScheme() != null) {
            cardDetails.setScheme(createPaymentDetailsSchemeFromString(cardDetailsDTO.getScheme()));
        }
        return cardDetails;
    }

    /**
     * Only the shopper's email and identifier are carried over.
     */
    private ShopperDetails createShopperDetailsFromDTO(BackendShopperDetailsDTO shopperDetailsDTO) {
        DefaultShopperDetails shopperDetails;
        shopperDetails = new DefaultShopperDetails();
        shopperDetails.setEmail(shopperDetailsDTO.getEmail());
        shopperDetails.setIdentifier(shopperDetailsDTO.getIdentifier());
        return shopperDetails;
    }

    /**
     * Each of the four cryptogram fields arrives as a hex string. It is turned into bytes and
     * parsed as a flat TLV list, and stored only when parsing returns non-null. Fields that are
     * missing or fail to parse leave the wrapper's existing value in place.
     */
    private void updatePaymentDetailsIccData(DefaultPaymentDetails paymentDetails, BackendPaymentDetailsDTO paymentDetailsDTO) {
        PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);

        if (paymentDetailsDTO.getIccData().getArqc() != null) {
            byte[] arqc = ByteHelper.fromHexString(paymentDetailsDTO.getIccData().getArqc());
            TlvObject[] arqcTLV = TLVHelper.deserializeFlatTlvObjects(arqc);
            if (arqcTLV != null) {
                wrapper.setDataArqc(arqcTLV);
            }
        }

        // ARPC data is stored here on the inbound path, but createExecuteTransactionIccDataDTO
        // sends only ARQC, AAC and TC back out.
        if (paymentDetailsDTO.getIccData().getArpc() != null) {
            byte[] arpc = ByteHelper.fromHexString(paymentDetailsDTO.getIccData().getArpc());
            TlvObject[] arpcTLV = TLVHelper.deserializeFlatTlvObjects(arpc);
            if (arpcTLV != null) {
                wrapper.setDataArpc(arpcTLV);
            }
        }

        if (paymentDetailsDTO.getIccData().getAac() != null) {
            byte[] aac = ByteHelper.fromHexString(paymentDetailsDTO.getIccData().getAac());
            TlvObject[] aacTLV = TLVHelper.deserializeFlatTlvObjects(aac);
            if (aacTLV != null) {
                wrapper.setDataAac(aacTLV);
            }
        }

        if (paymentDetailsDTO.getIccData().getTc() != null) {
            byte[] tc = ByteHelper.fromHexString(paymentDetailsDTO.getIccData().getTc());
            TlvObject[] tcTLV = TLVHelper.deserializeFlatTlvObjects(tc);
            if (tcTLV != null) {
                wrapper.setDataTc(tcTLV);
            }
        }
    }

    /**
     * The three string fields are passed through, and the fourth constructor argument is always
     * null on this path.
     */
    public synchronized ProcessingDetails createProcessingDetailsFromDTO(BackendProcessingDetailsDTO backendProcessingDetailsDTO) {
        String sessionIdentifier = backendProcessingDetailsDTO.getSessionIdentifier();
        String identifier = backendProcessingDetailsDTO.getIdentifier();
        String timestamp = backendProcessingDetailsDTO.getTimestamp();
        return new DefaultProcessingDetails(sessionIdentifier, identifier, timestamp, null);
    }

    /**
     * Returns null for a null DTO. Otherwise the EMV entity must be non-null, because its fields
     * are read directly. The authorization code comes from the outer DTO, not from the EMV entity.
     */
    public synchronized EmvTransactionData createReceiptDetailsFromDTO(BackendReceiptDetailsDTO receiptDetailsDTO) {
        if (receiptDetailsDTO == null) {
            return null;
        }

        BackendReceiptDetailsEntityDTO emv = receiptDetailsDTO.getEmv();
        String applicationId = emv.getApplicationID();
        String applicationLabel = emv.getApplicationLabel();
        String authorizationCode = receiptDetailsDTO.getAuthorizationCode();
        String terminalVerificationResult = emv.getTerminalVerificationResult();
        String transactionStatusInformation = emv.getTransactionStatusInformation();
        return new DefaultReceiptDetails(applicationId, applicationLabel, authorizationCode, terminalVerificationResult, transactionStatusInformation);
    }

    public synchronized DefaultTransactionStatusDetails createTransactionStatusDetailsFromDTO(BackendStatusDetailsDTO backendTransactionStatusDTO) {
        // The code string goes through the status details table; description and developer
        // description are copied verbatim.
        TransactionStatusDetailsCodes code = createTransactionStatusDetailsCodesFromString(backendTransactionStatusDTO.getCode());
        String description = backendTransactionStatusDTO.getDescription();
        String developerDescription = backendTransactionStatusDTO.getDeveloperDescription();
        return new DefaultTransactionStatusDetails(code, description, developerDescription);
    }

    /**
     * Builds the registration payload from caller parameters. The currency is sent as its ISO code
     * and the type as its table string. The mode is forced to "LIVE" or "TEST" by isLive, so any
     * non-live provider mode registers as TEST.
     */
    public synchronized BackendTransactionRegistrationDTO createTransactionRegistrationDTOFromTransactionParameters(ProviderMode providerMode, TransactionParameters parameters) {
        BackendTransactionRegistrationDTO transactionRegistrationDTO = new BackendTransactionRegistrationDTO();
        transactionRegistrationDTO.setAmount(parameters.getAmount());
        transactionRegistrationDTO.setCurrency(new CurrencyWrapper(parameters.getCurrency()).getIsoCode());
        transactionRegistrationDTO.setCustomIdentifier(parameters.getCustomIdentifier());

        // Auto-capture is sent only for CHARGE; for every other type the field stays at the DTO's
        // default.
        switch (parameters.getType()) {
            case CHARGE:
                transactionRegistrationDTO.setAutoCapture(parameters.isAutoCapture());
                break;
            default:
                // nothing to do here
                break;
        }

        transactionRegistrationDTO.setType(transactionTypeLookupTable.getValue(parameters.getType()));
        transactionRegistrationDTO.setReferencedTransactionIdentifier(parameters.getReferencedTransactionIdentifier());
        transactionRegistrationDTO.setSubject(parameters.getSubject());
        transactionRegistrationDTO.setStatementDescriptor(parameters.getStatementDescriptor());
        transactionRegistrationDTO.setDetails(createTransactionDetailsDTOFromTransactionParameters(parameters));

        if(providerMode.isLive()) {
            transactionRegistrationDTO.setMode(ProviderMode.LIVE.name());
        } else {
            transactionRegistrationDTO.setMode(ProviderMode.TEST.name());
        }

        return transactionRegistrationDTO;
    }

    /**
     * Unlike the transaction-based variant below, this one also sends the tip-adjustable flag
     * taken from the parameters.
     */
    private BackendTransactionDetailsDTO createTransactionDetailsDTOFromTransactionParameters(TransactionParameters parameters) {
        BackendTransactionDetailsDTO backendTransactionDetailsDTO = new BackendTransactionDetailsDTO();
        backendTransactionDetailsDTO.setApplicationFee(parameters.getApplicationFee());
        backendTransactionDetailsDTO.setIncludedTipAmount(parameters.getIncludedTipAmount());
        backendTransactionDetailsDTO.setMetadata(parameters.getMetadata());
        backendTransactionDetailsDTO.setTipAdjustable(parameters.isTipAdjustable());
        return backendTransactionDetailsDTO;
    }

    /**
     * This variant serves create-and-execute requests built from an existing transaction. It sends
     * no referenced transaction identifier, auto-capture flag or mode, only the fields read here.
     */
    private synchronized BackendTransactionRegistrationDTO createTransactionRegistrationDTOFromTransaction(DefaultTransaction transaction) {
        BackendTransactionRegistrationDTO transactionRegistrationDTO = new BackendTransactionRegistrationDTO();
        transactionRegistrationDTO.setAmount(transaction.getAmount());
        transactionRegistrationDTO.setCurrency(new CurrencyWrapper(transaction.getCurrency()).getIsoCode());
        transactionRegistrationDTO.setCustomIdentifier(transaction.getCustomIdentifier());
        transactionRegistrationDTO.setType(transactionTypeLookupTable.getValue(transaction.getType()));
        transactionRegistrationDTO.setSubject(transaction.getSubject());
        transactionRegistrationDTO.setStatementDescriptor(transaction.getStatementDescriptor());
        transactionRegistrationDTO.setDetails(createTransactionDetailsDTOFromTransaction(transaction));
        return transactionRegistrationDTO;
    }

    private BackendTransactionDetailsDTO createTransactionDetailsDTOFromTransaction(DefaultTransaction transaction) {
        BackendTransactionDetailsDTO backendTransactionDetailsDTO = new BackendTransactionDetailsDTO();

        // Without transaction details, an empty details DTO is still attached, so the payload
        // always has a details object.
        if (transaction.getDetails() != null) {
            backendTransactionDetailsDTO.setApplicationFee(transaction.getDetails().getApplicationFee());
            backendTransactionDetailsDTO.setIncludedTipAmount(transaction.getDetails().getIncludedTipAmount());
            backendTransactionDetailsDTO.setMetadata(transaction.getDetails().getMetadata());
        }
        return backendTransactionDetailsDTO;
    }

    /**
     * This overload and the next one fill the same component DTO. Here the updated flag comes from
     * isValid on a ConfigurationInfo; there it comes from isDone on a ComponentUpdateState.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO createComponentInformationDTOFromComponentInformation(ConfigurationInfo configurationInfo) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO info = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO();
        info.setServerVersion(configurationInfo.getVersion());
        info.setUpdated(configurationInfo.isValid());
        info.setItems(createConfigurationInformationDTOFromConfigurationInformation(configurationInfo.getItems()));
        return info;
    }

    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO createComponentInformationDTOFromComponentInformation(ComponentUpdateState componentUpdateState) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO backendComponentInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ComponentInformationDTO();
        backendComponentInformationDTO.setServerVersion(componentUpdateState.getVersion());
        backendComponentInformationDTO.setUpdated(componentUpdateState.isDone());
        backendComponentInformationDTO.setItems(this.createConfigurationInformationDTOFromConfigurationInformation(componentUpdateState.getItems()));

        return backendComponentInformationDTO;
    }

    /**
     * Produces an array the same length as the input with items in input order, each converted by
     * the single-item overload below.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[] createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem[] items) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[] dtos = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO[items.length];
        int counter = 0;
        for (ConfigurationItem item : items) {
            dtos[counter++] = createConfigurationInformationDTOFromConfigurationInformation(item);
        }
        return dtos;
    }

    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO createConfigurationInformationDTOFromConfigurationInformation(ConfigurationItem item) {
        // Name, version, hash and signature are passed straight into the DTO constructor in that
        // order.
        return new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.ConfigurationInformationDTO(item.getName(), item.getVersion(), item.getHash(), item.getSignature());
    }

    /**
     * The updated flag mirrors whether encryption is required. The available list holds the wire
     * name of each encryption type in iteration order, so its length equals the number of types.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO createEncryptionInformationDTOFromEncryptionInformation(EncryptionRequirements encryptionRequirements) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO encryptionInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO();
        encryptionInformationDTO.setUpdated(encryptionRequirements.isRequired());
        List<String> keys = new LinkedList<String>();
        for(EncryptionRequirements.EncryptionType encryptionType : encryptionRequirements.getEncryptionTypes()) {
            keys.add(createKeyString(encryptionType));
        }
        encryptionInformationDTO.setAvailable(keys.toArray(new String[keys.size()]));
        return encryptionInformationDTO;
    }

    /**
     * Same shape as the EncryptionRequirements overload, but driven by an EncryptionSelection,
     * with the updated flag taken from isEnabled.
     */
    public synchronized BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO createEncryptionInformationDTOFromEncryptionInformation(EncryptionSelection encryptionSelection) {
        BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO backendEncryptionInformationDTO = new BackendNotifyAccessoryWasUpdatedServicePayloadDTO.EncryptionInformationDTO();

        backendEncryptionInformationDTO.setUpdated(encryptionSelection.isEnabled());

        List<String> availableEncryptions = new LinkedList<String>();
        for (EncryptionSelection.EncryptionType type : encryptionSelection.getTypes()) {
            availableEncryptions.add(this.createKeyString(type));
        }

        backendEncryptionInformationDTO.setAvailable(availableEncryptions.toArray(new String[availableEncryptions.size()]));

        return backendEncryptionInformationDTO;
    }

    /**
     * Two near-identical switches exist because EncryptionSelection and EncryptionRequirements
     * each define their own EncryptionType enum. A constant outside PIN, GENERIC and SRED yields
     * null.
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
     * Mirrors the EncryptionSelection variant for the requirements enum, with the same three names
     * and null for anything else.
     */
    public synchronized String createKeyString(EncryptionRequirements.EncryptionType type) {
        switch(type) {
            case GENERIC:
                return "GENERIC";
            case PIN:
                return "PIN";
            case SRED:
                return "SRED";
            default:
                return null;
        }
    }

    /**
     * Wraps the create-and-execute transaction DTO in the payload object the backend expects.
     */
    public BackendCreateAndExecuteTransactionPayloadDTO createCreateAndExecuteTransactionPayloadDTO(DefaultTransaction transaction, AccountParameters accountParameters) {
        BackendCreateAndExecuteTransactionPayloadDTO dto = new BackendCreateAndExecuteTransactionPayloadDTO();
        dto.setTransaction(createCreateAndExecuteTransactionDTO(transaction, accountParameters));
        return dto;
    }

    /**
     * Combines the transaction's identifier, its registration parameters and an optional wallet
     * block. The wallet block is null unless the account parameters describe a wallet.
     */
    private BackendCreateAndExecuteTransactionDTO createCreateAndExecuteTransactionDTO(DefaultTransaction transaction, AccountParameters accountParameters) {
        BackendCreateAndExecuteTransactionDTO dto =  new BackendCreateAndExecuteTransactionDTO();
        dto.setIdentifier(transaction.getIdentifier());
        dto.setParameters(createTransactionRegistrationDTOFromTransaction(transaction));
        dto.setWallet(createTransactionWalletDTO(accountParameters));
        return dto;
    }

    private BackendTransactionWalletDTO createTransactionWalletDTO(AccountParameters accountParameters) {
        // Any account type other than WALLET yields null, so non-wallet requests carry no wallet
        // block.
        if (accountParameters.getType() != AccountParameters.Type.WALLET) {
            return null;
        }

        BackendTransactionWalletDTO dto = new BackendTransactionWalletDTO();
        dto.setShopperAccountIdentifier(accountParameters.getShopperAccountIdentifier());
        dto.setScheme(accountParameters.getScheme());
        dto.setSource(accountParameters.getSource());
        return dto;
    }

    /**
     * The execute payload has two parts: the card-present data and the DCC decision. The DCC part
     * is null when DCC does not apply.
     */
    public synchronized BackendExecuteTransactionPayloadDTO createExecuteTransactionDTO(DefaultTransaction transaction) {
        BackendExecuteTransactionPayloadDTO payload = new BackendExecuteTransactionPayloadDTO();
        payload.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        payload.setDcc(createDccStatusDTO(transaction));
        return payload;
    }

    private BackendDccStatusDTO createDccStatusDTO(DefaultTransaction transaction) {
        // No DCC block is sent when the transaction has no DCC details or its DCC status is
        // NOT_AVAILABLE.
        if (transaction.getDccDetails() == null || transaction.getDccDetails().getStatus() == DccStatus.NOT_AVAILABLE) {
            return null;
        }
        BackendDccStatusDTO dto = new  BackendDccStatusDTO();
        dto.setStatusDetails(transaction.getDccDetails().getStatusDetails());
        return dto;
    }

    /**
     * Mode, scheme and verification method are each sent only when known, meaning non-null and not
     * UNKNOWN. The reader is always sent, and source-specific card data is added last.
     */
    public synchronized BackendExecuteTransactionCardPresentDTO createExecuteTransactionCardPresentDTO(DefaultTransaction transaction) {
        BackendExecuteTransactionCardPresentDTO dto = new BackendExecuteTransactionCardPresentDTO();
        PaymentDetailsSource source = transaction.getPaymentDetails().getSource();

        if (source != null && source != PaymentDetailsSource.UNKNOWN) {
            dto.setMode(createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        }

        PaymentDetailsScheme scheme = transaction.getPaymentDetails().getScheme();
        if (scheme != null && scheme != PaymentDetailsScheme.UNKNOWN) {
            dto.setPaymentScheme(createPaymentDetailsSchemeString(transaction.getPaymentDetails().getScheme()));
        }

        // Payment details are cast to DefaultPaymentDetails to reach the detailed verification
        // value, which the PaymentDetails interface does not expose here.
        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = ((DefaultPaymentDetails) transaction.getPaymentDetails()).getCustomerVerificationDetailed();
        if (customerVerificationDetailed != null && customerVerificationDetailed != PaymentDetailsCustomerVerificationDetailed.UNKNOWN) {
            dto.setVerificationMethod(createPaymentDetailsCustomerVerificationDetailedString(customerVerificationDetailed));
        }

        // Unlike createDccLookupDTO, the reader is added without checking accessory details for
        // null, so callers must have attached them.
        dto.setReader(createExecuteTransactionReaderDataDTO(transaction.getAccessoryDetails()));

        populateCardDataIntoExecuteTransactionCardPresentDTO(dto, transaction);

        return dto;
    }

    /**
     * Dispatches on the entry source to add encrypted card data. Sources with no card read, such
     * as UNKNOWN, MANUAL or any other constant caught by default, add nothing. A null source
     * returns early, before the switch would dereference it.
     */
    public synchronized void populateCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO dto, DefaultTransaction transaction) {
        if (transaction.getPaymentDetails().getSource() == null) {
            return;
        }
        switch (transaction.getPaymentDetails().getSource()) {
            case UNKNOWN:
                // no information to set on dto
                break;
            case MANUAL:
                // no information to set on dto
                break;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                populateMagstripeCardDataIntoExecuteTransactionCardPresentDTO(dto, transaction);
                break;
            case ICC:
            case NFC_ICC:
            // NFC_MAGSTRIPE is handled by the ICC path because its card data is held in
            // IccInformation.
            case NFC_MAGSTRIPE:
                populateIccCardDataIntoExecuteTransactionCardPresentDTO(dto, transaction);
                break;
            default:
                break;
        }
    }

    /**
     * Adds magstripe card data. Nothing is added when no MagstripeInformation exists. SRED is
     * always set once information exists, even if its data or KSN is null, while PIN and MAC
     * blocks need both data and KSN.
     */
    private synchronized void populateMagstripeCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO dto, DefaultTransaction transaction) {
        PaymentDetailsMagstripeWrapper magstripe = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        MagstripeInformation magstripeInformation = magstripe.getMagstripeInformation();
        if (magstripeInformation == null) {
            return;
        }

        dto.setSred(createExecuteTransactionEncryptedDataDTO(magstripeInformation.getSredData(), magstripeInformation.getSredKSN()));
        if (magstripeInformation.getPinData() != null && magstripeInformation.getPinKSN() != null) {
            dto.setPin(createExecuteTransactionEncryptedDataDTO(magstripeInformation.getPinData(), magstripeInformation.getPinKSN()));
        }
        if (magstripeInformation.getMacData() != null && magstripeInformation.getMacKSN() != null) {
            dto.setMac(createExecuteTransactionEncryptedDataDTO(magstripeInformation.getMacData(), magstripeInformation.getMacKSN()));
        }

        // The fallback reason is sent only for MAGNETIC_STRIPE_FALLBACK with a known reason.
        // Example: source MAGNETIC_STRIPE_FALLBACK with CARD_ERROR sends "CARD_ERROR", while plain
        // MAGNETIC_STRIPE sends none.
        boolean isFallback = transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK;
        PaymentDetailsFallbackReason fallbackReason = ((DefaultPaymentDetails) transaction.getPaymentDetails()).getFallbackReason();
        if (isFallback && fallbackReason != PaymentDetailsFallbackReason.UNKNOWN) {
            dto.setFallbackReason(createPaymentDetailsFallbackReasonString(fallbackReason));
        }

        dto.setMaskedAccountNumber(magstripeInformation.getMaskedAccountNumber());
        dto.setMaskedTrack2(magstripeInformation.getMaskedTrack2());
    }

    /**
     * Adds chip card data. The cryptogram block is attached before the null check on
     * IccInformation, so ARQC, AAC and TC are sent even when no IccInformation exists.
     */
    private synchronized void populateIccCardDataIntoExecuteTransactionCardPresentDTO(BackendExecuteTransactionCardPresentDTO dto, DefaultTransaction transaction) {
        PaymentDetailsIccWrapper icc = new PaymentDetailsIccWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
        dto.setIccData(createExecuteTransactionIccDataDTO(icc));

        IccInformation iccInformation = icc.getIccInformation();
        if (iccInformation == null) {
            return;
        }

        dto.setSred(createExecuteTransactionEncryptedDataDTO(iccInformation.getSredData(), iccInformation.getSredKSN()));
        // As in the magstripe path, PIN and MAC blocks are added only when both the encrypted data
        // and its KSN are present.
        if (iccInformation.getPinData() != null && iccInformation.getPinKSN() != null) {
            dto.setPin(createExecuteTransactionEncryptedDataDTO(iccInformation.getPinData(), iccInformation.getPinKSN()));
        }
        if (iccInformation.getMacData() != null && iccInformation.getMacKSN() != null) {
            dto.setMac(createExecuteTransactionEncryptedDataDTO(iccInformation.getMacData(), iccInformation.getMacKSN()));
        }
        dto.setMaskedAccountNumber(iccInformation.getMaskedAccountNumber());
        dto.setMaskedTrack2(iccInformation.getMaskedTrack2());
    }

    /**
     * Serializes each stored TLV list (ARQC, AAC, TC) back to bytes and sends it as a hex string.
     * A list the serializer turns into null leaves that field unset.
     */
    public synchronized BackendExecuteTransactionIccDataDTO createExecuteTransactionIccDataDTO(PaymentDetailsIccWrapper iccInformationWrapper) {
        BackendExecuteTransactionIccDataDTO dto = new BackendExecuteTransactionIccDataDTO();

        TlvObject[] arqcObjects = iccInformationWrapper.getDataArqc();
        byte[] arqcBytes;
        if ((arqcBytes = TLVHelper.serializeFlatTlvObjects(arqcObjects)) != null) {
            dto.setArqc(ByteHelper.toHexShortString(arqcBytes));
        }

        TlvObject[] aacObjects = iccInformationWrapper.getDataAac();
        byte[] aacBytes;
        if ((aacBytes = TLVHelper.serializeFlatTlvObjects(aacObjects)) != null) {
            dto.setAac(ByteHelper.toHexShortString(aacBytes));
        }

        TlvObject[] tcObjects = iccInformationWrapper.getDataTc();
        byte[] tcBytes;
        if ((tcBytes = TLVHelper.serializeFlatTlvObjects(tcObjects)) != null) {
            dto.setTc(ByteHelper.toHexShortString(tcBytes));
        }

        return dto;
    }

    /**
     * Sends the serial number and the model string. The accessory details are cast to
     * DefaultAccessoryDetails, so other implementations would fail the cast.
     */
    public synchronized BackendExecuteTransactionReaderDataDTO createExecuteTransactionReaderDataDTO(AccessoryDetails accessoryDetails) {
        BackendExecuteTransactionReaderDataDTO backendExecuteTransactionReaderDataDTO = new BackendExecuteTransactionReaderDataDTO();
        DefaultAccessoryDetails details = (DefaultAccessoryDetails) accessoryDetails;
        backendExecuteTransactionReaderDataDTO.setSerialNumber(details.getSerialNumber());
        // MOCK has no entry in the accessory type table, so for mock readers the raw type string
        // stored on the details is sent instead.
        if (details.getAccessoryType() != AccessoryType.MOCK) {
            backendExecuteTransactionReaderDataDTO.setType(createAccessoryTypeString(details.getAccessoryType()));
        } else {
            backendExecuteTransactionReaderDataDTO.setType(details.getType());
        }
        return backendExecuteTransactionReaderDataDTO;
    }

    /**
     * Pairs an encrypted blob with its KSN. Either value may be null; no check is made.
     */
    public synchronized BackendExecuteTransactionEncryptedDataDTO createExecuteTransactionEncryptedDataDTO(String data, String ksn) {
        BackendExecuteTransactionEncryptedDataDTO backendExecuteTransactionEncryptedDataDTO = new BackendExecuteTransactionEncryptedDataDTO();
        backendExecuteTransactionEncryptedDataDTO.setData(data);
        backendExecuteTransactionEncryptedDataDTO.setKsn(ksn);
        return backendExecuteTransactionEncryptedDataDTO;
    }

    /**
     * Builds the void or finalize payload. shouldSetReason decides both whether the status details
     * code is sent as the reason and, passed on as authorizationFinished, whether AAC or TC data
     * goes into the ICC block.
     */
    public synchronized BackendVoidFinalizeTransactionPayloadDTO createVoidFinalizeTransactionPayloadDTOFromTransaction(Transaction transaction, boolean shouldSetReason) {
        BackendVoidFinalizeTransactionPayloadDTO backendVoidFinalizeTransactionPayloadDTO = new BackendVoidFinalizeTransactionPayloadDTO();
        if (shouldSetReason) {
            // The reason is the status details code's table string, so the transaction must carry
            // status details when shouldSetReason is true.
            backendVoidFinalizeTransactionPayloadDTO.setReason(createTransactionStatusDetailsCodeString(transaction.getStatusDetails().getCode()));
        }
        // A bare transaction DTO is created only to carry receipt and payment details. The receipt
        // details are read without a null check, so the transaction must have them.
        backendVoidFinalizeTransactionPayloadDTO.setTransaction(new BackendTransactionDTO());
        backendVoidFinalizeTransactionPayloadDTO.getTransaction().setReceiptDetails(createBackendReceiptDetailsDTO(((DefaultTransaction) transaction).getReceiptDetails()));
        backendVoidFinalizeTransactionPayloadDTO.getTransaction().setPaymentDetails(createBackendPaymentDetailsDTO(transaction.getPaymentDetails(), shouldSetReason));
        return backendVoidFinalizeTransactionPayloadDTO;
    }

    /**
     * A void by session identifier knows no transaction, so the payload carries only the reason.
     */
    public synchronized BackendVoidFinalizeTransactionPayloadDTO createVoidFinalizeTransactionPayloadDTOForSessionIdentifierTransaction(TransactionStatusDetailsCodes statusDetailsCode) {
        BackendVoidFinalizeTransactionPayloadDTO backendVoidFinalizeTransactionPayloadDTO = new BackendVoidFinalizeTransactionPayloadDTO();
        backendVoidFinalizeTransactionPayloadDTO.setReason(createTransactionStatusDetailsCodeString(statusDetailsCode));
        return backendVoidFinalizeTransactionPayloadDTO;
    }

    /**
     * Amount and currency are sent only as a pair. If either is missing, an empty payload is
     * returned, which leaves the amount to the backend.
     */
    public synchronized BackendCaptureTransactionPayloadDTO createCaptureTransactionPayloadDTOFromTransactionParameters(TransactionParameters transactionParameters) {
        BackendCaptureTransactionPayloadDTO backendCaptureTransactionPayloadDTO = new BackendCaptureTransactionPayloadDTO();
        if (transactionParameters.getAmount() != null && transactionParameters.getCurrency() != null) {
            backendCaptureTransactionPayloadDTO.setAmount(transactionParameters.getAmount());
            backendCaptureTransactionPayloadDTO.setCurrency(new CurrencyWrapper(transactionParameters.getCurrency()).getIsoCode());
        }
        return backendCaptureTransactionPayloadDTO;
    }

    /**
     * Follows the same all-or-nothing rule for amount and currency as the capture payload.
     */
    public synchronized BackendTipAdjustTransactionPayloadDTO createTipAdjustTransactionPayloadDTOFromTransactionParameters(TransactionParameters transactionParameters) {
        BackendTipAdjustTransactionPayloadDTO backendTipAdjustTransactionPayloadDTO = new BackendTipAdjustTransactionPayloadDTO();
        if (transactionParameters.getAmount() != null && transactionParameters.getCurrency() != null) {
            backendTipAdjustTransactionPayloadDTO.setAmount(transactionParameters.getAmount());
            backendTipAdjustTransactionPayloadDTO.setCurrency(new CurrencyWrapper(transactionParameters.getCurrency()).getIsoCode());
        }
        return backendTipAdjustTransactionPayloadDTO;
    }

    /**
     * The model string comes from the accessory type table, so MOCK or any type without an entry
     * yields whatever the table returns for it.
     */
    public BackendProvisionAccessoryPayloadDTO createProvisionAccessoryPayloadDTO(Accessory accessory) {
        BackendProvisionAccessoryPayloadDTO dto = new BackendProvisionAccessoryPayloadDTO();
        dto.setModel(createAccessoryTypeString(accessory.getType()));
        dto.setSerialNo(accessory.getAccessoryDetails().getSerialNumber());

        return dto;
    }

    /**
     * Snapshots the global Profiler into a metrics DTO: reference time, phone info and one trace
     * point per profiler item in profiler order. Accessory, transaction and provider blocks are
     * added only when the profiler holds them.
     */
    public synchronized BackendMetricsDTO createBackendMetricsDTO() {
        Profiler profiler = Profiler.getInstance();
        BackendMetricsDTO dto = new BackendMetricsDTO();
        dto.setReference(profiler.getReferenceTimestamp());
        dto.setPhone(profiler.getPhoneInfo());
        List<Profiler.ProfilerItem> items = profiler.getProfileItems();
        for (Profiler.ProfilerItem item : items) {
            // Category and action are sent by enum name; timepoint, error and info are copied as
            // the profiler item holds them.
            dto.addTracepoint(new BackendMetricsDTO.TracePoint(item.getCategory().name(), item.getAction().name(), item.getTimepoint(), item.getError(), item.getInfo()));
        }

        Accessory accessory = profiler.getAccessory();
        if (accessory != null) {
            // Here the accessory type is sent via toString, not through the accessory type table
            // used for transaction payloads.
            dto.setAccessory(new BackendMetricsDTO.Accessory(accessory.getAccessoryDetails().getSerialNumber(), accessory.getType().toString(), profiler.getAccessoryIdentifier()));
        }
        Transaction transaction = profiler.getTransaction();
        if (transaction != null) {
            dto.setTransaction(new BackendMetricsDTO.Transaction(transaction.getIdentifier(), transaction.getSessionIdentifier()));
        }
        ProviderOptions providerOptions = profiler.getProvider().getProviderOptions();
        if (providerOptions != null) {
            // The provider mode is sent via toString, together with the merchant identifier from
            // the same options.
            dto.setProvider(new BackendMetricsDTO.Provider(providerOptions.getProviderMode().toString(), providerOptions.getMerchantIdentifier()));
        }

        return dto;
    }

    /**
     * Reverses createReceiptDetailsFromDTO. The authorization code goes at the top level and the
     * four EMV fields into a new EMV entity. The receipt details must be non-null.
     */
    public synchronized BackendReceiptDetailsDTO createBackendReceiptDetailsDTO(EmvTransactionData receiptDetails) {
        BackendReceiptDetailsDTO dto = new BackendReceiptDetailsDTO();
        dto.setAuthorizationCode(receiptDetails.getAuthorizationCode());
        dto.setEmv(new BackendReceiptDetailsEntityDTO());
        dto.getEmv().setApplicationID(receiptDetails.getApplicationId());
        dto.getEmv().setApplicationLabel(receiptDetails.getApplicationLabel());
        dto.getEmv().setTransactionStatusInformation(receiptDetails.getTransactionStatusInformation());
        dto.getEmv().setTerminalVerificationResult(receiptDetails.getTerminalVerificationResult());
        return dto;
    }

    /**
     * Builds payment details for a void or finalize request. It sends the coarse verification
     * type, an optional signature, the masked track 2 and account, and either AAC or TC data
     * chosen by authorizationFinished.
     */
    public synchronized BackendPaymentDetailsDTO createBackendPaymentDetailsDTO(PaymentDetails paymentDetails, boolean authorizationFinished) {
        BackendPaymentDetailsDTO backendPaymentDetailsDTO = new BackendPaymentDetailsDTO();

        if (paymentDetails.getCustomerVerification() != null) {
            BackendCustomerVerificationDTO backendCustomerVerificationDTO = new BackendCustomerVerificationDTO();
            // The coarse verification table is used here, not the detailed one, so for example
            // CUSTOMER_DEVICE is sent as "SHOPPER_DEVICE".
            backendCustomerVerificationDTO.setType(paymentDetailsCustomerVerificationLookupTable.getValue(paymentDetails.getCustomerVerification()));
            backendPaymentDetailsDTO.setCustomerVerification(backendCustomerVerificationDTO);

            // A signature block is considered only for SIGNATURE and PIN_AND_SIGNATURE, the two
            // coarse values that involve a signature.
            if (paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.SIGNATURE) || paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE)) {
                BackendCustomerVerificationSignatureDTO backendCustomerVerificationSignatureDTO = new BackendCustomerVerificationSignatureDTO();
                PaymentDetailsSignatureWrapper wrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) paymentDetails);
                String imageString = null;

                if (wrapper.getSignature() != null) {
                    imageString = SignatureImageHelper.encodeSignatureImage(wrapper.getSignature(), SignatureImageHelper.NO_WRAP);
                }
                backendCustomerVerificationSignatureDTO.setImage(imageString);

                if (wrapper.getType() != PaymentDetailsSignatureWrapper.SignatureType.UNKNOWN) {
                    backendCustomerVerificationSignatureDTO.setType(wrapper.getType().name());
                }

                // The signature block is attached only when it holds an image or a known type, so
                // an empty signature block is never sent.
                if (backendCustomerVerificationSignatureDTO.getImage() != null || backendCustomerVerificationSignatureDTO.getType() != null) {
                    backendCustomerVerificationDTO.setSignature(backendCustomerVerificationSignatureDTO);
                }
            }
        }

        DefaultPaymentDetails details = (DefaultPaymentDetails) paymentDetails;

        // Chip sources read from IccInformation. Every other source, including manual and wallet,
        // is read through the magstripe wrapper, whose information may simply be null.
        if (details.sourceHasIccData()) {
            PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper(paymentDetails);
            if (wrapper.getIccInformation() != null) {
                backendPaymentDetailsDTO.setMaskedTrack2(wrapper.getIccInformation().getMaskedTrack2());
                backendPaymentDetailsDTO.setMaskedAccount(wrapper.getIccInformation().getMaskedAccountNumber());
            }
        } else {
            PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);
            if (wrapper.getMagstripeInformation() != null) {
                backendPaymentDetailsDTO.setMaskedTrack2(wrapper.getMagstripeInformation().getMaskedTrack2());
                backendPaymentDetailsDTO.setMaskedAccount(wrapper.getMagstripeInformation().getMaskedAccountNumber());
            }
        }

        PaymentDetailsIccWrapper information = new PaymentDetailsIccWrapper((DefaultPaymentDetails) paymentDetails);
        BackendPaymentDetailsIccDataDTO iccData = new BackendPaymentDetailsIccDataDTO();
        // When authorization is finished, the AAC is sent; otherwise the TC is sent. Only one of
        // the two is ever filled, and an empty ICC block is still attached when neither exists.
        if (authorizationFinished) {
            if (information.getDataAac() != null) {
                byte[] aacBytes;
                if ((aacBytes = TLVHelper.serializeFlatTlvObjects(information.getDataAac())) != null) {
                    iccData.setAac(ByteHelper.toHexShortString(aacBytes));
                }
            }
        } else {
            if (information.getDataTc() != null) {
                byte[] tcBytes;
                if ((tcBytes = TLVHelper.serializeFlatTlvObjects(information.getDataTc())) != null) {
                    iccData.setTc(ByteHelper.toHexShortString(tcBytes));
                }
            }

        }
        backendPaymentDetailsDTO.setIccData(iccData);
        return backendPaymentDetailsDTO;
    }

    /**
     * Converts the backend reader whitelist into accessories. A LinkedHashSet keeps the backend's
     * order, and a null list yields an empty set. Each reader's details block is read without a
     * null check, so the backend must send it for every reader.
     */
    public synchronized Set<WhitelistAccessory> createWhiteListAccessoriesFromBackendWhitelistReadersDTO(List<BackendWhiteListReaderDTO> readers) {
        Set<WhitelistAccessory> readerSet = new LinkedHashSet<WhitelistAccessory>();
        if (readers == null) {
            return readerSet;
        }
        for (BackendWhiteListReaderDTO reader : readers) {
            String readerId = reader.getIdentifier();
            String status = reader.getStatus();
            AccessoryType accessoryType = createAccessoryTypeFromString(reader.getModel());
            BackendWhiteListReaderDetailsDTO backendWhiteListReaderDetailsDTO = reader.getDetails();
            String serialNumber = backendWhiteListReaderDetailsDTO.getSerialNo();
            String transactionCounter = backendWhiteListReaderDetailsDTO.getTransactionCounter();
            // The fifth constructor argument is always null here; software, configuration and
            // firmware data are added afterwards through setters.
            WhitelistAccessory whiteListAccessory = new WhitelistAccessory(serialNumber, status, readerId, accessoryType, null, transactionCounter);

            if (backendWhiteListReaderDetailsDTO.getRequiredSoftware() != null) {
                // For software, a version is required before files are even considered.
                // Configuration and firmware below check the reverse: files must be present before
                // their version is set.
                if (backendWhiteListReaderDetailsDTO.getRequiredSoftware().getVersion() != null) {
                    whiteListAccessory.setSoftwareVersion(backendWhiteListReaderDetailsDTO.getRequiredSoftware().getVersion());
                    if (backendWhiteListReaderDetailsDTO.getRequiredSoftware().getFiles() != null) {
                        List<WhitelistAccessoryRequirement> requirements = createWhiteListAccessoryRequirementsFromBackendDTO(backendWhiteListReaderDetailsDTO.getRequiredSoftware().getFiles());
                        if (requirements != null) {
                            for (WhitelistAccessoryRequirement requirement : requirements) {
                                whiteListAccessory.addSoftwareRequirement(requirement);
                            }
                        }
                    }
                }
            }

            if (backendWhiteListReaderDetailsDTO.getRequiredConfiguration() != null) {
                if (backendWhiteListReaderDetailsDTO.getRequiredConfiguration().getFiles() != null) {
                    whiteListAccessory.setConfigurationVersion(backendWhiteListReaderDetailsDTO.getRequiredConfiguration().getVersion());
                    List<WhitelistAccessoryRequirement> requirements = createWhiteListAccessoryRequirementsFromBackendDTO(backendWhiteListReaderDetailsDTO.getRequiredConfiguration().getFiles());
                    if (requirements != null) {
                        for (WhitelistAccessoryRequirement requirement : requirements) {
                            whiteListAccessory.addConfigRequirement(requirement);
                        }
                    }
                }
            }

            if (backendWhiteListReaderDetailsDTO.getRequiredFirmware() != null) {
                if (backendWhiteListReaderDetailsDTO.getRequiredFirmware().getFiles() != null) {
                    whiteListAccessory.setFirmwareVersion(backendWhiteListReaderDetailsDTO.getRequiredFirmware().getVersion());
                    List<WhitelistAccessoryRequirement> requirements = createWhiteListAccessoryRequirementsFromBackendDTO(backendWhiteListReaderDetailsDTO.getRequiredFirmware().getFiles());
                    if (requirements != null) {
                        for (WhitelistAccessoryRequirement requirement : requirements) {
                            whiteListAccessory.addFirmwareRequirement(requirement);
                        }
                    }
                }
            }

            if (backendWhiteListReaderDetailsDTO.getTerminalIds() != null) {
                // Terminal IDs are re-keyed by scheme enum. A scheme string the container does not
                // know yields a null key, and since a HashMap holds one null key, several unknown
                // schemes leave only the last one's value.
                HashMap<PaymentDetailsScheme, String> terminalIdMap = new HashMap<PaymentDetailsScheme, String>();
                for (Map.Entry<String, String> entry : backendWhiteListReaderDetailsDTO.getTerminalIds().entrySet()) {
                    terminalIdMap.put(createPaymentDetailsSchemeFromString(entry.getKey()), entry.getValue());
                }
                whiteListAccessory.setTerminalIds(terminalIdMap);
            }

            // Encryption and update status strings fall back to UNKNOWN, and required encryption
            // to an empty set, so these three fields are always non-null.
            whiteListAccessory.setEncryptionStatus(createEncryptionStatusFromString(backendWhiteListReaderDetailsDTO.getEncryptionStatus()));
            whiteListAccessory.setUpdateStatus(createUpdateStatusFromString(backendWhiteListReaderDetailsDTO.getUpdateStatus()));
            whiteListAccessory.setRequiredEncryption(createRequiredEncryptionsFromStrings(backendWhiteListReaderDetailsDTO.getRequiredEncryption()));

            readerSet.add(whiteListAccessory);
        }
        return readerSet;
    }

    /**
     * Matches exact, case-sensitive names; "SRED", "PIN" and "GENERIC" are accepted and anything
     * else is dropped. A null list returns an empty set.
     */
    private EnumSet<WhitelistAccessory.RequiredEncryption> createRequiredEncryptionsFromStrings(List<String> requiredEncryptionStrings) {
        EnumSet<WhitelistAccessory.RequiredEncryption> set = EnumSet.noneOf(WhitelistAccessory.RequiredEncryption.class);
        if (requiredEncryptionStrings == null) {
            return set;
        }
        for (String s : requiredEncryptionStrings) {
            if (s.equals("SRED")) {
                set.add(WhitelistAccessory.RequiredEncryption.SRED);
            } else if (s.equals("PIN")) {
                set.add(WhitelistAccessory.RequiredEncryption.PIN);
            } else if (s.equals("GENERIC")) {
                set.add(WhitelistAccessory.RequiredEncryption.GENERIC);
            }
        }
        return set;
    }

    /**
     * Matching is case-insensitive: "ok" and "OK" both give OK. Null or any other string leaves
     * the UNKNOWN default.
     */
    public synchronized WhitelistAccessory.EncryptionStatus createEncryptionStatusFromString(String status) {
        WhitelistAccessory.EncryptionStatus encryptionStatus = WhitelistAccessory.EncryptionStatus.UNKNOWN;
        if(status == null) {
            encryptionStatus = WhitelistAccessory.EncryptionStatus.UNKNOWN;
        }else if ("OK".equalsIgnoreCase(status)) {
            encryptionStatus = WhitelistAccessory.EncryptionStatus.OK;
        } else if ("INVALID".equalsIgnoreCase(status)) {
            encryptionStatus = WhitelistAccessory.EncryptionStatus.INVALID;
        }
        return encryptionStatus;
    }

    /**
     * Reverses the encryption status parser. UNKNOWN maps to null, so an unknown status is omitted
     * from outgoing data rather than sent as a string.
     */
    public synchronized String createEncryptionStatusString(WhitelistAccessory.EncryptionStatus encryptionStatus) {
        switch (encryptionStatus)
        {
            case UNKNOWN:
                return null;
            case OK:
                return "OK";
            case INVALID:
                return "INVALID";
            default:
                return null;
        }
    }

    /**
     * Case-insensitive match onto the three known update statuses; null and any other string give
     * UNKNOWN, so the result is never null.
     */
    public synchronized WhitelistAccessory.UpdateStatus createUpdateStatusFromString(String stringValue) {
        if (stringValue == null) {
            return WhitelistAccessory.UpdateStatus.UNKNOWN;
        } else if ("INVALID".equalsIgnoreCase(stringValue)) {
            return WhitelistAccessory.UpdateStatus.INVALID;
        } else if ("DEVICE_PERFORMS_CHECK".equalsIgnoreCase(stringValue)) {
            return WhitelistAccessory.UpdateStatus.DEVICE_PERFORMS_CHECK;
        } else if ("OK".equalsIgnoreCase(stringValue)) {
            return WhitelistAccessory.UpdateStatus.OK;
        } else {
            return WhitelistAccessory.UpdateStatus.UNKNOWN;
        }
    }

    public synchronized AccessoryType createAccessoryTypeFromString(String accessoryType) {
        // Unlike the status parsers, no default is applied; the result is exactly what the
        // accessory type table returns for the string.
        return accessoryTypeLookupTable.getKey(accessoryType);
    }

    /**
     * Packs the wrapper's three certificates into one certificate object and adds the initial KSN
     * alongside it.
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
     * Decodes the generated key response. The HSM public key is passed through as is. SRED and PIN
     * keys are base64-decoded to bytes with their IKSN kept as strings, and terminal management
     * key and signature are decoded only when that block exists.
     */
    public synchronized AccessoryKeys createAccessoryKeysFromGenerateAccessoryServiceResponse(BackendGenerateKeysAccessoryServiceResponseDTO dto) {
        AccessoryKeys accessoryKeys = new AccessoryKeys();
        accessoryKeys.setHsmPublicKey(dto.getData().getHsmPublicKey());

        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn sred = dto.getData().getSred();
        if (sred != null) {
            accessoryKeys.setSredKey(Helper.decodeBase64AsBytes(sred.getKey()));
            // The IKSN is read again through dto.getData().getSred() rather than the local sred,
            // which refers to the same object.
            accessoryKeys.setSredIksn(dto.getData().getSred().getIksn());

            if (sred.getTerminalManagement() != null) {
                accessoryKeys.setSredTerminalManagementKey(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getKey()));
                accessoryKeys.setSredTerminalManagementSignature(Helper.decodeBase64AsBytes(sred.getTerminalManagement().getSignature()));
            }
        }

        BackendGenerateKeysAccessoryServiceResponseDTO.KeyIksn pin = dto.getData().getPin();
        if (pin != null) {
            accessoryKeys.setPinKey(Helper.decodeBase64AsBytes(pin.getKey()));
            accessoryKeys.setPinIksn(dto.getData().getPin().getIksn());

            if (pin.getTerminalManagement() != null) {
                accessoryKeys.setPinTerminalManagementKey(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getKey()));
                accessoryKeys.setPinTerminalManagementSignature(Helper.decodeBase64AsBytes(pin.getTerminalManagement().getSignature()));
            }
        }

        return accessoryKeys;
    }

    /**
     * Each named file in the response becomes an AccessoryFile with base64-decoded data, in the
     * map's iteration order. The files map must be present.
     */
    public synchronized AccessoryKeys createAccessoryKeysFromGetKeysAccessoryServiceResponse(BackendGetKeysAccessoryServiceResponseDTO dto) {
        AccessoryKeys accessoryKeys = new AccessoryKeys();
        List<AccessoryFile> files = new ArrayList<AccessoryFile>();

        for(Map.Entry<String, BackendAccessoryFileDTO> entry : dto.getData().getFiles().entrySet()) {
            String file = entry.getKey();
            byte[] data = Helper.decodeBase64AsBytes(entry.getValue().getData());
            files.add(new AccessoryFile(file, data));
        }
        accessoryKeys.setKeyFiles(files);

        return accessoryKeys;
    }

    public synchronized String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes code) {
        return transactionStatusDetailsCodesLookupTable.getValue(code);
    }

    public synchronized TransactionStatusDetailsCodes createTransactionStatusDetailsCodesFromString(String transactionStatusDetailsCode) {
        return transactionStatusDetailsCodesLookupTable.getKey(transactionStatusDetailsCode);
    }

    /**
     * "UNKNOWN" is matched before the scheme container, so it maps to the UNKNOWN constant. Any
     * other string the container cannot resolve returns null with a warning.
     */
    public synchronized PaymentDetailsScheme createPaymentDetailsSchemeFromString(String scheme) {
        if ("UNKNOWN".equals(scheme)) {
            return PaymentDetailsScheme.UNKNOWN;
        }

        PaymentDetailsScheme value = PaymentDetailsSchemesContainer.schemeForKey(scheme);
        if (value == null) {
            Log.w(TAG, "couldn't create PaymentDetailsScheme from " + scheme);
        }
        return value;
    }

    /**
     * UNKNOWN is special-cased to its literal string; otherwise the container supplies the key,
     * and a missing key is logged and returned as null.
     */
    public synchronized String createPaymentDetailsSchemeString(PaymentDetailsScheme paymentDetailsScheme) {
        if (PaymentDetailsScheme.UNKNOWN.equals(paymentDetailsScheme)) {
            return "UNKNOWN";
        }

        String scheme = new PaymentDetailsSchemesContainer(paymentDetailsScheme).getKey();
        if (scheme == null) {
            Log.w(TAG, "no string representation for PaymentDetailsScheme " + paymentDetailsScheme);
        }
        return scheme;
    }

    public synchronized Currency createCurrencyFromString(String isoCode) {
        // An unrecognised ISO code is logged but still returned as Currency.UNKNOWN rather than
        // rejected.
        Currency currency = Currency.fromString(isoCode);
        if (currency == Currency.UNKNOWN) {
            Log.w(TAG, "no appropriate Currency found for " + isoCode);
        }
        return currency;
    }

    /**
     * Maps the backend error code string to an SDK error type; every code not listed falls into
     * the default SERVER_ERROR branch. Only the authentication case carries the developer
     * description; all others carry the user-facing description.
     */
    public synchronized MposError createMposError(BackendErrorDTO backendError) {
        Log.d(TAG, "Creating MposError for backendError: " + backendError);
        switch (backendError.getError().getErrorCode()) {
            case "5001":
                return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, backendError.getError().getErrorDeveloperDescription());
            case "5176":
                return new DefaultMposError(ErrorType.SERVER_OFFLINE_BATCH_MALFORMED, backendError.getError().getErrorDescription());
            case "5030":
            case "5154":
                return new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, backendError.getError().getErrorDescription());
            case "5122":
                return new DefaultMposError(ErrorType.SERVER_UNKNOWN_USERNAME, backendError.getError().getErrorDescription());
            case "5522":
            case "5523":
            case "5525":
            case "5528":
            case "5532":
            case "5533":
            case "5534":
                return new DefaultMposError(ErrorType.TRANSACTION_ERROR, backendError.getError().getErrorDescription());
            case "5527":
            case "5529":
                return new DefaultMposError(ErrorType.TRANSACTION_DECLINED, backendError.getError().getErrorDescription());
            case "5211":
            case "5148":
                return new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, backendError.getError().getErrorDescription());
            case "5541":
                return new DefaultMposError(ErrorType.ACCESSORY_DEACTIVATED, backendError.getError().getErrorDescription());
            // These three codes are listed only for visibility; they share the default branch and
            // give the same SERVER_ERROR as any unlisted code.
            case "5100":
            case "5526":
            case "5530":
            default:
                return new DefaultMposError(ErrorType.SERVER_ERROR, backendError.getError().getErrorDescription());
        }
    }

    /**
     * Turns each named file into a requirement. Data and signature are base64-decoded to bytes.
     * The MD5 and SHA-256 digests are base64-decoded and stored as hex strings, each only when
     * decoding returns non-null.
     */
    public synchronized List<WhitelistAccessoryRequirement> createWhiteListAccessoryRequirementsFromBackendDTO(Map<String, BackendAccessoryFileDTO> files) {
        List<WhitelistAccessoryRequirement> requirements = new ArrayList<WhitelistAccessoryRequirement>();

        for (Map.Entry<String, BackendAccessoryFileDTO> entry : files.entrySet()) {
            WhitelistAccessoryRequirement requirement = new WhitelistAccessoryRequirement(entry.getKey());
            requirement.setData(Helper.decodeBase64AsBytes(entry.getValue().getData()));
            byte[] decoded = Helper.decodeBase64AsBytes(entry.getValue().getMd5());
            if (decoded != null) {
                requirement.setMd5(ByteHelper.toHexShortString(decoded));
            }
            decoded = Helper.decodeBase64AsBytes(entry.getValue().getSha256());
            if (decoded != null) {
                requirement.setSha256(ByteHelper.toHexShortString(decoded));
            }
            requirement.setSignature(Helper.decodeBase64AsBytes(entry.getValue().getSignature()));
            requirement.setVersion(entry.getValue().getVersion());

            requirements.add(requirement);
        }

        return requirements;
    }

    /**
     * Builds the processing options container. A null DTO returns an empty container rather than
     * null. Defaults are keyed by source, scheme options by scheme then source, and behaviours and
     * features are added as lists.
     */
    public synchronized ProcessingOptionsContainer createProcessingOptionsFromProcessingOptionsDTO(BackendProcessingOptionsDTO processingOptions) {
        ProcessingOptionsContainer internalProcessingOptions = new ProcessingOptionsContainer();
        if (processingOptions == null) {
            return internalProcessingOptions;
        }

        Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> defaults;
        if ((defaults = processingOptions.getDefaults()) != null) {
            PaymentDetailsSource paymentDetailsSource;
            for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> e : defaults.entrySet()) {
                // Default entries whose source string does not map to a known source are skipped.
                if ((paymentDetailsSource = createPaymentDetailsSourceFromString(e.getKey())) != null) {
                    internalProcessingOptions.putSourceOption(paymentDetailsSource, createProcessingOptionsFromBackendProcessingOptionsDTO(e.getValue()));
                }
            }
        }
        Map<String, Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> schemes;
        if ((schemes = processingOptions.getSchemes()) != null) {
            PaymentDetailsScheme paymentDetailsScheme;
            PaymentDetailsSource paymentDetailsSource;
            for (Map.Entry<String, Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO>> e : schemes.entrySet()) {
                // Unlike the defaults, scheme entries are stored even when the scheme or source
                // lookup yields null, so a null key can reach putSchemeSourceOption.
                paymentDetailsScheme = createPaymentDetailsSchemeFromString(e.getKey());
                Map<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> currSchemes = e.getValue();
                for (Map.Entry<String, BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO> entry : currSchemes.entrySet()) {
                    paymentDetailsSource = createPaymentDetailsSourceFromString(entry.getKey());
                    internalProcessingOptions.putSchemeSourceOption(paymentDetailsScheme, paymentDetailsSource, createProcessingOptionsFromBackendProcessingOptionsDTO(entry.getValue()));
                }
            }
        }

        if (processingOptions.getBehavior() != null) {
            List<String> behaviours = processingOptions.getBehavior();
            for (String behaviour : behaviours) {
                // Each behaviour string is converted and added directly. An unknown string is
                // logged by the converter and passed on as null.
                internalProcessingOptions.addAccessoryBehavior(createProcessingOptionsBehaviorFromString(behaviour));
            }
        }

        if (processingOptions.getFeatures() != null) {
            List<String> features = processingOptions.getFeatures();
            for (String feature : features) {
                ProcessingOption.Feature newFeature = createProcessingOptionsFeatureFromString(feature);
                // Unknown feature strings convert to null and are skipped, so only recognised
                // features reach the container.
                if (newFeature != null) {
                    internalProcessingOptions.addFeature(newFeature);
                }
            }
        }

        return internalProcessingOptions;
    }

    /**
     * Builds one per-source option. CVM and status are converted from strings, with null for
     * unknown values. The no-CVM limit is copied only when present, and the fallback block
     * supplies the default state and retry limit.
     */
    protected ProcessingOption createProcessingOptionsFromBackendProcessingOptionsDTO(BackendProcessingOptionsDTO.BackendProcessingOptionsSchemeDTO schemeDTO) {
        ProcessingOption internalProcessingOption = new ProcessingOption();
        internalProcessingOption.setCvm(createProcessingOptionsCVMFromString(schemeDTO.getCvm()));
        if (schemeDTO.getNoCvmLimit() != null) {
            internalProcessingOption.setAmount(schemeDTO.getNoCvmLimit());
        }
        internalProcessingOption.setState(createProcessingOptionsStatusFromString(schemeDTO.getStatus()));

        if (schemeDTO.getFallback() != null) {
            internalProcessingOption.setDefaultState(createProcessingOptionsStatusFromString(schemeDTO.getFallback().getStatus()));
            // The required retry count from the fallback block becomes the option's limit.
            internalProcessingOption.setLimit(schemeDTO.getFallback().getRequiredRetries());
        }
        return internalProcessingOption;
    }

    /**
     * Builds a receipt with eight fixed items always present. Tip and three DCC items are added
     * only when sent. The merchant, clearing and payment item lists are then appended in backend
     * order, and these three lists must be non-null.
     */
    public synchronized Receipt createReceiptFromBackendTransactionReceiptDTO(BackendTransactionReceiptDTO backendReceipt) {
        if (backendReceipt == null) {
            return null;
        }
        ReceiptImpl receipt = new ReceiptImpl();

        // The fixed items are placed under known keys here, whatever key their DTO carries; only
        // the three lists below resolve keys from the backend's own key strings.
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.RECEIPT_TYPE, backendReceipt.getReceiptType()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TRANSACTION_TYPE, backendReceipt.getTransactionType()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.IDENTIFIER, backendReceipt.getIdentifier()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, backendReceipt.getAmountAndCurrency()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DATE, backendReceipt.getDate()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.TIME, backendReceipt.getTime()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.STATUS_TEXT, backendReceipt.getStatusText()));
        receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.SUBJECT, backendReceipt.getSubject()));
        if (backendReceipt.getIncludedTipAmountAndCurrency() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, backendReceipt.getIncludedTipAmountAndCurrency()));
        }
        if (backendReceipt.getDccConversionRate() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DCC_CONVERSION_RATE, backendReceipt.getDccConversionRate()));
        }
        if (backendReceipt.getDccConvertedAmountAndCurrency() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY, backendReceipt.getDccConvertedAmountAndCurrency()));
        }
        if (backendReceipt.getDccDisclaimer() != null) {
            receipt.putLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey.DCC_DISCLAIMER, backendReceipt.getDccDisclaimer()));
        }

        for (BackendReceiptLineItemDTO lineItemDTO : backendReceipt.getMerchantDetails()) {
            // Backend keys are camel-case strings such as "MerchantDetailsCity". Keys missing from
            // the table become ReceiptLineItemKey.UNKNOWN, so such items are kept, not dropped.
            ReceiptLineItemKey key = createReceiptLineItemKeyFromBackendKey(lineItemDTO.getKey());
            receipt.addMerchantLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(key, lineItemDTO));
        }
        for (BackendReceiptLineItemDTO lineItemDTO : backendReceipt.getClearingDetails()) {
            ReceiptLineItemKey key = createReceiptLineItemKeyFromBackendKey(lineItemDTO.getKey());
            receipt.addClearingLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(key, lineItemDTO));
        }
        for (BackendReceiptLineItemDTO lineItemDTO : backendReceipt.getPaymentDetails()) {
            ReceiptLineItemKey key = createReceiptLineItemKeyFromBackendKey(lineItemDTO.getKey());
            receipt.addPaymentLineItem(createReceiptLineItemFromBackendReceiptLineItemDTO(key, lineItemDTO));
        }
        receipt.setSignatureLineRequired(backendReceipt.isSignatureLineRequired());
        receipt.setTipLineRequired(backendReceipt.isTipLineRequired());

        return receipt;
    }

    /**
     * A missing label or value becomes an empty string, so every line item has non-null text. The
     * DTO itself must be non-null, which is why the optional items above are checked first.
     */
    private ReceiptLineItem createReceiptLineItemFromBackendReceiptLineItemDTO(ReceiptLineItemKey key, BackendReceiptLineItemDTO backendLineItem) {
        String label = backendLineItem.getLabel() == null ? "" : backendLineItem.getLabel();
        String value = backendLineItem.getValue() == null ? "" : backendLineItem.getValue();
        return new ReceiptLineItemImpl(key, label, value);
    }

    /**
     * Returns the logging access token from the embedded block, or null when either the block or
     * its logging part is missing.
     */
    public String createAccessTokenFromResponseEmbeddedDTO(BackendTransactionResponseEmbeddedDTO embeddedDTO) {
        if (embeddedDTO != null) {
            if (embeddedDTO.getLogging() != null) {
                return embeddedDTO.getLogging().getAccessToken();
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on "ALLOWED" and "BLOCKED"; null and every other string yield
     * null.
     */
    public ProcessingOption.AccessState createProcessingOptionsStatusFromString(String status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case "ALLOWED":
                return ProcessingOption.AccessState.ALLOWED;
            case "BLOCKED":
                return ProcessingOption.AccessState.BLOCKED;
            default:
                return null;
        }
    }

    /**
     * Reverses the access state parser, with null in and null out.
     */
    public String createProcessingOptionsStatusString(ProcessingOption.AccessState states) {
        if (states == null) {
            return null;
        }
        switch (states) {
            case ALLOWED:
                return "ALLOWED";
            case BLOCKED:
                return "BLOCKED";
            default:
                return null;
        }
    }


    /**
     * Parses a CVM string. Null returns null quietly, while an unrecognised non-null string is
     * logged before returning null.
     */
    public ProcessingOption.CvmType createProcessingOptionsCVMFromString(String cmv) {
        if (cmv == null) {
            return null;
        }
        switch (cmv) {
            case "NONE":
                return ProcessingOption.CvmType.NONE;
            case "SIGNATURE":
                return ProcessingOption.CvmType.SIGNATURE;
            case "PIN":
                return ProcessingOption.CvmType.PIN;
            case "DEFAULT":
                return ProcessingOption.CvmType.DEFAULT;
            default:
                Log.w(TAG, "No appropriate cmv found for string=" + cmv);
                return null;
        }
    }

    /**
     * Reverse of the CVM parser, logging any constant that has no string.
     */
    public String createProcessingOptionsCVMString(ProcessingOption.CvmType cvm) {
        if (cvm == null) {
            return null;
        }
        switch (cvm) {
            case NONE:
                return "NONE";
            case SIGNATURE:
                return "SIGNATURE";
            case PIN:
                return "PIN";
            case DEFAULT:
                return "DEFAULT";
            default:
                Log.w(TAG, "No appropriate string found for cvm=" + cvm);
                return null;
        }
    }

    /**
     * The switch dereferences the string, so a null behaviour throws NullPointerException; callers
     * must pass non-null. Unknown strings are logged and give null.
     */
    public ProcessingOption.AccessoryBehavior createProcessingOptionsBehaviorFromString(String behavior) {
        switch (behavior) {
            case "NFC_ENABLE_REQUIRES_INTERACTION":
                return ProcessingOption.AccessoryBehavior.NFC_ENABLE_REQUIRES_INTERACTION;
            case "NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD":
                return ProcessingOption.AccessoryBehavior.NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD;
            case "QUICK_CHIP":
                return ProcessingOption.AccessoryBehavior.QUICK_CHIP;
            case "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT":
                return ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT;
            case "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER":
                return ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER;
            default:
                Log.w(TAG, "No appropriate processing options behavior found for string: " + behavior);
                return null;
        }
    }

    public String createProcessingOptionsBehaviorString(ProcessingOption.AccessoryBehavior behavior) {
        // Switching on a null enum throws NullPointerException, so callers must pass a non-null
        // behaviour.
        switch (behavior) {
            case NFC_ENABLE_REQUIRES_INTERACTION:
                return "NFC_ENABLE_REQUIRES_INTERACTION";
            case NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD:
                return "NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD";
            case QUICK_CHIP:
                return "QUICK_CHIP";
            case US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT:
                return "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT";
            case US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER:
                return "US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER";
            default:
                Log.w(TAG, "No appropriate processing options string found for behaviour: " + behavior);
                return null;
        }
    }

    /**
     * The backend names carry a "FEATURE_" prefix with different wording. For example,
     * "FEATURE_OFFLINE_PROCESSING" maps to OFFLINE_TRANSACTION_PROCESSING. Null or unknown strings
     * give null.
     */
    public ProcessingOption.Feature createProcessingOptionsFeatureFromString(String feature) {
        if(feature == null) {
            return null;
        }
        switch (feature) {
            case "FEATURE_ON_DEVICE_TIPPING":
                return ProcessingOption.Feature.TIPPING;
            case "FEATURE_ON_DEVICE_READ_LOYALTY_CARD":
                return ProcessingOption.Feature.READ_LOYALTY_CARD;
            case "FEATURE_OFFLINE_PROCESSING":
                return ProcessingOption.Feature.OFFLINE_TRANSACTION_PROCESSING;
            default:
                return null;
        }
    }

    public String createProcessingOptionsFeatureString(ProcessingOption.Feature feature) {
        // Switching on a null feature throws NullPointerException; constants without a mapping
        // return null.
        switch(feature) {
            case TIPPING:
                return "FEATURE_ON_DEVICE_TIPPING";
            case READ_LOYALTY_CARD:
                return "FEATURE_ON_DEVICE_READ_LOYALTY_CARD";
            case OFFLINE_TRANSACTION_PROCESSING:
                return "FEATURE_OFFLINE_PROCESSING";
            default:
                return null;

        }
    }

    /**
     * Many wire strings differ from the enum names, so the table is the only safe way to
     * translate. For example, INITIALIZED_AT_SERVER is "INITIALIZED_SERVER" and
     * DECLINED_INVALID_TERMINAL_CONFIGURATION is "DECLINED_INVALID_TERMINAL_CONFIG".
     */
    void initTransactionStatusDetailsCodesLookupTable() {
        transactionStatusDetailsCodesLookupTable = new BidirectionalMap<TransactionStatusDetailsCodes, String>();
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.NONE, "NONE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_SERVER, "INITIALIZED_SERVER");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR, "INITIALIZED_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT, "INITIALIZED_TRANSACTION_REPLACED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_EXECUTION, "PENDING_WAITING_FOR_EXECUTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_WAITING_FOR_PROCESSOR, "PENDING_WAITING_FOR_PROCESSOR");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION, "PENDING_WAITING_FOR_FINALIZATION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.APPROVED, "APPROVED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION, "ACCEPTED_WAITING_FOR_SUBMISSION");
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
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_DUPLICATE_TRANSACTION, "DECLINED_DUPLICATE_TRANSACTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_INVALID_WORKFLOW, "DECLINED_INVALID_WORKFLOW");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_CARD_EXPIRED, "DECLINED_PROCESSOR_CARD_EXPIRED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE, "DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED, "DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.DECLINED_AMOUNT_EXCEEDS_LIMIT, "DECLINED_AMOUNT_EXCEEDS_LIMIT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_REMOVED_CARD, "ABORTED_SHOPPER_REMOVED_CARD");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_SHOPPER_ABORTED, "ABORTED_SHOPPER_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_MERCHANT_ABORTED, "ABORTED_MERCHANT_ABORTED");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ABORTED_PRESENT_CARD_TIMED_OUT, "ABORTED_PRESENT_CARD_TIMED_OUT");
        // The processor error codes reorder words on the wire. For example,
        // ERROR_INVALID_PROCESSOR_FORMAT becomes "ERROR_PROCESSOR_INVALID_FORMAT", so a renamed
        // enum must keep its string here.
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
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_MALFORMED_REQUEST, "ERROR_SERVER_MALFORMED_REQUEST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION_TYPE, "ERROR_SERVER_INVALID_TRANSACTION_TYPE");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION_STATUS, "ERROR_SERVER_INVALID_TRANSACTION_STATUS");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_REFUND_AMOUNT, "ERROR_SERVER_INVALID_REFUND_AMOUNT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SERVER_INVALID_TRANSACTION, "ERROR_SERVER_INVALID_TRANSACTION");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW, "ERROR_TRANSACTION_PENDING_MANUAL_REVIEW");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_TRANSACTION_UNABLE_TO_PERSIST, "ERROR_TRANSACTION_UNABLE_TO_PERSIST");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_SESSION_TIMEOUT, "ERROR_SESSION_TIMEOUT");
        transactionStatusDetailsCodesLookupTable.put(TransactionStatusDetailsCodes.ERROR_APPROVED_OFFLINE, "ERROR_APPROVED_OFFLINE");
    }

    /**
     * The five transaction types use their enum names as wire strings; a type not listed here has
     * no string and no parse.
     */
    void initTransactionTypeLookupTable() {
        transactionTypeLookupTable = new BidirectionalMap<TransactionType, String>();
        transactionTypeLookupTable.put(TransactionType.UNKNOWN, "UNKNOWN");
        transactionTypeLookupTable.put(TransactionType.CHARGE, "CHARGE");
        transactionTypeLookupTable.put(TransactionType.REFUND, "REFUND");
        transactionTypeLookupTable.put(TransactionType.PREAUTHORIZE, "PREAUTHORIZE");
        transactionTypeLookupTable.put(TransactionType.CREDIT, "CREDIT");
    }

    /**
     * Transaction status strings equal the enum names; this table drives both transaction and
     * refund transaction status parsing.
     */
    void initTransactionStatusLookupTable() {
        transactionStatusLookupTable = new BidirectionalMap<TransactionStatus, String>();
        transactionStatusLookupTable.put(TransactionStatus.UNKNOWN, "UNKNOWN");
        transactionStatusLookupTable.put(TransactionStatus.INITIALIZED, "INITIALIZED");
        transactionStatusLookupTable.put(TransactionStatus.PENDING, "PENDING");
        transactionStatusLookupTable.put(TransactionStatus.ACCEPTED, "ACCEPTED");
        transactionStatusLookupTable.put(TransactionStatus.APPROVED, "APPROVED");
        transactionStatusLookupTable.put(TransactionStatus.DECLINED, "DECLINED");
        transactionStatusLookupTable.put(TransactionStatus.ERROR, "ERROR");
        transactionStatusLookupTable.put(TransactionStatus.ABORTED, "ABORTED");

    }

    /**
     * Only the four refund statuses listed here can be parsed or written.
     */
    void initRefundDetailsStatusLookupTable() {
        refundDetailsStatusStringLookupTable = new BidirectionalMap<RefundDetailsStatus, String>();
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.NON_REFUNDABLE, "NON_REFUNDABLE");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL, "REFUNDABLE_PARTIAL_AND_FULL");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDABLE_FULL_ONLY, "REFUNDABLE_FULL_ONLY");
        refundDetailsStatusStringLookupTable.put(RefundDetailsStatus.REFUNDED, "REFUNDED");
    }

    /**
     * The three refund processes used by createRefundDetailsProcesses; strings outside these are
     * skipped there.
     */
    void initRefundProcessLookupTable() {
        refundDetailsProcessLookupTable = new BidirectionalMap<RefundDetailsProcess, String>();
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.ANY_CARD, "ANY_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.WITHOUT_CARD, "WITHOUT_CARD");
        refundDetailsProcessLookupTable.put(RefundDetailsProcess.SAME_CARD, "SAME_CARD");
    }

    /**
     * CUSTOMER_DEVICE is written as "SHOPPER_DEVICE" in this coarse table, while the detailed
     * table uses "CUSTOMER_DEVICE". The two-stage parser therefore accepts both spellings.
     */
    void initPaymentDetailsCostumerVerificationLookupTable() {
        paymentDetailsCustomerVerificationLookupTable = new BidirectionalMap<PaymentDetailsCustomerVerification, String>();
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.UNKNOWN, "UNKNOWN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.NONE, "NONE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.SIGNATURE, "SIGNATURE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN, "PIN");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE, "PIN_AND_SIGNATURE");
        paymentDetailsCustomerVerificationLookupTable.put(PaymentDetailsCustomerVerification.CUSTOMER_DEVICE, "SHOPPER_DEVICE");
    }

    /**
     * Magstripe sources use shortened wire names: MAGNETIC_STRIPE is "MAGSTRIPE" and
     * MAGNETIC_STRIPE_FALLBACK is "MAGSTRIPE_AS_FALLBACK".
     */
    void initPaymentDetailsSourceLookupTable() {
        paymentDetailsSourceLookupTable = new BidirectionalMap<PaymentDetailsSource, String>();
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.UNKNOWN, "UNKNOWN");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.ICC, "ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE, "MAGSTRIPE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK, "MAGSTRIPE_AS_FALLBACK");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.MANUAL, "MANUAL");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_ICC, "NFC_ICC");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.NFC_MAGSTRIPE, "NFC_MAGSTRIPE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.BARCODE, "BARCODE");
        paymentDetailsSourceLookupTable.put(PaymentDetailsSource.QR_CODE, "QR_CODE");
    }

    /**
     * Fallback reasons sent in the magstripe card-present data; UNKNOWN is never sent because the
     * caller filters it out.
     */
    void initPaymentDetailsFallbackReasonLookupTable() {
        paymentDetailsFallbackReasonLookupTable = new BidirectionalMap<PaymentDetailsFallbackReason, String>();
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.UNKNOWN, "UNKNOWN");
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.CARD_ERROR, "CARD_ERROR");
        paymentDetailsFallbackReasonLookupTable.put(PaymentDetailsFallbackReason.CARD_NO_MATCHING_APPLICATION, "CARD_NO_MATCHING_APPLICATION");
    }

    /**
     * Reader models use their enum names as wire strings. MOCK is deliberately absent, which is
     * why reader payloads special-case it.
     */
    void initAccessoryTypeLookupTable() {
        accessoryTypeLookupTable = new BidirectionalMap<AccessoryType, String>();
        accessoryTypeLookupTable.put(AccessoryType.UNKNOWN, "UNKNOWN");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_SHUTTLE, "MIURA_SHUTTLE");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M007, "MIURA_M007");
        accessoryTypeLookupTable.put(AccessoryType.MIURA_M010, "MIURA_M010");

        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E105, "VERIFONE_E105");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E355, "VERIFONE_E355");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E315_VIPA, "VERIFONE_E315_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E335_VIPA, "VERIFONE_E335_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E355_VIPA, "VERIFONE_E355_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_E265_VIPA, "VERIFONE_E265_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX820_VIPA, "VERIFONE_VX820_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX690_VIPA, "VERIFONE_VX690_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX680_VIPA, "VERIFONE_VX680_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.VERIFONE_VX675_VIPA, "VERIFONE_VX675_VIPA");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_CHIPPER, "BBPOS_CHIPPER");
        accessoryTypeLookupTable.put(AccessoryType.BBPOS_WISEPAD, "BBPOS_WISEPAD");
    }

    /**
     * Receipt keys use camel-case strings matching the backend's line item keys. Only the
     * merchant, clearing and payment lists are resolved through this table.
     */
    void initReceiptLineItemKeyLookupTable() {
        receiptLineItemKeyLookupTable = new BidirectionalMap<ReceiptLineItemKey, String>();
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.RECEIPT_TYPE, "ReceiptType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.TRANSACTION_TYPE, "TransactionType");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.SUBJECT, "Subject");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.IDENTIFIER, "Identifier");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "AmountAndCurrency");
        receiptLineItemKeyLookupTable.put(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, "IncludedTipAmountAndCurrency");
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

    /**
     * Refund transaction codes are parsed only when a refund DTO carries type details with a code.
     */
    void initRefundTransactionCodeLookupTable() {
        refundTransactionCodeLookupTable = new BidirectionalMap<RefundTransactionCode, String>();
        refundTransactionCodeLookupTable.put(RefundTransactionCode.UNKNOWN, "UNKNOWN");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.PARTIAL_CAPTURE, "PARTIAL_CAPTURE");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_AFTER_CLEARING, "REFUND_AFTER_CLEARING");
        refundTransactionCodeLookupTable.put(RefundTransactionCode.REFUND_BEFORE_CLEARING, "REFUND_BEFORE_CLEARING");
    }

    /**
     * Only the two routes exist. A missing route string never reaches this table, because the
     * caller defaults it to INTERNAL first.
     */
    private void initExecuteRouteLookupTable() {
        executeRouteLookupTable = new BidirectionalMap<TransactionExecuteRoute, String>();
        executeRouteLookupTable.put(TransactionExecuteRoute.EXTERNAL, "EXTERNAL");
        executeRouteLookupTable.put(TransactionExecuteRoute.INTERNAL, "INTERNAL");
    }

    /**
     * The detailed verification table, consulted first by
     * createCustomerVerificationDetailedFromDTOString and used alone when sending the verification
     * method.
     */
    private void initCustomerVerificationDetailedLookupTable() {
        customerVerificationDetailedLookupTable = new BidirectionalMap<PaymentDetailsCustomerVerificationDetailed, String>();
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.UNKNOWN, "UNKNOWN");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.NONE, "NONE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.SIGNATURE, "SIGNATURE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE, "PIN_ONLINE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED, "PIN_OFFLINE_ENCIPHERED");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE, "PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT, "PIN_OFFLINE_PLAINTEXT");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE, "PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE");
        customerVerificationDetailedLookupTable.put(PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE, "CUSTOMER_DEVICE");
    }

    /**
     * Tip adjust statuses use their enum names as strings.
     */
    private void initTipAdjustStatusLookupTable() {
        tipAdjustStatusLookupTable = new BidirectionalMap<TipAdjustStatus, String>();
        tipAdjustStatusLookupTable.put(TipAdjustStatus.UNKNOWN, "UNKNOWN");
        tipAdjustStatusLookupTable.put(TipAdjustStatus.ADJUSTABLE, "ADJUSTABLE");
        tipAdjustStatusLookupTable.put(TipAdjustStatus.NOT_ADJUSTABLE, "NOT_ADJUSTABLE");
        tipAdjustStatusLookupTable.put(TipAdjustStatus.ADJUSTED, "ADJUSTED");
    }

    /**
     * Gives the wire string for a source, such as "MAGSTRIPE_AS_FALLBACK" for
     * MAGNETIC_STRIPE_FALLBACK.
     */
    public String createPaymentDetailsSourceString(PaymentDetailsSource source) {
        return paymentDetailsSourceLookupTable.getValue(source);
    }

    public PaymentDetailsSource createPaymentDetailsSourceFromString(String source) {
        return paymentDetailsSourceLookupTable.getKey(source);
    }

    public PaymentDetailsCustomerVerification createCustomerVerificationFromString(String type) {
        return paymentDetailsCustomerVerificationLookupTable.getKey(type);
    }

    public String createCustomerVerificationString(PaymentDetailsCustomerVerification customerVerification) {
        return paymentDetailsCustomerVerificationLookupTable.getValue(customerVerification);
    }

    public String createPaymentDetailsFallbackReasonString(PaymentDetailsFallbackReason paymentDetailsFallbackReason) {
        return paymentDetailsFallbackReasonLookupTable.getValue(paymentDetailsFallbackReason);
    }

    public PaymentDetailsFallbackReason createPaymentDetailsFallbackReasonFromString(String paymentDetailsFallbackReason) {
        return paymentDetailsFallbackReasonLookupTable.getKey(paymentDetailsFallbackReason);
    }

    public String createTransactionTypeString(TransactionType transactionType) {
        // Used where only the type's wire string is needed; registration payloads read the same
        // table directly.
        return transactionTypeLookupTable.getValue(transactionType);
    }

    public TransactionType createTransactionTypeFromString(String type) {
        return transactionTypeLookupTable.getKey(type);
    }

    public String createAccessoryTypeString(AccessoryType type) {
        return accessoryTypeLookupTable.getValue(type);
    }

    public TransactionExecuteRoute createTransactionExecuteRouteFromString(String executeRoute) {
        return executeRouteLookupTable.getKey(executeRoute);
    }

    public String createTransactionExecuteRouteString(TransactionExecuteRoute executeRoute) {
        return executeRouteLookupTable.getValue(executeRoute);
    }

    public String createPaymentDetailsCustomerVerificationDetailedString(PaymentDetailsCustomerVerificationDetailed cvmDetailed) {
        return customerVerificationDetailedLookupTable.getValue(cvmDetailed);
    }

    public PaymentDetailsCustomerVerificationDetailed createPaymentDetailsCustomerVerificationDetailedFromString(String cvmDetailed) {
        // Parses only the detailed spellings; coarse-only strings such as "SHOPPER_DEVICE" need
        // createCustomerVerificationDetailedFromDTOString instead.
        return customerVerificationDetailedLookupTable.getKey(cvmDetailed);
    }

    public String createRefundDetailsStatusString(RefundDetailsStatus refundDetailsStatus) {
        return refundDetailsStatusStringLookupTable.getValue(refundDetailsStatus);
    }

    public RefundDetailsStatus createRefundDetailsStatusFromString(String refundDetailsStatus) {
        return refundDetailsStatusStringLookupTable.getKey(refundDetailsStatus);
    }

    /**
     * Unknown or null backend keys map to ReceiptLineItemKey.UNKNOWN, so receipt building never
     * stores a null key.
     */
    public ReceiptLineItemKey createReceiptLineItemKeyFromBackendKey(String backendKey) {
        ReceiptLineItemKey key = receiptLineItemKeyLookupTable.getKey(backendKey);
        return key != null ? key : ReceiptLineItemKey.UNKNOWN;
    }

    /**
     * Keys without a table entry, including UNKNOWN itself, are written as the literal "UNKNOWN".
     */
    public String createReceiptLineItemKeyString(ReceiptLineItemKey key) {
        String s = receiptLineItemKeyLookupTable.getValue(key);
        return s != null ? s : "UNKNOWN";
    }

    /**
     * Private because only refund transaction conversion needs it; the result is the table's
     * answer for the code string.
     */
    private RefundTransactionCode createRefundTransactionCodeFromString(String code) {
        return refundTransactionCodeLookupTable.getKey(code);
    }

    /**
     * Used by transaction details parsing; no default is applied, so the result is exactly what
     * the tip status table returns.
     */
    public TipAdjustStatus createTipAdjustStatusFromString(String status) {
        return tipAdjustStatusLookupTable.getKey(status);
    }

    public String createTipAdjustString(TipAdjustStatus tipAdjustStatus) {
        return tipAdjustStatusLookupTable.getValue(tipAdjustStatus);
    }
}
