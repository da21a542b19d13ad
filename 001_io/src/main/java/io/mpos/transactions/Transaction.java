/*
 * Read-only view of one transaction. It gives the amount, currency, type, mode and capture flag,
 * plus nested card, payment, refund, clearing, shopper, DCC, gift card and accessory details. It
 * also gives state, status and error, several identifiers, and the merchant and customer receipts.
 */
package io.mpos.transactions;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.transactions.DefaultGiftCardDetails;
import io.mpos.transactions.receipts.ClearingDetails;
import io.mpos.transactions.receipts.Receipt;

import java.math.BigDecimal;

public interface Transaction {

	BigDecimal getAmount();

	Currency getCurrency();
	
	String getSubject();

	String getStatementDescriptor();

	TransactionType getType();

	TransactionMode getMode();

	boolean isCaptured();

	TransactionDetails getDetails();

	PaymentDetails getPaymentDetails();

	RefundDetails getRefundDetails();

	ClearingDetails getClearingDetails();

	CardDetails getCardDetails();

	ShopperDetails getShopperDetails();

	DccDetails getDccDetails();

	DefaultGiftCardDetails getGiftCardDetails();

	AccessoryDetails getAccessoryDetails();
	
	TransactionState getState();

	/**
	 * TransactionStatus.isFinal tells whether the returned status is an end result.
	 */
	TransactionStatus getStatus();

	TransactionStatusDetails getStatusDetails();

	MposError getError();

	String getSessionIdentifier();

	String getIdentifier();

	String getGroupIdentifier();

	String getReferencedTransactionIdentifier();

	String getCustomIdentifier();

	long getCreatedTimestamp();

	ProcessingDetails getProcessingDetails();

	boolean canBeAborted();

	Receipt getMerchantReceipt();
	
	Receipt getCustomerReceipt();

}
