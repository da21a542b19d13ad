/*
 * Sends a card payment as a URL-encoded form to a session-specific "frontend/ExecutePayment" path
 * and turns the HTML-like reply into a BackendExecuteTransactionResponseDTO. The constructor calls
 * addPaymentParams, which reads the transaction's scheme, card-entry data, flags and accessory
 * plus the whitelist entry, and writes each value through putParam into formParams. execute posts
 * that map. This object is registered as its own callback: onSuccess pulls a URL-encoded JSON body
 * out of a "URL=" fragment, decodes and maps it, and hands the DTO to responseCallback. Every
 * failure passes through onError to the same callback.
 */
package io.mpos.backend.transaction;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.BasicRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class ExecutePaymentService extends BasicRequest implements ResponseCallback<String> {

    ProviderMode providerMode;

    /**
     * Keys are the backend's dotted parameter names. The map is filled during construction, and
     * putParam is public, so extra entries must be added before execute runs.
     */
    Map<String, String> formParams = new HashMap<>();

    /**
     * The final receiver of either the parsed DTO or an error. The raw response string never
     * reaches it.
     */
    ResponseCallback<BackendExecuteTransactionResponseDTO> responseCallback;

    public ExecutePaymentService(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderMode mode, WhitelistAccessory  whitelistAccessory, ResponseCallback responseCallback, Transaction transaction) {
        // A null callback goes to the superclass because the field is overwritten right after with
        // this instance.
        super(deviceInformation, providerUrls, mode, null);
        // responseCallback receives either a parsed DTO or an error, never the raw string.
        this.callback = this; //Now we wrap the callback into an ExecutePaymentService first. It will call @responseCallback as designated
        this.responseCallback = responseCallback;
        this.providerMode = mode;

        // The session identifier comes from the transaction's processing details and is appended
        // as a ";jsessionid=" path parameter, not as a query parameter.
        setPath("frontend/ExecutePayment;jsessionid=" + transaction.getProcessingDetails().getSessionIdentifier());

        // Parameters are captured from the transaction's state at construction, so later changes
        // to the transaction are not sent.
        addPaymentParams(whitelistAccessory, transaction);
    }

    @Override
    public void execute() {
        postForm(getUrl(), formParams);
    }

    @Override
    public void onSuccess(AbstractRequest abstractHttpRequest, String responseString) {
        // A null body counts as an invalid server response and is routed through onError, like
        // every other failure below.
        if(responseString == null) {
            MposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No response received!");
            onError(this, error);
            return;
        }
        //The URL-encoded JSON body follows the first '=' after "URL=" and ends at the next quote
        String searchNeedle = "URL=";
        String extractedBodyString = null;
        // The three indexes are each searched from the position just after "URL=". With "a
        // URL=p?d=xyz\"" the needle is at 2, the '=' at 9 and the quote at 13, so the extracted
        // body is "xyz".
        int searchNeedleIndex = responseString.indexOf(searchNeedle);
        int equalsIndex = responseString.indexOf("=", searchNeedleIndex + searchNeedle.length());

        int endSearchNeedleIndex = responseString.indexOf("\"", searchNeedleIndex + searchNeedle.length() + 1);
        // Extraction happens only when the needle exists past position 0, an '=' follows it, and a
        // quote follows that '='. Any other layout leaves the body null.
        if(searchNeedleIndex > 0 && equalsIndex > searchNeedleIndex && endSearchNeedleIndex > equalsIndex) {
            extractedBodyString = responseString.substring(equalsIndex + 1, endSearchNeedleIndex);
        }
        if(extractedBodyString == null) {
            MposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response: "+responseString);
            onError(this, error);
            return;
        }

        BackendExecuteTransactionResponseDTO executeTransactionResponseDTO = null;
        try {
            // The body is URL-decoded as UTF-8 before parsing, for example "%7B%7D" becomes "{}".
            String decodedBody = URLDecoder.decode(extractedBodyString, "utf-8");
            BackendObjectMapper mapper = new BackendObjectMapper();
            Log.t("ExecuteTransactionRouteExternalService", "Execute JSON: " + decodedBody);
            // Any exception from decoding or mapping is caught below and reported with the full
            // raw response and the exception attached.
            executeTransactionResponseDTO = mapper.readValue(decodedBody, BackendExecuteTransactionResponseDTO.class);
        } catch (Exception e) {
            MposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response:"+responseString+ " Exception thrown " + e.getLocalizedMessage());
            ((DefaultMposError)error).add(e);
            onError(this, error);
            return;
        }
        // A mapper result of null, for example from a JSON "null" body, is reported separately
        // from a parse exception.
        if(executeTransactionResponseDTO == null) {
            MposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Could not parse server response:" +responseString);
            onError(this, error);
        }
        else {
            responseCallback.onSuccess(this, executeTransactionResponseDTO);
        }
    }

    @Override
    public void onError(AbstractRequest abstractHttpRequest, MposError error) {
        // Every error, including the ones raised in onSuccess, reaches responseCallback with this
        // request as source, whatever request was passed in.
        responseCallback.onError(this, error);
    }

    /**
     * Fills formParams from the transaction and the whitelist entry. It casts the transaction to
     * DefaultTransaction and its payment details to DefaultPaymentDetails, so other
     * implementations throw ClassCastException here.
     */
    protected void addPaymentParams(WhitelistAccessory whitelistAccessory, Transaction transaction) {
        // For an UNKNOWN scheme no parameters are added at all, and execute then posts an empty
        // form.
        if(PaymentDetailsScheme.UNKNOWN.equals(transaction.getPaymentDetails().getScheme())) {
            return;
        }

        DTOConversionHelper helper = new DTOConversionHelper();

        PaymentDetailsScheme scheme = transaction.getPaymentDetails().getScheme();

        putParam("ACCOUNT.POS.TRANSACTION_SOURCE", "POS");
        // The brand and the later PAYMENT.CODE both come from PaymentDetailsSchemesContainer for
        // this scheme, and each uses "__" when the container has no value.
        putParam("ACCOUNT.BRAND", brandOf(scheme));

        putParam("CRITERION.transaction.paymentDetails.scheme", transaction.getPaymentDetails().getScheme().name());
        // The detailed CVM is mapped by cvmCode, so UNKNOWN and unmapped methods become an empty
        // string here.
        putParam("CRITERION.transaction.paymentDetails.cvm", cvmCode(((DefaultPaymentDetails)transaction.getPaymentDetails()).getCustomerVerificationDetailed()));

        // Entry mode and the source criterion below use the same helper string for the payment
        // details source.
        putParam("ACCOUNT.POS.ENTRY_MODE", helper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
        // The override type, when not UNKNOWN, replaces the transaction type in the code. See
        // transactionCode.
        putParam("PAYMENT.CODE", transactionCode(transaction.getPaymentDetails().getScheme(), transaction.getType(), ((DefaultTransaction) transaction).getInternalTypeOverride()));

        putParam("CRITERION.transaction.paymentDetails.source", helper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));

        DefaultTransaction defaultTransaction = (DefaultTransaction)transaction;
        // The offline-authorization flag is added only for offline approvals. Otherwise the key is
        // absent, not "FALSE".
        if(TransactionFlags.ApprovalType.OFFLINE == defaultTransaction.getFlags().getApprovalType()) {
            putParam("PROCESSING.POS.OFFLINE_AUTHORIZATION", "TRUE");
        }

        // The version criteria are optional and are skipped rather than sent empty when the
        // whitelist entry lacks them.
        if (whitelistAccessory.getSoftwareVersion() != null) {
            putParam("CRITERION.terminal.softwareVersion", whitelistAccessory.getSoftwareVersion());
        }
        if (whitelistAccessory.getConfigurationVersion() != null) {
            putParam("CRITERION.terminal.configurationVersion", whitelistAccessory.getConfigurationVersion());
        }
        
        // The terminal ID is looked up per scheme, so one whitelist entry can yield different IDs
        // for different card schemes.
        String terminalId = whitelistAccessory.getTerminalId(scheme);
        if (terminalId != null) {
            putParam("ACCOUNT.POS.TERMINAL_ID", terminalId);
        }

        putParam("CONTACT.EMAIL", "dev.null@payments.example");
        putParam("CRITERION.sdkVersion", getUserAgent());
        
        Accessory accessory = defaultTransaction.getAccessory();
        
        // The accessory's serial number is sent twice, as the terminal serial criterion and as the
        // device ID.
        putParam("CRITERION.terminal.serialNumber", accessory.getAccessoryDetails().getSerialNumber());
        putParam("CRITERION.terminal.model", accessory.getType().name());

        putParam("ACCOUNT.POS.PIN_ENTRY_CAPABILITY", "PIN_ENTRY_AVAILABLE");
        putParam("ACCOUNT.POS.DEVICE_ID", accessory.getAccessoryDetails().getSerialNumber());
        // Mock accessories report their own type string from the accessory details. All others use
        // the helper's mapping of the AccessoryType enum.
        if (AccessoryType.MOCK.equals(accessory.getType())) {
            putParam("ACCOUNT.POS.DEVICE_TYPE", accessory.getAccessoryDetails().getType());
        } else {
            putParam("ACCOUNT.POS.DEVICE_TYPE", new DTOConversionHelper().createAccessoryTypeString(accessory.getType()));
        }

        // Magnetic-stripe swipes and fallback swipes both read their card data from the magstripe
        // wrapper.
        if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK) {
            PaymentDetailsMagstripeWrapper wrapper = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails)defaultTransaction.getPaymentDetails());
            MagstripeInformation magstripeInfo = wrapper.getMagstripeInformation();
            // SRED data and KSN are always written, so missing values arrive as empty strings
            // through putParam.
            putParam("ACCOUNT.POS.ENCRYPTED_SRED_DATA", magstripeInfo.getSredData());
            putParam("ACCOUNT.POS.ENCRYPTED_SRED_KSN", magstripeInfo.getSredKSN());

            // PIN block and its KSN are sent only as a pair. If either one is missing, neither key
            // is added.
            if (magstripeInfo.getPinData() != null && magstripeInfo.getPinKSN() != null) {
                putParam("ACCOUNT.POS.ENCRYPTED_PIN_DATA", magstripeInfo.getPinData());
                putParam("ACCOUNT.POS.ENCRYPTED_PIN_KSN", magstripeInfo.getPinKSN());
            }

            if (magstripeInfo.getCardholderName() != null) {
                putParam("ACCOUNT.HOLDER", magstripeInfo.getCardholderName());
            }
            
            // Track 3 is converted from its ASCII characters to a hex string and is sent only when
            // non-empty.
            if (magstripeInfo.getUnencryptedTrack3() != null && magstripeInfo.getUnencryptedTrack3().length() > 0) {
                putParam("ACCOUNT.POS.TRACK_3", ByteHelper.toHexShortString(magstripeInfo.getUnencryptedTrack3().getBytes(Charset.forName("US-ASCII"))));
            }
            putParam("CRITERION.transaction.paymentDetails.maskedAccount", magstripeInfo.getMaskedAccountNumber());
        }
        else if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC
                || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC
                || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE
                ) {
            // Chip, contactless chip and contactless magstripe all read from the ICC wrapper. Any
            // other source gets no card-data parameters.
            PaymentDetailsIccWrapper wrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails)defaultTransaction.getPaymentDetails());

            // The ARQC TLV objects are serialized into one flat byte array. When the result is
            // null, both ICC data keys are left out.
            byte[] dataArqc = TLVHelper.serializeFlatTlvObjects(wrapper.getDataArqc());
            if (dataArqc != null) {
                String dataArqcHexString = ByteHelper.toHexShortString(dataArqc);
                // The same hex string is sent uppercased as ICC data and unchanged as the ARQC
                // criterion.
                putParam("ACCOUNT.POS.ICC_DATA", dataArqcHexString.toUpperCase());
                putParam("CRITERION.transaction.paymentDetails.iccData.arqc", dataArqcHexString);
            }
            
            putParam("ACCOUNT.POS.TRANSACTION_SEQUENCE_NUMBER", wrapper.getTransactionSequenceNumber());

            // The card sequence number from the ICC information takes precedence, and the
            // wrapper's own value is used only when that is null.
            String panSequenceNumber = wrapper.getIccInformation().getCardSequenceNumber();
            if(panSequenceNumber == null) {
                panSequenceNumber = wrapper.getCardSequenceNumber();
            }

            Log.t("ExecuteTransactionRouteExternalService", "sequence number is now set to " + panSequenceNumber);

            putParam("ACCOUNT.POS.PAN_SEQUENCE_NUMBER", panSequenceNumber);
            
            IccInformation iccInformation = wrapper.getIccInformation();
            
            putParam("ACCOUNT.POS.ENCRYPTED_SRED_DATA", iccInformation.getSredData());
            putParam("ACCOUNT.POS.ENCRYPTED_SRED_KSN", iccInformation.getSredKSN());

            if (iccInformation.getPinData() != null && iccInformation.getPinKSN() != null) {
                putParam("ACCOUNT.POS.ENCRYPTED_PIN_DATA", iccInformation.getPinData());
                putParam("ACCOUNT.POS.ENCRYPTED_PIN_KSN", iccInformation.getPinKSN());
            }

            if (iccInformation.getCardholderName() != null) {
                putParam("ACCOUNT.HOLDER", iccInformation.getCardholderName());
            }

            // Expiry year and month come from the chip application's expiry date, and null values
            // become empty strings.
            putParam("ACCOUNT.EXPIRY_YEAR", wrapper.getApplicationExpiryDateYear());
            putParam("ACCOUNT.EXPIRY_MONTH", wrapper.getApplicationExpiryDateMonth());
            putParam("CRITERION.transaction.paymentDetails.maskedAccount", wrapper.getIccInformation().getMaskedAccountNumber());
        }
    }

    /**
     * Guarantees that no form value is null: a null is replaced by "" and logged with its key. A
     * repeated key overwrites the earlier value.
     */
    public void putParam(String key, String value) {
        if(value == null) {
            value = "";
            Log.d("ExecuteTransactionRouteExternalService", "Whooo, don't add a null value. Will add an empty string instead. key: " + key);
        }
        formParams.put(key, value);
    }

    /**
     * Returns the scheme's brand from PaymentDetailsSchemesContainer, or "__" when it has none.
     */
    protected String brandOf(PaymentDetailsScheme paymentDetailsScheme) {
        String brand = new PaymentDetailsSchemesContainer(paymentDetailsScheme).getBrand();
        if(brand == null) {
            return "__";
        }
        return brand;
    }

    /**
     * Builds "<method>.<operation>" from the scheme's method and the effective transaction type. A
     * method "X" with CHARGE gives "X.DB", and no method with REFUND gives "__.RF".
     */
    protected String transactionCode(PaymentDetailsScheme paymentDetailsScheme, TransactionType transactionType, TransactionType overridenTransactionTypeExternalService) {

        String methodString = new PaymentDetailsSchemesContainer(paymentDetailsScheme).getMethod();
        if(methodString == null) {
            methodString = "__";
        }

        TransactionType transactionTypeToUse = transactionType;
        // UNKNOWN marks the absence of an override, so any other override value takes priority
        // over the transaction's own type.
        if(overridenTransactionTypeExternalService != TransactionType.UNKNOWN) {
            transactionTypeToUse = overridenTransactionTypeExternalService;
        }

        String operationCode = "__";
        // REFUND and CREDIT share "RF". Types not listed keep the "__" operation code.
        switch (transactionTypeToUse) {
            case CHARGE:
                operationCode = "DB";
                break;
            case REFUND:
                operationCode = "RF";
                break;
            case PREAUTHORIZE:
                operationCode = "PA";
                break;
            case CREDIT:
                operationCode = "RF";
                break;
        }

        return methodString + "." + operationCode;
    }
    
    /**
     * Maps the detailed customer verification method to the backend's CVM name. UNKNOWN and any
     * value not listed give an empty string.
     */
    private String cvmCode(PaymentDetailsCustomerVerificationDetailed input) {
        switch (input) {
            case UNKNOWN:
                return "";
            case NONE:
                return "NO_CVM";
            case SIGNATURE:
                return "SIGNATURE";
            case PIN_OFFLINE_PLAINTEXT:
                return "PIN_PLAINTEXT_BY_ICC";
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
                return "PIN_PLAINTEXT_BY_ICC_AND_SIGNATURE";
            case PIN_OFFLINE_ENCIPHERED:
                return "PIN_ENCIPHERED_BY_ICC";
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                return "PIN_ENCIPHERED_BY_ICC_AND_SIGNATURE";
            case PIN_ONLINE:
                return "PIN_ENCIPHERED_ONLINE";
            case CUSTOMER_DEVICE:
                return "CARDHOLDER_DEVICE";
            default: 
                return "";
        }
    }    
}
