/*
 * Formats EUR and JPY amounts and checks the rounding, the grouping, the digits-only form and the
 * currency suffix. It also builds a wrapper for every Currency except UNKNOWN to make sure none of
 * them fails. The assets are loaded once before the tests, because the currency metadata is read
 * through AssetsHandler.
 */
package io.mpos.shared.transactions;

import static org.junit.Assert.assertEquals;

import io.mpos.platform.android.ResourceAssetsLoader;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** Amounts on receipts and in the reader's amount display are formatted here. */
public class CurrencyWrapperTest {

    @BeforeClass
    public static void loadAssets() {
        AssetsHandler.init(new ResourceAssetsLoader());
    }

    @Test
    public void roundsHalfUpToTheCurrencyExponentAndNoMinorUnitsGiveNoFraction() {
        CurrencyWrapper eur = new CurrencyWrapper(Currency.EUR, Locale.US);
        // 1234.565 rounded half up to two digits gives 1234.57, and the US locale adds the comma
        // grouping.
        assertEquals("1,234.57", eur.formatAmount(new BigDecimal("1234.565")));
        assertEquals("1,234.50 EUR", eur.formatAmountAndCurrency(new BigDecimal("1234.5")));
        // 1234.5 is scaled to two digits, 1234.50, and written without any separator, giving
        // 123450.
        assertEquals("123450", eur.formatAmountOnlyDigits(new BigDecimal("1234.5")));

        CurrencyWrapper jpy = new CurrencyWrapper(Currency.JPY, Locale.US);
        assertEquals(0, jpy.getExponent());
        // With exponent 0, 1234.5 rounds half up to 1235.
        assertEquals("1,235", jpy.formatAmount(new BigDecimal("1234.5")));
    }

    @Test
    public void everyCurrencyOfTheSdkHasItsMetadata() {
        for (Currency currency : Currency.values()) {
            if (currency != Currency.UNKNOWN) {
                // There is no assertion here; the test passes as long as formatting does not throw
                // for any of these currencies.
                new CurrencyWrapper(currency, Locale.US).formatAmountAndCurrency(BigDecimal.ONE);
            }
        }
    }
}
