/*
 * Records a refund: identifier, creation time, amount, SDK currency, type and status. Every field
 * is set only through its setter. The object fields start null, but createdTimestamp is a
 * primitive long that starts at 0, so an unset time cannot be told apart from a real 0.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

/**
 * A refund made against the transaction.
 */
public class RefundTransactionData {
    private String identifier;
    /**
     * A primitive long with no null value; this class does not fix the time unit.
     */
    private long createdTimestamp;
    /**
     * BigDecimal keeps the amount exact, and both its sign and its scale are kept as given.
     */
    private BigDecimal amount;
    private Currency currency;
    /**
     * The type and status use the SDK's TransactionType and TransactionStatus, so a refund carries
     * the same kinds of values as other SDK transactions.
     */
    private TransactionType type;
    private TransactionStatus status;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public TransactionType getType() {
        return type;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints every field unquoted; an unset timestamp shows as 0.
        return "RefundTransactionData{" +
                "identifier=" + identifier +
                ", createdTimestamp=" + createdTimestamp +
                ", amount=" + amount +
                ", currency=" + currency +
                ", type=" + type +
                ", status=" + status +
                '}';
    }
}
