/*
 * Builds a mock receipt for a transaction in customer or merchant form. It fills a ReceiptImpl
 * first with fixed header, payment, clearing and merchant line items, then with items read from
 * the transaction. The two public methods differ only in the type text they pass, and that text
 * both labels the receipt and enables the signature-line check, which only the merchant form runs.
 * DCC lines appear only when the DCC status is APPLIED, and extra clearing lines only in ONLINE
 * mode. The tip amount and tip line depend on the transaction's details.
 */
package io.mpos.mock.support;

import io.mpos.receipt.impl.ReceiptImpl;
import io.mpos.receipt.impl.ReceiptLineItemImpl;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.Locale;

public final class MockReceiptFactory {

    public Receipt createCustomerReceipt(Locale locale, Transaction transaction) {
        return createReceipt("Customer", locale, transaction);
    }
    
    public Receipt createMerchantReceipt(Locale locale, Transaction transaction) {
        return createReceipt("Merchant", locale, transaction);
    }

    /**
     * typeText is compared by exact equality with "Merchant" further down, so any other value
     * yields a receipt without the signature check.
     */
    private Receipt createReceipt(String typeText, Locale locale, Transaction transaction) {
        ReceiptImpl receipt = new ReceiptImpl();
        // getDccDetails() is dereferenced without a null check, so the transaction must carry DCC
        // details. The same holds for getDetails(), getPaymentDetails() and getStatus() below.
        boolean isDcc = transaction.getDccDetails().getStatus() == DccStatus.APPLIED;
        TransactionMode transactionMode = transaction.getMode();

        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.RECEIPT_TYPE, "Type", typeText + " Receipt"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DATE, "Date", "1/1/2015"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TIME, "Time", "9:00:00 AM"));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS_TEXT, "Status text", "Please retain receipt!"));

        receipt.addPaymentLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, "Card", "PPC MCD 01 v20"));
        receipt.addPaymentLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, "Account", "XXXX XXXX XXXX 0010"));

        receipt.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "Merchant ID", "10000123"));

        receipt.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, "Merchant name", "Sample Shop"));
        receipt.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, "Merchant address", "Musterstrasse 2"));
        receipt.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, "Merchant zip", "80001"));
        receipt.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, "Merchant city", "Munich"));
        receipt.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, "Merchant country", "Germany"));
        receipt.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, "Contact", "+49 123 456 78"));
        
        if (isDcc) {
            receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DCC_CONVERSION_RATE, "Conversion rate", "1 EUR = 1.43 USD"));
            receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DCC_CONVERTED_AMOUNT_AND_CURRENCY, "DCC Converted Amount", "USD 1.20"));
            receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DCC_DISCLAIMER, "DCC DISCLAIMER", "DCC Disclaimer Text"));
        }

        // Transaction identifier, authorization code and terminal ID are added only for ONLINE
        // mode. Any other mode keeps just the merchant identifier clearing item.
        if (transactionMode == TransactionMode.ONLINE) {
            receipt.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TRANSACTION_IDENTIFIER, "Transaction", "123456"));
            receipt.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_AUTHORIZATION_CODE, "Authorization", "123/456"));
            receipt.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TERMINAL_ID, "Terminal ID", "1E2345"));
        }

        // A transaction with a null type is printed as CHARGE, so this line always has a value.
        TransactionType transactionType = transaction.getType() != null ? transaction.getType() : TransactionType.CHARGE;
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TRANSACTION_TYPE, "Transaction Type", transactionType.name()));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.SUBJECT, "Subject", transaction.getSubject()));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.IDENTIFIER, "Identifier", transaction.getIdentifier()));
        // The locale is used only here and for the tip line, to format amounts together with the
        // transaction's currency.
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "Amount", new CurrencyWrapper(transaction.getCurrency(), locale).formatAmountAndCurrency(transaction.getAmount())));
        receipt.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS, "Status", transaction.getStatus().name()));

        // A tip line is added only when an included tip amount was set, and it is formatted the
        // same way as the amount.
        if (transaction.getDetails().getIncludedTipAmount() != null) {
            String includedTip = new CurrencyWrapper(transaction.getCurrency(), locale).formatAmountAndCurrency(transaction.getDetails().getIncludedTipAmount());
            receipt.putLineItem((new ReceiptLineItemImpl(ReceiptLineItemKey.INCLUDED_TIP_AMOUNT_AND_CURRENCY, "Tip", includedTip)));
        }

        if (typeText.equals("Merchant")) {
            // A signature counts as required when verification is SIGNATURE or PIN_AND_SIGNATURE.
            boolean signatureRequired = (transaction.getPaymentDetails().getCustomerVerification() == PaymentDetailsCustomerVerification.SIGNATURE
                    || transaction.getPaymentDetails().getCustomerVerification() == PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE);
            boolean isOnReceipt = false;

            // The cast needs the payment details to be a DefaultPaymentDetails. It is reached only
            // for approved or accepted transactions that require a signature. A declined SIGNATURE
            // transaction, for example, never gets a signature line.
            if ((transaction.getStatus() == TransactionStatus.APPROVED || transaction.getStatus() == TransactionStatus.ACCEPTED) && signatureRequired) {
                PaymentDetailsSignatureWrapper paymentDetailsSignatureWrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
                isOnReceipt = PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT.equals(paymentDetailsSignatureWrapper.getType());
            }
            // The flag is set only when the wrapper reports ON_RECEIPT, and it is never explicitly
            // cleared.
            if (isOnReceipt) {
                receipt.setSignatureLineRequired(true);
            }
        }

        // The tip line is wanted only for ADJUSTABLE status, which MockTransactionFactory derives
        // from the parameters' isTipAdjustable.
        boolean tipLineRequired = (TipAdjustStatus.ADJUSTABLE == transaction.getDetails().getTipAdjustStatus());
        if (tipLineRequired) {
            receipt.setTipLineRequired(true);
        }

        return receipt;
    }
}
