/*
 * Copies an SDK Transaction into the bridge TransactionData field by field, with one private
 * converter per nested SDK object. convertTransaction is the only public entry: the transaction
 * lookup calls it with receipts always on, and the query calls it with receipts on request.
 * Receipts are flattened into line items, a fixed set of single items followed by three optional
 * lists. Nothing here keeps state.
 */
package io.sydatra.payserver.server.processor.util;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.ShopperDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.receipts.Receipt;
import io.mpos.transactions.receipts.ReceiptLineItem;
import io.sydatra.payserver.bridge.model.message.transaction.CardDetailsData;
import io.sydatra.payserver.bridge.model.message.transaction.DccDetailsData;
import io.sydatra.payserver.bridge.model.message.transaction.PaymentDetailsData;
import io.sydatra.payserver.bridge.model.message.transaction.ReceiptData;
import io.sydatra.payserver.bridge.model.message.transaction.ReceiptLineItemData;
import io.sydatra.payserver.bridge.model.message.transaction.RefundDetailsData;
import io.sydatra.payserver.bridge.model.message.transaction.RefundTransactionData;
import io.sydatra.payserver.bridge.model.message.transaction.ShopperDetailsData;
import io.sydatra.payserver.bridge.model.message.transaction.TransactionData;
import io.sydatra.payserver.bridge.model.message.transaction.TransactionDetailsData;

import java.util.stream.Collectors;

/**
 * Converts SDK transactions into the bridge model sent to clients. A null transaction, or a null
 * part of one, gives null.
 */
public final class DataConverterUtil {
    /**
     * Static helpers only; the private constructor stops instances.
     */
    private DataConverterUtil() {
    }

    /**
     * Receipts are converted only when includeReceipts is true.
     */
    public static TransactionData convertTransaction(Transaction transaction, boolean includeReceipts) {
        // The transaction lookup relies on this when the SDK reports an error without a
        // transaction: the response then carries a null transaction.
        if (transaction == null) {
            return null;
        }
        TransactionData data = new TransactionData();
        // Plain values are copied as they come, with no checks or defaults, so a value the SDK
        // leaves null stays null in the output.
        data.setAmount(transaction.getAmount());
        data.setCurrency(transaction.getCurrency());
        data.setSubject(transaction.getSubject());
        data.setStatementDescriptor(transaction.getStatementDescriptor());
        data.setType(transaction.getType());
        data.setCaptured(transaction.isCaptured());
        // Each nested object goes through its own converter in the same step, so the output tree
        // mirrors the SDK one part for part.
        data.setDetails(convertDetails(transaction.getDetails()));
        data.setPaymentDetails(convertPaymentDetails(transaction.getPaymentDetails()));
        data.setRefundDetails(convertRefundDetails(transaction.getRefundDetails()));
        data.setStatus(transaction.getStatus());
        data.setIdentifier(transaction.getIdentifier());
        data.setReferencedTransactionIdentifier(transaction.getReferencedTransactionIdentifier());
        data.setCustomIdentifier(transaction.getCustomIdentifier());
        data.setCreatedTimestamp(transaction.getCreatedTimestamp());
        data.setCardDetails(convertCardDetails(transaction.getCardDetails()));
        data.setShopperDetails(convertShopperDetails(transaction.getShopperDetails()));
        data.setDccDetails(convertDccDetails(transaction.getDccDetails()));
        data.setMode(transaction.getMode());
        // With includeReceipts false, the two receipt fields are not set here at all, so they keep
        // whatever TransactionData starts with.
        if (includeReceipts) {
            data.setMerchantReceipt(convertReceipt(transaction.getMerchantReceipt()));
            data.setCustomerReceipt(convertReceipt(transaction.getCustomerReceipt()));
        }
        return data;
    }

    /**
     * Copies fee, included tip, metadata and tip adjust status; the metadata is passed through
     * unconverted.
     */
    private static TransactionDetailsData convertDetails(TransactionDetails details) {
        if (details == null) {
            return null;
        }
        TransactionDetailsData data = new TransactionDetailsData();
        data.setApplicationFee(details.getApplicationFee());
        data.setIncludedTipAmount(details.getIncludedTipAmount());
        data.setMetadata(details.getMetadata());
        data.setTipAdjustStatus(details.getTipAdjustStatus());
        return data;
    }

    private static PaymentDetailsData convertPaymentDetails(PaymentDetails details) {
        if (details == null) {
            return null;
        }
        PaymentDetailsData data = new PaymentDetailsData();
        data.setScheme(details.getScheme());
        data.setSource(details.getSource());
        data.setCustomerVerification(details.getCustomerVerification());
        data.setMaskedAccountNumber(details.getMaskedAccountNumber());
        return data;
    }

