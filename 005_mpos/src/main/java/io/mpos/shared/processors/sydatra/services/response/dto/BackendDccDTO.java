/*
 * Holds a DCC lookup result: lookup status, converted currency and amount, exchange rate, markup,
 * a conversion hint and status details. All seven fields start null and are set through setters,
 * and equals and hashCode cover every one of them null-safely. This makes two results with the
 * same values interchangeable in hashed collections.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import io.mpos.transactions.Currency;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatusDetails;

import java.math.BigDecimal;

public class BackendDccDTO {

    private DccLookupStatus lookupStatus;

    private Currency convertedCurrency;

    /**
     * BigDecimal.equals also compares scale, so a convertedAmount of 10.50 does not equal 10.5.
     * Two DTOs that differ only in scale are therefore unequal.
     */
    private BigDecimal convertedAmount;

    /**
     * rate and markup follow the same scale-sensitive comparison; a rate of 1.10 and one of 1.1
     * make two instances unequal.
     */
    private BigDecimal rate;

    private BigDecimal markup;

    private String conversionHint;

    private DccStatusDetails statusDetails;

    public BackendDccDTO() {
        super();
    }

    public DccLookupStatus getLookupStatus() {
        return lookupStatus;
    }

    public void setLookupStatus(DccLookupStatus lookupStatus) {
        this.lookupStatus = lookupStatus;
    }

    public Currency getConvertedCurrency() {
        return convertedCurrency;
    }

    public void setConvertedCurrency(Currency convertedCurrency) {
        this.convertedCurrency = convertedCurrency;
    }

    public BigDecimal getConvertedAmount() {
        return convertedAmount;
    }

    public void setConvertedAmount(BigDecimal convertedAmount) {
        this.convertedAmount = convertedAmount;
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
    public int hashCode() {
        int result = lookupStatus != null ? lookupStatus.hashCode() : 0;
        // The hash order is lookupStatus, convertedAmount, convertedCurrency, then the rest. This
        // differs from the declaration order but matches equals, and keeping the two lists in step
        // preserves the rule that equal objects hash equally.
        result = 31 * result + (convertedAmount != null ? convertedAmount.hashCode() : 0);
        result = 31 * result + (convertedCurrency != null ? convertedCurrency.hashCode() : 0);
        result = 31 * result + (rate != null ? rate.hashCode() : 0);
        result = 31 * result + (markup != null ? markup.hashCode() : 0);
        result = 31 * result + (conversionHint != null ? conversionHint.hashCode() : 0);
        // statusDetails has its accessors placed after toString, yet it is still part of both the
        // hash and equality.
        result = 31 * result + (statusDetails != null ? statusDetails.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackendDccDTO dto = (BackendDccDTO) o;

        // Checks stop at the first differing field; two null values count as equal.
        if (lookupStatus != null ? !lookupStatus.equals(dto.lookupStatus) : dto.lookupStatus != null) {
            return false;
        }
        if (convertedAmount != null ? !convertedAmount.equals(dto.convertedAmount) : dto.convertedAmount != null) {
            return false;
        }
        if (convertedCurrency != null ? !convertedCurrency.equals(dto.convertedCurrency) : dto.convertedCurrency != null) {
            return false;
        }
        if (rate != null ? !rate.equals(dto.rate) : dto.rate != null) {
            return false;
        }
        if (markup != null ? !markup.equals(dto.markup) : dto.markup != null) {
            return false;
        }
        if (conversionHint != null ? !conversionHint.equals(dto.conversionHint) : dto.conversionHint != null) {
            return false;
        }
        if (statusDetails != null ? !statusDetails.equals(dto.statusDetails) : dto.statusDetails != null) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Prints fields in the same order as equals, wrapping every value, including the
        // BigDecimals, in quotes.
        return "BackendDccDTO{" +
                "lookupStatus='" + lookupStatus + '\'' +
                ", convertedAmount='" + convertedAmount + '\'' +
                ", convertedCurrency='" + convertedCurrency + '\'' +
                ", rate='" + rate + '\'' +
                ", markup='" + markup + '\'' +
                ", conversionHint='" + conversionHint + '\'' +
                ", statusDetails='" + statusDetails + '\'' +
                '}';
    }

    public DccStatusDetails getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.statusDetails = statusDetails;
    }
}
