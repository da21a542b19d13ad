package io.mpos.paymentdetails;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * This interface holds information about the performed Dynamic Currency Conversion (DCC).
 *
 */
public interface DccInformation {

    /**
     * Returns the transaction's amount in original currency.
     *
     * @return the original transaction amount.
     */
    BigDecimal getOriginalAmount();

    /**
     * Returns the transaction's currency.
     *
     * @return a @link {@link Currency} instance holding the original transaction currency.
     */
    Currency getOriginalCurrency();

    /**
     * Returns the converted amount in card currency.
     *
     * @return the equivalent transaction amount in card currency.
     */
    BigDecimal getConvertedAmount();

    /**
     * Returns the card currency.
     *
     * @return @link {@link Currency} related to the card.
     */
    Currency getConvertedCurrency();

    /**
     * Returns the <i>merchant rate</i>, that is the exchange rate applied before the DCC margin is added.
     *
     * @return the exchange rate
     */
    BigDecimal getExchangeRate();

    /**
     * The percentage at which the DCC margin was applied.
     *
     * @return DCC margin applied.
     */
    BigDecimal getMargin();

    /**
     * Returns the message containing information on the Dynamic Currency Conversion.
     * The response is a human-readable message.
     * @return DCC conversion hint.
     */
    String getConversionHint();
}
