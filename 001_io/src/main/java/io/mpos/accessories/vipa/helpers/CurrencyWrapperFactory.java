/*
 * Creates a new CurrencyWrapper around the given Currency on every call to wrap.
 */
package io.mpos.accessories.vipa.helpers;

import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.transactions.Currency;

public class CurrencyWrapperFactory {
    public CurrencyWrapper wrap(Currency currency) {
        return new CurrencyWrapper(currency);
    }
}
