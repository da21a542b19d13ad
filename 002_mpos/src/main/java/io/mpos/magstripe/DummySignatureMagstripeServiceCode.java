/*
 * Supplies the fixed code "101", which reports no chip and no PIN but allows goods and services.
 * The class holds no state and does not override equals, so two instances are equal only when they
 * are the same object. Its toString uses the AmexMagstripeServiceCode layout, with the code split
 * as 1 and "01".
 */
package io.mpos.magstripe;

import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public class DummySignatureMagstripeServiceCode implements MagstripeServiceCode {
	private static final String DUMMY_SERVICE_CODE = "101";

	@Override
	public String getServiceCode() {
		return DUMMY_SERVICE_CODE;
	}

	@Override
	public boolean serviceCodeIndicatesChipPresent() {
		// Does not indicate chip card
		return false;
	}

	@Override
	public boolean serviceCodeIndicatesPINRequired() {
		// PIN is not required, always use signature
		return false;
	}

	@Override
	public boolean serviceCodeIndicatesPINWhenFeasible() {
		// PIN is not used, always use signature
		return false;
	}

	@Override
	public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
		return true;
	}

	@Override
    public String toString() {
        return "DummySignatureMagstripeServiceCode{" +
                "mServiceCode='" + DUMMY_SERVICE_CODE + '\'' +
                ", mInterchangeDesignator=" + 1 +
                ", mServiceRequirement=" + "01" +
                '}';
    }
}
