/*
 * Builds demonstration receipts as ReceiptImpl objects filled with fixed sample data. There are
 * two paths. buildReceipt takes a checkout identifier and varies only that identifier line.
 * buildReceiptForTransaction copies type, subject, identifier, formatted amount and status from a
 * Transaction and may also require a signature line. Both start with addCommonLines, which adds
 * the same header, payment, clearing and merchant details. The receipt type travels as the string
 * "Customer" or "Merchant". That string becomes the receipt's type label and also decides whether
 * signature handling applies.
 */
package io.mpos.mock.provider.internal;

import io.mpos.receipt.impl.ReceiptImpl;
import io.mpos.receipt.impl.ReceiptLineItemImpl;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItemKey;
import io.mpos.internal.receipt.ReceiptType;

public class ReceiptFactory {
    /**
     * Compared with ==, so a null type yields no exception and maps to a merchant receipt, like
     * every other non-CUSTOMER value.
     */
    public Receipt createReceipt(ReceiptType type, String checkoutId) {
        return buildReceipt(type == ReceiptType.CUSTOMER ? "Customer" : "Merchant", checkoutId);
    }
	 
	public Receipt createCustomerReceipt(String checkoutId) {
        return buildReceipt("Customer", checkoutId);
	}
	
	public Receipt createMerchantReceipt(String checkoutId) {
        return buildReceipt("Merchant", checkoutId);
	}
	
	public Receipt createCustomerReceipt(Transaction transaction) {
	    return buildReceiptForTransaction("Customer", transaction);
    }
    
    public Receipt createMerchantReceipt(Transaction transaction) {
        return buildReceiptForTransaction("Merchant", transaction);
    }
    
    /**
     * The type name becomes the label, for example "Merchant" gives "Merchant Receipt". The
     * transaction lines are constants, and this path never sets the signature flag.
     */
    private Receipt buildReceipt(String receiptTypeName, String checkoutId) {
        ReceiptImpl builder = new ReceiptImpl();
        
        addCommonLines(receiptTypeName, builder);

        // Type and status always read charge and approved here, whatever the checkout the
        // identifier refers to.
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TRANSACTION_TYPE, "Transaction Type", TransactionType.CHARGE.toString()));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.SUBJECT, "Subject", "mock subject"));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.IDENTIFIER, "Identifier", checkoutId));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "Amount", "15.00 €"));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS, "Status", TransactionStatus.APPROVED.toString()));

        return builder;
    }
    
    private Receipt buildReceiptForTransaction(String receiptTypeName, Transaction transaction) {
        ReceiptImpl builder = new ReceiptImpl();
        
        addCommonLines(receiptTypeName, builder);

        // Uses name(), so the line shows the enum constant's declared name, whereas buildReceipt
        // uses toString().
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TRANSACTION_TYPE, "Transaction Type", transaction.getType().name()));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.SUBJECT, "Subject", transaction.getSubject()));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.IDENTIFIER, "Identifier", transaction.getIdentifier()));
        // Formatting is delegated to CurrencyWrapper for the transaction's own currency, so the
        // text follows that currency rather than the fixed euro string used by buildReceipt.
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.AMOUNT_AND_CURRENCY, "Amount", new CurrencyWrapper(transaction.getCurrency()).formatAmountAndCurrency(transaction.getAmount())));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS, "Status", transaction.getStatus().name()));

        // The exact string "Merchant" is tested first, so customer receipts never need a signature
        // line and skip the payment details check entirely.
        if (receiptTypeName.equals("Merchant") && isSignatureOnReceipt(transaction)) {
        	builder.setSignatureLineRequired( true);
		}

        return builder;
    }

    /**
     * Header lines are stored under their ReceiptLineItemKey through putLineItem. Payment,
     * clearing and merchant lines go into their own groups in the order written.
     */
    private void addCommonLines(String receiptTypeName, ReceiptImpl builder) {
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.RECEIPT_TYPE, "Type", receiptTypeName + " Receipt"));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.DATE, "Date", "1/1/2015"));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.TIME, "Time", "9:00:00 AM"));
        builder.putLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.STATUS_TEXT, "Status text", "Please retain receipt!"));

        builder.addPaymentLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_SCHEME_OR_LABEL, "Card", "PPC MCD 01 v20"));
        // The label is empty, so only the masked number is shown, under the "Card" line above it.
        builder.addPaymentLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.PAYMENT_DETAILS_MASKED_ACCOUNT, "", "**** **** **** 0010"));

        builder.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TRANSACTION_IDENTIFIER, "Transaction", "123456"));
        builder.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_AUTHORIZATION_CODE, "Authorization", "123/456"));
        builder.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_MERCHANT_IDENTIFIER, "Merchant ID", "10000123"));
        builder.addClearingLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.CLEARING_DETAILS_TERMINAL_ID, "Terminal ID", "1E2345"));

        builder.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_PUBLIC_NAME, "Merchant name", "Example Shop"));
        builder.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ADDRESS, "Merchant address", "Sample Street 1"));
        builder.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_ZIP, "Merchant zip", "12345"));
        builder.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CITY, "Merchant city", "Sampletown"));
        builder.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_COUNTRY, "Merchant country", "Germany"));
        builder.addMerchantLineItem(new ReceiptLineItemImpl(ReceiptLineItemKey.MERCHANT_DETAILS_CONTACT, "Contact", "+49 000 000 00"));
    }

	/**
	 * Requires that the transaction's payment details are a DefaultPaymentDetails, because of the
	 * cast. All three conditions must hold. For example, an approved PIN_AND_SIGNATURE payment
	 * whose signature type is ON_RECEIPT gives true. A declined SIGNATURE payment gives false
	 * without building the wrapper.
	 */
	private boolean isSignatureOnReceipt(Transaction transaction) {
		boolean isVerifiedBySignature =  PaymentDetailsCustomerVerification.SIGNATURE.equals(transaction.getPaymentDetails().getCustomerVerification()) || PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE.equals(transaction.getPaymentDetails().getCustomerVerification());
		if ( TransactionStatus.APPROVED.equals(transaction.getStatus()) && isVerifiedBySignature) {
			PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper((DefaultPaymentDetails) transaction.getPaymentDetails());
			return PaymentDetailsSignatureWrapper.SignatureType.ON_RECEIPT.equals(signatureWrapper.getType());
		}
		return false;
	}
}
