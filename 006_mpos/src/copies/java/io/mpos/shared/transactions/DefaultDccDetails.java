/*
 * Holds the mutable result of a dynamic currency conversion (DCC): overall status, lookup status,
 * status details, converted amount and currency, rate, markup, supported card schemes and a
 * conversion hint. The no-arg constructor starts in a "not available" state with an empty scheme
 * set and Currency.UNKNOWN, while amount, rate, markup and hint stay null. setStatusDetails keeps
 * status derived from the details through DccStatus.fromStatusDetails, and resetWithCandidates
 * relies on this. mergeWithDccDetails overlays another instance's non-null fields onto this one,
 * and fromSupportedSchemes builds a fresh instance from candidate schemes.
 */
package io.mpos.shared.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DccDetails;
import io.mpos.transactions.DccLookupStatus;
import io.mpos.transactions.DccStatus;
import io.mpos.transactions.DccStatusDetails;

import java.math.BigDecimal;
import java.util.EnumSet;

public class DefaultDccDetails implements DccDetails {
    private DccStatus status;
    private EnumSet<PaymentDetailsScheme> supportedSchemes;
    private DccLookupStatus lookupStatus;
    private DccStatusDetails statusDetails;
    private BigDecimal convertedAmount;
    private Currency convertedCurrency;
    private BigDecimal rate;
    private BigDecimal markup;
    private String conversionHint;

    public DefaultDccDetails() {
        this.status = DccStatus.NOT_AVAILABLE;
        this.supportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);
        this.lookupStatus = DccLookupStatus.UNKNOWN;
        this.statusDetails = DccStatusDetails.NOT_AVAILABLE;
        this.convertedCurrency = Currency.UNKNOWN;
    }

    /**
     * Stores every argument exactly as given: status is not derived from statusDetails, the scheme
     * set is kept by reference, and conversionHint stays null.
     */
    public DefaultDccDetails(DccStatus status, EnumSet<PaymentDetailsScheme> supportedSchemes, DccLookupStatus lookupStatus, DccStatusDetails statusDetails, BigDecimal convertedAmount, Currency convertedCurrency, BigDecimal rate, BigDecimal markup) {
        this.status = status;
        this.supportedSchemes = supportedSchemes;
        this.lookupStatus = lookupStatus;
        this.statusDetails = statusDetails;
        this.convertedAmount = convertedAmount;
        this.convertedCurrency = convertedCurrency;
        this.rate = rate;
        this.markup = markup;
    }

    @Override
    public DccStatus getStatus() {
        return status;
    }

    public DccLookupStatus getLookupStatus() {
        return lookupStatus;
    }

    @Override
    public DccStatusDetails getStatusDetails() {
        return statusDetails;
    }

    @Override
    public BigDecimal getConvertedAmount() {
        return convertedAmount;
    }

    @Override
    public Currency getConvertedCurrency() {
        return convertedCurrency;
    }

    @Override
    public BigDecimal getRate() {
        return rate;
    }

    @Override
    public BigDecimal getMarkup() {
        return markup;
    }

    public EnumSet<PaymentDetailsScheme> getSupportedSchemes() {
        return supportedSchemes;
    }

    @Override
    public String getConversionHint() {
        return conversionHint;
    }

    public void setSupportedSchemes(EnumSet<PaymentDetailsScheme> supportedSchemes) {
        this.supportedSchemes = supportedSchemes;
    }

    public void setDccLookupStatus(DccLookupStatus lookupStatus) {
        this.lookupStatus = lookupStatus;
    }

    /**
     * Recomputing status here keeps it consistent with the details. The full constructor and
     * mergeWithDccDetails assign both fields directly and skip this derivation.
     */
    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.statusDetails = statusDetails;
        this.status = DccStatus.fromStatusDetails(this.statusDetails);
    }

    public void setConvertedAmount(BigDecimal convertedAmount) {
        this.convertedAmount = convertedAmount;
    }

    public void setConvertedCurrency(Currency convertedCurrency) {
        this.convertedCurrency = convertedCurrency;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public void setMarkup(BigDecimal markup) {
        this.markup = markup;
    }

    public void setConversionHint(String conversionHint) {
        this.conversionHint = conversionHint;
    }

    @Override
    public String toString() {
        return "DefaultDccDetails{" +
                "status=" + status +
                ", supportedSchemes=" + supportedSchemes +
                ", lookupStatus=" + lookupStatus +
                ", statusDetails=" + statusDetails +
                ", convertedAmount=" + convertedAmount +
                ", convertedCurrency=" + convertedCurrency +
                ", rate=" + rate +
                ", markup=" + markup +
                ", conversionHint=" + conversionHint +
                '}';
    }

    /**
     * Casts the argument, so it must be a non-null DefaultDccDetails, or the cast or the first
     * getter call throws. Each field is replaced only when the other's value is non-null, so nulls
     * in the other keep this object's values. conversionHint is not copied.
     */
    public void mergeWithDccDetails(DccDetails other) {
        DefaultDccDetails details = (DefaultDccDetails) other;
        if (details.getStatusDetails() != null) {
            this.statusDetails = details.getStatusDetails();
        }

        if (details.getConvertedAmount() != null) {
            this.convertedAmount = details.getConvertedAmount();
        }

        if (details.getConvertedCurrency() != null) {
            this.convertedCurrency = details.getConvertedCurrency();
        }

        // Status is copied as stored in the other object rather than recomputed from the
        // statusDetails copied above.
        if (details.getStatus() != null) {
            this.status = details.getStatus();
        }

        if (details.getLookupStatus() != null) {
            this.lookupStatus = details.getLookupStatus();
        }

        if (details.getMarkup() != null) {
            this.markup = details.getMarkup();
        }

        if (details.getRate() != null) {
            this.rate = details.getRate();
        }

        if (details.getSupportedSchemes() != null) {
            this.supportedSchemes = details.getSupportedSchemes();
        }
    }

    /**
     * For example, a set holding one scheme gives status details NOT_APPLIED with that set, while
     * null or an empty set gives NOT_AVAILABLE.
     */
    public static DefaultDccDetails fromSupportedSchemes(EnumSet<PaymentDetailsScheme> candidateSchemes) {
        DefaultDccDetails details = new DefaultDccDetails();
        details.resetWithCandidates(candidateSchemes);
        return details;
    }

    /**
     * Null or empty candidates install a new empty set. Otherwise the caller's set is kept by
     * reference. Both paths go through setStatusDetails, so status is rederived, while amount,
     * currency, rate, markup and hint are left untouched.
     */
    public void resetWithCandidates(EnumSet<PaymentDetailsScheme> candidateSchemes) {
        if (candidateSchemes == null || candidateSchemes.isEmpty()) {
            this.setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            this.setSupportedSchemes(EnumSet.noneOf(PaymentDetailsScheme.class));
        } else {
            this.setStatusDetails(DccStatusDetails.NOT_APPLIED);
            this.setSupportedSchemes(candidateSchemes);
        }
    }
}
