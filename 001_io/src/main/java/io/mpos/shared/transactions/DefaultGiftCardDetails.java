/*
 * Holds a gift card's balance data as a mutable bean with no checks: each field starts null and is
 * set only through its setter.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The balance of a gift card before and after a transaction, its currency and expiry date.
 */
public class DefaultGiftCardDetails {

    /**
     * Balances are BigDecimal, so compare them with compareTo rather than equals when scales can
     * differ, e.g. 1.0 and 1.00.
     */
    private BigDecimal previousBalance;
    private BigDecimal currentBalance;
    /**
     * The single currency applies to both balances.
     */
    private Currency currency;
    /**
     * The getter returns the stored Date itself, so changing the returned object changes this
     * field.
     */
    private Date expiryDate;

    public BigDecimal getPreviousBalance() {
        return previousBalance;
    }

    public void setPreviousBalance(BigDecimal previousBalance) {
        this.previousBalance = previousBalance;
    }

    public BigDecimal getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(BigDecimal currentBalance) {
        this.currentBalance = currentBalance;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }
}
