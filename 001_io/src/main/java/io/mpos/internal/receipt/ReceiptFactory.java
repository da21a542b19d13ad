/*
 * Builds merchant and customer receipts from a transaction by turning its fields into keyed line
 * items through a ReceiptLineItemFactory bound to one locale and localization. Both public methods
 * share createReceipt, which adds items in this order: general items, merchant-only signature
 * handling, merchant address items from the configuration, payment items for chip and magstripe
 * cards, and finally a clearing item with the acquirer identifier for the card scheme. The
 * transaction must be a DefaultTransaction carrying DefaultPaymentDetails, since both are cast
 * without checks.
 */
package io.mpos.internal.receipt;

import io.mpos.receipt.impl.EmvTransactionData;
import io.mpos.receipt.impl.ReceiptImpl;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.receipt.ReceiptLocalization;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.Locale;
import java.util.Map;

public class ReceiptFactory {

    private final ReceiptLineItemFactory lineItemFactory;
    private final DTOConversionHelper dtoConversionHelper;
    private final Configuration configuration;

    /**
     * The configuration is kept and read again for every receipt, so merchant details changed
     * there show up on later receipts.
     */
    public ReceiptFactory(final Locale locale, final ReceiptLocalization receiptLocalization, final Configuration configuration) {
        this.configuration = configuration;
        this.lineItemFactory = new ReceiptLineItemFactory(locale, receiptLocalization);
        this.dtoConversionHelper = new DTOConversionHelper();
    }

    public Receipt createMerchantReceipt(Transaction transaction) {
        return createReceipt(ReceiptType.MERCHANT, transaction);
    }

    public Receipt createCustomerReceipt(Transaction transaction) {
        return createReceipt(ReceiptType.CUSTOMER, transaction);
    }

