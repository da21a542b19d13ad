/*
 * Stores the dynamic currency conversion figures: the SDK status and status details, the converted
 * amount and its currency, the rate and markup as BigDecimal, and a hint text. The class only
 * keeps what its setters receive. It never computes convertedAmount from rate and markup, so
 * nothing here keeps those three values consistent with each other.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.transactions.Currency;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;

import java.math.BigDecimal;

/**
 * Dynamic currency conversion offered or applied to the transaction.
 */
public class DccDetailsData {
    private DccStatus status;
    private DccStatusDetails statusDetails;
    /**
     * BigDecimal keeps decimal amounts exact. Compare values with compareTo, because equals also
     * compares scale: 2.0 and 2.00 are not equal.
     */
    private BigDecimal convertedAmount;
    /**
     * This is the currency that convertedAmount is given in.
     */
    private Currency convertedCurrency;
    /**
     * Stored with whatever scale it arrives with; this class applies no rounding.
     */
    private BigDecimal rate;
    /**
     * Kept separately from rate; this class does not combine the two.
     */
    private BigDecimal markup;
    private String conversionHint;

    public DccStatus getStatus() {
        return status;
    }

    public void setStatus(DccStatus status) {
        this.status = status;
    }

    public DccStatusDetails getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.statusDetails = statusDetails;
    }

    public BigDecimal getConvertedAmount() {
        return convertedAmount;
    }

    public void setConvertedAmount(BigDecimal convertedAmount) {
        this.convertedAmount = convertedAmount;
    }

    public Currency getConvertedCurrency() {
        return convertedCurrency;
    }

    public void setConvertedCurrency(Currency convertedCurrency) {
        this.convertedCurrency = convertedCurrency;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getMarkup() {
        return markup;
    }

    public void setMarkup(BigDecimal markup) {
        this.markup = markup;
    }

    public String getConversionHint() {
        return conversionHint;
    }

    public void setConversionHint(String conversionHint) {
        this.conversionHint = conversionHint;
    }

    @Override
    public String toString() {
        // Prints every field unquoted, so a null conversionHint prints as null.
        return "DccDetailsData{" +
                "status=" + status +
                ", statusDetails=" + statusDetails +
                ", convertedAmount=" + convertedAmount +
                ", convertedCurrency=" + convertedCurrency +
                ", rate=" + rate +
                ", markup=" + markup +
                ", conversionHint=" + conversionHint +
                '}';
    }
}
