/*
 * Builds a form request that runs a card payment within the transaction's server session, and
 * turns the reply into a BackendExecuteTransactionResponseDTO. The constructor fills params
 * through addParam from the transaction, its payment details, the whitelist accessory and the
 * device information, adding card fields for either the stripe or the chip/contactless path.
 * execute() posts those fields, and the reply comes back to this object because it sits in the
 * base class's callback slot. onSuccess pulls URL-encoded JSON out of the reply text, decodes and
 * maps it, then hands the DTO or an error to the caller's callback.
 */
package io.mpos.backend;

import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.backend.request.SuffixedRequest;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryType;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.ProviderEndpoints;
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
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class ExecutePaymentRoute extends SuffixedRequest implements ResponseCallback {
    /**
     * Form fields posted by execute(), keyed by field name, so a second addParam with the same key
     * replaces the earlier value.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * Outer receiver of the parsed DTO or the error; the base request reports to this route first.
     */
    private ResponseCallback<BackendExecuteTransactionResponseDTO> callback;

    public ExecutePaymentRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, ProviderMode mode, WhitelistAccessory whitelistAccessory, ResponseCallback callback, Transaction transaction) {
        // No callback goes to the base class; its callback is set to this instead, so every
        // response passes through onSuccess/onFailure below first.
        super(deviceInformation, providerEndpoints, mode, null);

        this.callback = callback;
        super.callback = this;
        // The session identifier from the transaction's processing details is appended as a
        // jsessionid path parameter, tying the post to that server session.
        super.setSuffix("frontend/ExecutePayment;jsessionid=" + transaction.getProcessingDetails().getSessionIdentifier());

        // When the scheme is UNKNOWN none of the fields below are added, and execute() posts an
        // empty form.
        if(!PaymentDetailsScheme.UNKNOWN.equals(transaction.getPaymentDetails().getScheme())) {

            DTOConversionHelper helper = new DTOConversionHelper();

            PaymentDetailsSchemesContainer wrapper = new PaymentDetailsSchemesContainer(transaction.getPaymentDetails().getScheme());

            PaymentDetailsScheme paymentDetailsScheme = transaction.getPaymentDetails().getScheme();
            TransactionType transactionType = transaction.getType();
            addParam("ACCOUNT.POS.TRANSACTION_SOURCE", "POS");

            // A missing brand is sent as the placeholder "__" rather than as an empty string.
            String brand = wrapper.getBrand();
            if (brand == null) {
                brand = "__";
            }
            addParam("ACCOUNT.BRAND", brand);
            addParam("CRITERION.transaction.paymentDetails.scheme", transaction.getPaymentDetails().getScheme().name());
            // The cast requires DefaultPaymentDetails, and other implementations throw
            // ClassCastException. Each listed verification kind maps to one backend CVM name; a
            // value not listed leaves cvm empty, and a null value makes the enum switch throw
            // NullPointerException.
            PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed = ((DefaultPaymentDetails) transaction.getPaymentDetails()).getCustomerVerificationDetailed();
            String cvm = "";
            switch (customerVerificationDetailed) {
                case PIN_ONLINE:
                    cvm = "PIN_ENCIPHERED_ONLINE";
                    break;
                case CUSTOMER_DEVICE:
                    cvm = "CARDHOLDER_DEVICE";
                    break;
                case PIN_OFFLINE_ENCIPHERED:
                    cvm = "PIN_ENCIPHERED_BY_ICC";
                    break;
                case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                    cvm = "PIN_ENCIPHERED_BY_ICC_AND_SIGNATURE";
                    break;
                case SIGNATURE:
                    cvm = "SIGNATURE";
                    break;
                case PIN_OFFLINE_PLAINTEXT:
                    cvm = "PIN_PLAINTEXT_BY_ICC";
                    break;
                case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
                    cvm = "PIN_PLAINTEXT_BY_ICC_AND_SIGNATURE";
                    break;
                case NONE:
                    cvm = "NO_CVM";
                    break;
            }
            addParam("CRITERION.transaction.paymentDetails.cvm", cvm);

            // The entry mode and the source criterion further down carry the same helper string
            // for the payment source.
            addParam("ACCOUNT.POS.ENTRY_MODE", helper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));

            String method = "__";
            String wantedMethod = wrapper.getMethod();
            if (wantedMethod != null) {
                method = wantedMethod;
            }

            // An internal type override takes precedence unless it is UNKNOWN, in which case the
            // transaction's own type is used.
            TransactionType tt = ((DefaultTransaction) transaction).getInternalTypeOverride();
            if (tt == TransactionType.UNKNOWN) {
                tt = transactionType;
            }

            String type = "__";
            // Refunds and credits both become RF, preauthorizations PA and charges DB, and any
            // other type keeps "__". For example, a CHARGE whose wrapper gives no method yields
            // PAYMENT.CODE "__.DB".
            switch (tt) {

                case REFUND:
                case CREDIT:
                    type = "RF";
                    break;
                case PREAUTHORIZE:
                    type = "PA";
                    break;
                case CHARGE:
                    type = "DB";
                    break;
            }

            addParam("PAYMENT.CODE", method + "." + type);
            addParam("CRITERION.transaction.paymentDetails.source", helper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));
            // The offline flag is only sent for OFFLINE approval; in every other case the field is
            // absent rather than set to FALSE.
            if (((DefaultTransaction) transaction).getFlags().getApprovalType() == TransactionFlags.ApprovalType.OFFLINE) {
                addParam("PROCESSING.POS.OFFLINE_AUTHORIZATION", "TRUE");
            }

            // Store some information about the POS/SDK versions

            if (whitelistAccessory.getSoftwareVersion() != null) {
                addParam("CRITERION.terminal.softwareVersion", whitelistAccessory.getSoftwareVersion());
            }

            if (whitelistAccessory.getConfigurationVersion() != null) {
                addParam("CRITERION.terminal.configurationVersion", whitelistAccessory.getConfigurationVersion());
            }

            // The terminal id is looked up per scheme and is left out when the accessory has none
            // for it.
            String terminalId = whitelistAccessory.getTerminalId(paymentDetailsScheme);
            if (terminalId != null) {
                addParam("ACCOUNT.POS.TERMINAL_ID", terminalId);
            }

            addParam("CONTACT.EMAIL", "dev.null@mail.example");
            addParam("CRITERION.sdkVersion", deviceInformation.getSdkInformation().getVersion());

            // The accessory's serial number is sent both as the terminal serial criterion and as
            // the device id.
            Accessory accessory = ((DefaultTransaction) transaction).getAccessory();
            addParam("CRITERION.terminal.serialNumber", accessory.getAccessoryDetails().getSerialNumber());
            addParam("CRITERION.terminal.model", accessory.getType().name());

            addParam("ACCOUNT.POS.PIN_ENTRY_CAPABILITY", "PIN_ENTRY_AVAILABLE");
            addParam("ACCOUNT.POS.DEVICE_ID", accessory.getAccessoryDetails().getSerialNumber());

            // Mock accessories report the type string from their own details; all others use the
            // helper's conversion of the accessory type.
            if (AccessoryType.MOCK.equals(accessory.getType())) {
                addParam("ACCOUNT.POS.DEVICE_TYPE", accessory.getAccessoryDetails().getType());
            } else {
                addParam("ACCOUNT.POS.DEVICE_TYPE", new DTOConversionHelper().createAccessoryTypeString(accessory.getType()));
            }

            // Only stripe sources and the chip or contactless sources add card data; any other
            // source sends the common fields alone.
            if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK) {
                PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails) ((DefaultTransaction) transaction).getPaymentDetails());

                MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();

                // SRED data and KSN are always added in this branch, as empty strings if absent,
                // while the PIN fields need both data and KSN to be present.
                addParam("ACCOUNT.POS.ENCRYPTED_SRED_DATA", magstripeInformation.getSredData());
                addParam("ACCOUNT.POS.ENCRYPTED_SRED_KSN", magstripeInformation.getSredKSN());

                if (magstripeInformation.getPinData() != null && magstripeInformation.getPinKSN() != null) {
                    addParam("ACCOUNT.POS.ENCRYPTED_PIN_DATA", magstripeInformation.getPinData());
                    addParam("ACCOUNT.POS.ENCRYPTED_PIN_KSN", magstripeInformation.getPinKSN());
                }

                if (magstripeInformation.getCardholderName() != null) {
                    addParam("ACCOUNT.HOLDER", magstripeInformation.getCardholderName());
                }

                // Track 3 is sent as hex of its ASCII bytes, and only when it is non-empty.
                if (magstripeInformation.getUnencryptedTrack3() != null && magstripeInformation.getUnencryptedTrack3().length() > 0) {
                    addParam("ACCOUNT.POS.TRACK_3", ByteHelper.toHexShortString(magstripeInformation.getUnencryptedTrack3().getBytes(Charset.forName("US-ASCII"))));
                }

                addParam("CRITERION.transaction.paymentDetails.maskedAccount", magstripeInformation.getMaskedAccountNumber());

                Log.d("ExecuteTransactionRouteExternalService", magstripeInformation.getSredData());
                Log.d("ExecuteTransactionRouteExternalService", magstripeInformation.getSredKSN());


            } else if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE) {
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) ((DefaultTransaction) transaction).getPaymentDetails());


                TlvObject[] tlvObjects = iccWrapper.getDataArqc();
                // The ARQC TLV objects are flattened into one byte array; when that yields null,
                // both ICC data fields are skipped.
                byte[] data = TLVHelper.serializeFlatTlvObjects(tlvObjects);

                if (data != null) {
                    String hexData = ByteHelper.toHexShortString(data);
                    // ACCOUNT.POS.ICC_DATA gets the upper-cased hex, while the arqc criterion
                    // keeps the hex exactly as ByteHelper produced it.
                    addParam("ACCOUNT.POS.ICC_DATA", hexData.toUpperCase());
                    addParam("CRITERION.transaction.paymentDetails.iccData.arqc", hexData);
                }

                addParam("ACCOUNT.POS.TRANSACTION_SEQUENCE_NUMBER", iccWrapper.getTransactionSequenceNumber());

                // Prefer the card sequence number from the ICC information, fall back to the wrapper's
                String panSequenceNumber = iccWrapper.getIccInformation().getCardSequenceNumber();
                if (panSequenceNumber == null) {
                    panSequenceNumber = iccWrapper.getCardSequenceNumber();
                }

                Log.t("ExecuteTransactionRouteExternalService", "sequence number is now set to " + panSequenceNumber);
                addParam("ACCOUNT.POS.PAN_SEQUENCE_NUMBER", panSequenceNumber);
                IccInformation iccInformation = iccWrapper.getIccInformation();

                // As in the stripe branch, SRED fields are sent even when empty and PIN fields
                // need both parts.
                addParam("ACCOUNT.POS.ENCRYPTED_SRED_DATA", iccInformation.getSredData());
                addParam("ACCOUNT.POS.ENCRYPTED_SRED_KSN", iccInformation.getSredKSN());

                if (iccInformation.getPinData() != null && iccInformation.getPinKSN() != null) {
                    addParam("ACCOUNT.POS.ENCRYPTED_PIN_DATA", iccInformation.getPinData());
                    addParam("ACCOUNT.POS.ENCRYPTED_PIN_KSN", iccInformation.getPinKSN());
                }

                if (iccInformation.getCardholderName() != null) {
                    addParam("ACCOUNT.HOLDER", iccInformation.getCardholderName());
                }

                addParam("ACCOUNT.EXPIRY_YEAR", iccWrapper.getApplicationExpiryDateYear());
                addParam("ACCOUNT.EXPIRY_MONTH", iccWrapper.getApplicationExpiryDateMonth());

                Log.d("ExecuteTransactionRouteExternalService", iccInformation.getSredData());
                Log.d("ExecuteTransactionRouteExternalService", iccInformation.getSredKSN());

                addParam("CRITERION.transaction.paymentDetails.maskedAccount", iccWrapper.getIccInformation().getMaskedAccountNumber());

            }
        }

    }

    @Override
    public final void execute() {
        // Sends the collected fields as a form post to the request name; the reply arrives in
        // onSuccess or onFailure of this object.
        super.postForm(getRequestName(), params);
    }

    @Override
    public final void onFailure(ApiRequest request, MposError error) {
        // Errors from the base request and those raised in onSuccess are passed on with this route
        // as the request.
        callback.onFailure(this, error);
    }

    /**
     * A null value becomes an empty string, so every key that is added is always present in the
     * form.
     */
    private void addParam(String key, String value) {
        if (value == null) {
            value = "";
            Log.d("ExecuteTransactionRouteExternalService", "Whooo, don't add a null value. Will add an empty string instead. key: " + key);
        }
        params.put(key, value);
    }

    @Override
    public final void onSuccess(ApiRequest request, Object response) {


        // The base request is expected to deliver the body as a String; any other type throws
        // ClassCastException here.
        String text = (String) response;

        if (text == null) {
            onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No response received!"));
            return;
        }

        // The URL-encoded JSON follows the first '=' after "URL=" and ends at the next quote
        String begin = "URL=";
        String end = "\"";

        int offset = begin.length();

        int beginIndex = text.indexOf(begin);

        int tempPos = beginIndex + offset;
        int equalsChar = text.indexOf("=", tempPos);

        int endIndex = text.indexOf(end, tempPos + 1);
        String jsonData = null;
        // All three markers must be found in order, and "URL=" must not start at index 0. For the
        // text x URL=a?d=%7B%7D followed by a double quote, beginIndex is 2, the next '=' is at 9
        // and the quote at 16, so jsonData is %7B%7D, which decodes to {}.
        if (beginIndex > 0 && equalsChar > beginIndex && endIndex > equalsChar) {
            jsonData = text.substring(equalsChar + 1, endIndex);
        }

        if (jsonData == null) {
            onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response: " + text));
            return;
        }

        BackendExecuteTransactionResponseDTO executeTransactionResponseDTO;
        try {
            // Decoding and mapping share one try block, so a bad escape and invalid JSON both end
            // as SERVER_INVALID_RESPONSE with the exception attached.
            jsonData = URLDecoder.decode(jsonData, "utf-8");

            BackendObjectMapper mapper = new BackendObjectMapper();
            Log.t("ExecuteTransactionRouteExternalService", "Execute JSON: " + jsonData);
            executeTransactionResponseDTO = mapper.readValue(jsonData, BackendExecuteTransactionResponseDTO.class);
        } catch (Exception e) {
            DefaultMposError defaultMposError = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response:" + text + " Exception thrown " + e.getLocalizedMessage());
            defaultMposError.add(e);
            onFailure(this, defaultMposError);
            return;
        }

        // A null result from the mapper counts as unparseable, so the caller never receives a null
        // DTO on success.
        if (executeTransactionResponseDTO == null) {
            onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Could not parse server response:" + text));
            return;
        }

        callback.onSuccess(this, executeTransactionResponseDTO);

    }
}
