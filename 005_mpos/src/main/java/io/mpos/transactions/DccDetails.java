package io.mpos.transactions;

import java.math.BigDecimal;

/**
 * The interface represents the data going around Dynamic Currency Conversion (DCC).
 * <p/>
 * It contains the required information for displaying the currency conversion selection to a user but also the
 * evaluation of the {@link DccStatus} and {@link DccStatusDetails}.
 *
 * @see Transaction
 */
public interface DccDetails {

    /**
     * Gets the status of the DCC process.
     *
     * @return The Dcc status enum.
     */
    DccStatus getStatus();

    /**
     * In case of a failed DCC status this method can provide more insights into the
     * reason why the status is failed.
     *
     * @return The current status details.
     */
    DccStatusDetails getStatusDetails();

    /**
     * The converted amount if Dynamic Currency Conversion (DCC) has taken place.
     * <p/>
     * This amount may include a markup, which is represented by the {@link #getMarkup()} method.
     *
     * @return The converted amount if DCC is successful.
     * @see #getConvertedCurrency()
     * @see #getRate()
     */
    BigDecimal getConvertedAmount();

    /**
     * The currency for the converted amount as representation of the Dynamic Currency Conversion (DCC).
     *
     * @return The converted currency.
     */
    Currency getConvertedCurrency();

    /**
     * Retrieves the exchange rate applied to the Dynamic Currency Conversion.
     *
     * @return The exchange rate for the given conversion.
     * @see #getConvertedAmount()
     * @see #getConvertedCurrency()
     */
    BigDecimal getRate();

    /**
     * Retrieves the markup for the currency conversion.
     *
     * @return The mark-up as percentage.
     */
    BigDecimal getMarkup();

    /**
     * The raw conversion hint text coming from the DCC providers in response to a processed payment.
     *
     * @return The conversion hint string from the DCC provider. May be null.
     */
    String getConversionHint();
}