    /**
     * Process and status are copied. The refund list is converted element by element in order, and
     * a null list leaves refundTransactions unset rather than empty.
     */
    private static RefundDetailsData convertRefundDetails(RefundDetails details) {
        if (details == null) {
            return null;
        }
        RefundDetailsData data = new RefundDetailsData();
        data.setProcess(details.getProcess());
        data.setStatus(details.getStatus());
        if (details.getRefundTransactions() != null) {
            data.setRefundTransactions(details.getRefundTransactions().stream()
                    .map(DataConverterUtil::convertRefundTransaction)
                    .collect(Collectors.toList()));
        }
        return data;
    }

    /**
     * Unlike the other converters, this one has no null check, so every element of a refund list
     * must be non-null.
     */
    private static RefundTransactionData convertRefundTransaction(RefundTransaction refundTransaction) {
        RefundTransactionData data = new RefundTransactionData();
        data.setIdentifier(refundTransaction.getIdentifier());
        data.setCreatedTimestamp(refundTransaction.getCreatedTimestamp());
        data.setAmount(refundTransaction.getAmount());
        data.setCurrency(refundTransaction.getCurrency());
        data.setType(refundTransaction.getType());
        data.setStatus(refundTransaction.getStatus());
        return data;
    }

    /**
     * Copies six card fields unchanged; nothing is recomputed or formatted.
     */
    private static CardDetailsData convertCardDetails(CardDetails details) {
        if (details == null) {
            return null;
        }
        CardDetailsData data = new CardDetailsData();
        data.setMaskedCardNumber(details.getMaskedCardNumber());
        data.setCardHolderName(details.getCardHolderName());
        data.setScheme(details.getScheme());
        data.setExpiryMonth(details.getExpiryMonth());
        data.setExpiryYear(details.getExpiryYear());
        data.setFingerprint(details.getFingerprint());
        return data;
    }

    /**
     * Only the identifier and email are kept.
     */
    private static ShopperDetailsData convertShopperDetails(ShopperDetails details) {
        if (details == null) {
            return null;
        }
        ShopperDetailsData data = new ShopperDetailsData();
        data.setIdentifier(details.getIdentifier());
        data.setEmail(details.getEmail());
        return data;
    }

    /**
     * Copies the seven Dcc fields unchanged.
     */
    private static DccDetailsData convertDccDetails(DccDetails details) {
        if (details == null) {
            return null;
        }
        DccDetailsData data = new DccDetailsData();
        data.setStatus(details.getStatus());
        data.setStatusDetails(details.getStatusDetails());
        data.setConvertedAmount(details.getConvertedAmount());
        data.setConvertedCurrency(details.getConvertedCurrency());
        data.setRate(details.getRate());
        data.setMarkup(details.getMarkup());
        data.setConversionHint(details.getConversionHint());
        return data;
    }

    /**
     * Flattens a receipt: the eleven single items go into data in this fixed order, each through
     * convertLineItem, so an item the receipt lacks reaches addToData as null rather than being
     * skipped.
     */
    private static ReceiptData convertReceipt(Receipt receipt) {
        if (receipt == null) {
            return null;
        }
        ReceiptData data = new ReceiptData();
        data.addToData(convertLineItem(receipt.getReceiptType()));
        data.addToData(convertLineItem(receipt.getTransactionType()));
        data.addToData(convertLineItem(receipt.getSubject()));
        data.addToData(convertLineItem(receipt.getIdentifier()));
        data.addToData(convertLineItem(receipt.getAmountAndCurrency()));
        data.addToData(convertLineItem(receipt.getDate()));
        data.addToData(convertLineItem(receipt.getTime()));
        data.addToData(convertLineItem(receipt.getStatusText()));
        data.addToData(convertLineItem(receipt.getDccConversionRate()));
        data.addToData(convertLineItem(receipt.getDccConvertedAmountAndCurrency()));
        data.addToData(convertLineItem(receipt.getDccDisclaimer()));
        // The clearing, payment and merchant detail lists are each optional: a null list adds
        // nothing, and each element is converted in order, with a null element becoming null.
        if (receipt.getClearingDetails() != null) {
            receipt.getClearingDetails().forEach(item -> data.addToClearingDetails(convertLineItem(item)));
        }
        if (receipt.getPaymentDetails() != null) {
            receipt.getPaymentDetails().forEach(item -> data.addToPaymentDetails(convertLineItem(item)));
        }
        if (receipt.getMerchantDetails() != null) {
            receipt.getMerchantDetails().forEach(item -> data.addToMerchantDetails(convertLineItem(item)));
        }
        // The two flags are copied last and do not depend on the line items.
        data.setSignatureLineRequired(receipt.isSignatureLineRequired());
        data.setTipLineRequired(receipt.isTipLineRequired());
        return data;
    }

    /**
     * A line item becomes key, label and value; a null input gives null.
     */
    private static ReceiptLineItemData convertLineItem(ReceiptLineItem item) {
        if (item == null) {
            return null;
        }
        ReceiptLineItemData data = new ReceiptLineItemData();
        data.setKey(item.getKey());
        data.setLabel(item.getLabel());
        data.setValue(item.getValue());
        return data;
    }
}