    private Receipt createReceipt(ReceiptType receiptType, Transaction transaction) {
        // A Transaction of any other type makes this cast throw ClassCastException.
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        ReceiptImpl receipt = new ReceiptImpl();

        receipt.putLineItem(lineItemFactory.createAmountLineItem(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, defaultTransaction.getCurrency(), defaultTransaction.getAmount()));
        // The receipt type and the status text are mapped through the localization, so MERCHANT or
        // APPROVED can be replaced by a translated word, while the STATUS item keeps the raw enum
        // name.
        receipt.putLineItem(lineItemFactory.createMappedLineItem(ReceiptLineItemKey.RECEIPT_TYPE, receiptType.name()));
        receipt.putLineItem(lineItemFactory.createMappedLineItem(ReceiptLineItemKey.TRANSACTION_TYPE, dtoConversionHelper.createTransactionTypeString(defaultTransaction.getType())));
        receipt.putLineItem(lineItemFactory.createMappedLineItem(ReceiptLineItemKey.STATUS_TEXT, defaultTransaction.getStatus().name()));
        receipt.putLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.STATUS, defaultTransaction.getStatus().name()));
        receipt.putLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.SUBJECT, defaultTransaction.getSubject()));
        receipt.putLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.IDENTIFIER, defaultTransaction.getIdentifier()));
        // Date and time are two separate items, both formatted from the same creation timestamp in
        // milliseconds.
        receipt.putLineItem(lineItemFactory.createDateLineItem(defaultTransaction.getCreatedTimestamp()));
        receipt.putLineItem(lineItemFactory.createTimeLineItem(defaultTransaction.getCreatedTimestamp()));

        // The tip line appears only when the details carry an included tip amount, and it uses the
        // transaction currency.
        if (defaultTransaction.getDetails().getIncludedTipAmount() != null) {
            final ReceiptLineItem includedTipAmountLineItem = lineItemFactory.createAmountLineItem(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, defaultTransaction.getCurrency(), defaultTransaction.getDetails().getIncludedTipAmount());
            receipt.putLineItem(includedTipAmountLineItem);
        }

        if (receiptType == ReceiptType.MERCHANT) {
            final DefaultTransaction mposTransaction = defaultTransaction;
            DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) mposTransaction.getPaymentDetails();
            // The signature line is set only for approved or accepted transactions whose
            // verification asks for a signature and whose signature type is ON_RECEIPT. For
            // example, an approved transaction whose signature wrapper reports any other type gets
            // no signature line.
            boolean approved = mposTransaction.getStatus() == TransactionStatus.APPROVED || mposTransaction.getStatus() == TransactionStatus.ACCEPTED;
            // A missing detailed customer verification counts as not requiring a signature.
            boolean cvmSignature = paymentDetails.getCustomerVerificationDetailed() != null && paymentDetails.getCustomerVerificationDetailed().requiresSignature();

            boolean signatureOnReceiptRequired = false;
            if (approved && cvmSignature) {
                // The wrapper is built from the same payment details to read which signature type
                // applies.
                PaymentDetailsSignatureWrapper wrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) mposTransaction.getPaymentDetails());
                signatureOnReceiptRequired = PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT.equals(wrapper.getType());
            }

            if (signatureOnReceiptRequired) {
                receipt.setSignatureLineRequired(true);
            }
        }
        MerchantDetails merchantDetails;
        // Merchant items are added only when the configuration has merchant details, and each of
        // the seven fields then becomes a line item even when its value is null.
        if ((merchantDetails = configuration.getMerchantDetails()) != null) {
            receipt.addMerchantLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, merchantDetails.getPublicName()));
            receipt.addMerchantLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, merchantDetails.getAddress()));
            receipt.addMerchantLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, merchantDetails.getZip()));
            receipt.addMerchantLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, merchantDetails.getCity()));
            receipt.addMerchantLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, merchantDetails.getCountry()));
            receipt.addMerchantLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, merchantDetails.getContact()));
            receipt.addMerchantLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.MERCHANT_DETAILS_ADDITIONAL_INFORMATION, merchantDetails.getAdditionalInformation()));
        }

        final DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();
        String accountNumber = null;
        // payment line items are only added for EMV and magstripe payments
        boolean cardPayment = true;
        // The EMV check comes first, so a source reporting both isEmv and isMagstripe is handled
        // as chip.
        if (paymentDetails.getSource().isEmv()) {
            final DefaultPaymentDetails emvPaymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();
            PaymentDetailsIccWrapper emvWrapper = new PaymentDetailsIccWrapper(emvPaymentDetails);
            final IccInformation iccInformation = emvWrapper.getIccInformation();
            final EmvTransactionData emvTransactionData = defaultTransaction.getReceiptDetails();
            // Application ID and card sequence number are each added only when present.
            if (emvTransactionData.getApplicationId() != null) {
                receipt.addPaymentLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_EMV_APPLICATION_ID, emvTransactionData.getApplicationId()));
            }
            if (emvWrapper.getCardSequenceNumber() != null) {
                receipt.addPaymentLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_ACCOUNT_SEQUENCE_NUMBER, emvWrapper.getCardSequenceNumber()));
            }


            if (iccInformation != null && iccInformation.getMaskedTrack2() != null) {
                // The account number is parsed from the masked track 2 data and masked again by
                // CardHelper before it is printed; without ICC information or track 2 data no
                // account line is added.
                accountNumber = CardHelper.maskAccountNumber(CardHelper.parseAccountNumberFromTrack2(iccInformation.getMaskedTrack2()));
                receipt.addPaymentLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, accountNumber));
            }
        } else if (paymentDetails.getSource().isMagstripe()) {
            final DefaultPaymentDetails magstripePaymentDetails = (DefaultPaymentDetails) defaultTransaction.getPaymentDetails();
            PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(magstripePaymentDetails);
            final MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();
            // Same account handling as the chip branch, but reading track 2 from the magstripe
            // information instead.
            if (magstripeInformation != null && magstripeInformation.getMaskedTrack2() != null) {
                accountNumber = CardHelper.maskAccountNumber(CardHelper.parseAccountNumberFromTrack2(magstripeInformation.getMaskedTrack2()));
                receipt.addPaymentLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, accountNumber));
            }
        } else {
            cardPayment = false;
        }

        if (cardPayment) {
            if (paymentDetails.getSource() != null) {
                // The source is converted to its backend string and then mapped through the
                // localization.
                receipt.addPaymentLineItem(lineItemFactory.createMappedLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_SOURCE, dtoConversionHelper.createPaymentDetailsSourceString(paymentDetails.getSource())));
            }

            final PaymentDetailsSchemesContainer schemesContainer = new PaymentDetailsSchemesContainer(paymentDetails.getScheme());

            final EmvTransactionData receiptDetails = defaultTransaction.getReceiptDetails();
            // An application label from the receipt details takes precedence. Only without one is
            // the scheme name used, and a null or UNKNOWN scheme then gives no scheme line. The
            // receipt details are read here for magstripe payments too.
            if (receiptDetails.getApplicationLabel() != null) {
                receipt.addPaymentLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, receiptDetails.getApplicationLabel()));


            } else if (paymentDetails.getScheme() != null && !paymentDetails.getScheme().equals(PaymentDetailsScheme.UNKNOWN)) {
                receipt.addPaymentLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, schemesContainer.getSchemeName()));
            }

            // Customer verification is mapped by its converted string, so the localization can
            // translate it.
            if (paymentDetails.getCustomerVerificationDetailed() != null) {
                String customerVerification = dtoConversionHelper.createPaymentDetailsCustomerVerificationDetailedString(paymentDetails.getCustomerVerificationDetailed());
                receipt.addPaymentLineItem(lineItemFactory.createMappedLineItem(ReceiptLineItemKey.PAYMENT_DETAILS_CUSTOMER_VERIFICATION, customerVerification));

            }
        }

        // The clearing item needs both merchant details and a scheme. If the acquirer map has no
        // identifier for the scheme, get yields null and the line item is still added with that
        // null value.
        PaymentDetailsScheme paymentDetailsScheme = defaultTransaction.getPaymentDetails().getScheme();
        MerchantDetails clearingMerchantDetails = configuration.getMerchantDetails();
        if (clearingMerchantDetails != null && paymentDetailsScheme != null) {
            Map<PaymentDetailsScheme, String> acquirerIdentifiers = clearingMerchantDetails.getAcquirerIdentifiers();
            String identifier = acquirerIdentifiers.get(paymentDetailsScheme);
            receipt.addClearingLineItem(lineItemFactory.createLineItem(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, identifier));
        }

        return receipt;
    }

}
