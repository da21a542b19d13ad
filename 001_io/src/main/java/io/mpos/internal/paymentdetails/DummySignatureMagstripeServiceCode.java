/*
 * A fixed service code that always reports "101", with no chip and no PIN, and with goods and
 * services allowed. Parsing "101" with either parser in this package gives the same four answers,
 * because digit 1 is no chip and service 1 or 01 is NO_RESTRICTIONS.
 */
package io.mpos.internal.paymentdetails;

import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public final class DummySignatureMagstripeServiceCode implements MagstripeServiceCode {

    @Override
    public final String getServiceCode() {
        return "101";
    }

    @Override
    public final boolean serviceCodeIndicatesChipPresent() {
        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesPINRequired() {
        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesPINWhenFeasible() {
        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        return true;
    }

    @Override
    public final String toString() {
        // The text is fixed and splits "101" the Amex way, with interchange digit 1 and a
        // two-digit requirement of 01.
        return "DummySignatureMagstripeServiceCode{" +
                "mServiceCode='101'" +
                ", mInterchangeDesignator=1" +
                ", mServiceRequirement=01" +
                '}';
    }
}
