/*
 * Read-only view of a refund, covering identifier, creation timestamp, amount, currency, type,
 * refund code, and status with its details.
 */
package io.mpos.transactions;

import java.math.BigDecimal;

public interface RefundTransaction {
    String getIdentifier();

    long getCreatedTimestamp();

    BigDecimal getAmount();

    Currency getCurrency();

    TransactionType getType();

    RefundTransactionCode getCode();

    TransactionStatus getStatus();

    TransactionStatusDetails getStatusDetails();
}
