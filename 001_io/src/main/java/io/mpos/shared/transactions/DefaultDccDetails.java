/*
 * Mutable dynamic currency conversion result exposed through DccDetails: status, lookup status,
 * status details, supported card schemes, converted amount and currency, rate, markup and a
 * conversion hint. Apart from merging, status changes only through setStatusDetails, which derives
 * it with DccStatus.fromStatusDetails so the two stay consistent. New instances start as not
 * available, with no schemes and an UNKNOWN converted currency. resetWithCandidates and
 * fromSupportedSchemes seed the state from the schemes that allow conversion, and
 * mergeWithDccDetails lays a later result over this one.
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

@SuppressWarnings("UnusedDeclaration")
public class DefaultDccDetails implements DccDetails {

    /**
     * The defaults describe a conversion that is not offered; converted amount, rate, markup and
     * hint start as null.
     */
    private DccStatus mStatus = DccStatus.NOT_AVAILABLE;
    private EnumSet<PaymentDetailsScheme> mSupportedSchemes = EnumSet.noneOf(PaymentDetailsScheme.class);
    private DccLookupStatus mLookupStatus = DccLookupStatus.UNKNOWN;
    private DccStatusDetails mStatusDetails = DccStatusDetails.NOT_AVAILABLE;
    private BigDecimal mConvertedAmount;
    private Currency mConvertedCurrency = Currency.UNKNOWN;
    private BigDecimal mRate;
    private BigDecimal mMarkup;
    private String mConversionHint;

    public DefaultDccDetails() {
    }

    @Override
    public DccStatus getStatus() {
        return mStatus;
    }

    public DccLookupStatus getLookupStatus() {
        return mLookupStatus;
    }

    @Override
    public DccStatusDetails getStatusDetails() {
        return mStatusDetails;
    }

    @Override
    public BigDecimal getConvertedAmount() {
        return mConvertedAmount;
    }

    @Override
    public Currency getConvertedCurrency() {
        return mConvertedCurrency;
    }

    @Override
    public BigDecimal getRate() {
        return mRate;
    }

    @Override
    public BigDecimal getMarkup() {
        return mMarkup;
    }

    /**
     * Getter method to return the DCC supported schemes.
     *
     * @return The DCC supported schemes
     * @see io.mpos.shared.transactions.DefaultDccDetails#getStatusDetails()
     */
    public EnumSet<PaymentDetailsScheme> getSupportedSchemes() {
        return mSupportedSchemes;
    }

    @Override
    public String getConversionHint() {
        return mConversionHint;
    }

    public void setSupportedSchemes(EnumSet<PaymentDetailsScheme> supportedSchemes) {
        mSupportedSchemes = supportedSchemes;
    }

    public void setDccLookupStatus(DccLookupStatus lookupStatus) {
        mLookupStatus = lookupStatus;
    }

    /**
     * Status is recomputed on every call, so callers set status details rather than status; for
     * example, resetWithCandidates passes NOT_APPLIED and the status follows from it.
     */
    public void setStatusDetails(DccStatusDetails statusDetails) {
        mStatusDetails = statusDetails;
        mStatus = DccStatus.fromStatusDetails(mStatusDetails);
    }

    public void setConvertedAmount(BigDecimal convertedAmount) {
        mConvertedAmount = convertedAmount;
    }

    public void setConvertedCurrency(Currency convertedCurrency) {
        mConvertedCurrency = convertedCurrency;
    }

    public void setRate(BigDecimal rate) {
        mRate = rate;
    }

    public void setMarkup(BigDecimal markup) {
        mMarkup = markup;
    }

    public void setConversionHint(String conversionHint) {
        mConversionHint = conversionHint;
    }

    @Override
    public String toString() {
        return "DefaultDccDetails{" +
                "status=" + mStatus +
                ", mSupportedSchemes=" + mSupportedSchemes +
                ", mLookupStatus=" + mLookupStatus +
                ", mStatusDetails=" + mStatusDetails +
                ", mConvertedAmount=" + mConvertedAmount +
                ", mConvertedCurrency=" + mConvertedCurrency +
                ", mRate=" + mRate +
                ", mMarkup=" + mMarkup +
                ", mConversionHint=" + mConversionHint +
                '}';
    }

    /**
     * Copies each non-null field of the other details and leaves the current value wherever the
     * source holds null; the hint is not copied. Status details and status are taken as they stand
     * in the source instead of being derived through setStatusDetails. The argument must be a
     * DefaultDccDetails because it is cast before use, and the source's scheme set is shared
     * rather than copied.
     */
    public void mergeWithDccDetails(DccDetails details) {
        DefaultDccDetails dccDetails = (DefaultDccDetails) details;
        if(dccDetails.getStatusDetails() != null) {
            mStatusDetails = dccDetails.getStatusDetails();
        }
        if(dccDetails.getConvertedAmount() != null) {
            mConvertedAmount = dccDetails.getConvertedAmount();
        }
        if(dccDetails.getConvertedCurrency() != null) {
            mConvertedCurrency = dccDetails.getConvertedCurrency();
        }
        if(dccDetails.getStatus() != null) {
            mStatus = dccDetails.getStatus();
        }
        if(dccDetails.getLookupStatus() != null) {
            mLookupStatus = dccDetails.getLookupStatus();
        }
        if(dccDetails.getMarkup() != null) {
            mMarkup = dccDetails.getMarkup();
        }
        if(dccDetails.getRate() != null) {
            mRate = dccDetails.getRate();
        }
        if(dccDetails.getSupportedSchemes() != null) {
            mSupportedSchemes = dccDetails.getSupportedSchemes();
        }
    }

    /**
     * Builds fresh details already reset to the candidates; for example, a set with one scheme
     * gives NOT_APPLIED with that set, and null or empty gives NOT_AVAILABLE.
     */
    public static DefaultDccDetails fromSupportedSchemes(EnumSet<PaymentDetailsScheme> candidates) {
        DefaultDccDetails r = new DefaultDccDetails();

        r.resetWithCandidates(candidates);

        return r;
    }

    /**
     * Null and empty candidates are handled alike and leave an empty, non-null scheme set. A
     * non-empty set is stored as given, not copied, so later changes to it show up here.
     */
    public void resetWithCandidates(EnumSet<PaymentDetailsScheme> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            setStatusDetails(DccStatusDetails.NOT_AVAILABLE);
            setSupportedSchemes(EnumSet.noneOf(PaymentDetailsScheme.class));
        } else {
            setStatusDetails(DccStatusDetails.NOT_APPLIED);
            setSupportedSchemes(candidates);
        }
    }
}
