/*
 * Splits a three-digit magstripe service code into three single-digit parts (interchange,
 * authorization and service requirement), each mapped to an enum in the constructor. The
 * MagstripeServiceCode questions are answered from the first and third parts only. A digit with no
 * matching constant is logged and stored as UNKNOWN, which makes every query on that part answer
 * false. Equality and hashing use the raw string alone.
 */
package io.mpos.magstripe;

import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public class DefaultMagstripeServiceCode implements MagstripeServiceCode {
	private String serviceCode;

	/**
	 * These fields are package-private and not final, so code in this package can replace the
	 * values the constructor derived. equals and hashCode ignore them.
	 */
	InterchangeRequirement interchangeRequirement;
	AuthorizationRequirement authorizationRequirement;
	ServiceRequirement serviceRequirement;

	/**
	 * Null input throws NullPointerException, and a length other than 3 throws
	 * IllegalArgumentException. A non-digit character makes Integer.parseInt throw
	 * NumberFormatException. Example: "226" gives INTERNATIONAL_EXCHANGE_OK_USE_ICC, ONLINE and
	 * NO_RESTRICTIONS_PIN_WHERE_FEASIBLE, so chip present and PIN-when-feasible are true and PIN
	 * required is false.
	 */
	public DefaultMagstripeServiceCode(String serviceCode) {
		if(serviceCode.length() != 3){
			throw new IllegalArgumentException("The parameter serviceCode must have length 3");
		}

		this.serviceCode = serviceCode;
		Log.d(DefaultMagstripeServiceCode.class.getSimpleName(),
				"Parsing service code: " + this.serviceCode);

		setInterchangeRequirement(Integer.parseInt("" + this.serviceCode.charAt(0)));
		setAuthorizationRequirement(Integer.parseInt("" + this.serviceCode.charAt(1)));
		setServiceRequirement(Integer.parseInt("" + this.serviceCode.charAt(2)));

	}

	@Override
	public boolean serviceCodeIndicatesChipPresent() {
		// Only interchange digits 2 and 6 mark a chip. Calling equals on the constant makes a null
		// field yield false rather than throw.
		return InterchangeRequirement.INTERNATIONAL_EXCHANGE_OK_USE_ICC.equals(interchangeRequirement)
				|| InterchangeRequirement.NATIONAL_INTERCHANGE_ONLY_EXCEPT_UNDER_BILATERAL_AGREEMENT_USE_ICC.equals(interchangeRequirement);
	}

	@Override
	public boolean serviceCodeIndicatesPINRequired() {
		// Service digits 0, 3 and 5 require a PIN. Digits 6 and 7 are answered by the
		// PIN-where-feasible query instead.
		return ServiceRequirement.ATM_ONLY_PIN_REQUIRED.equals(serviceRequirement)
				|| ServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_REQUIRED.equals(serviceRequirement)
				|| ServiceRequirement.NO_RESTRICTIONS_PIN_REQUIRED.equals(serviceRequirement);
	}

	@Override
	public boolean serviceCodeIndicatesPINWhenFeasible() {
		return ServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE.equals(serviceRequirement)
				|| ServiceRequirement.NO_RESTRICTIONS_PIN_WHERE_FEASIBLE.equals(serviceRequirement);
	}

	@Override
	public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
		// True for service digits 0, 1, 2, 5, 6 and 7. False for 3 (ATM only), 4 (cash only), and
		// the UNKNOWN produced by 8 or 9.
		return ServiceRequirement.GOODS_AND_SERVICES_ONLY.equals(serviceRequirement)
				|| ServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_REQUIRED.equals(serviceRequirement)
				|| ServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE.equals(serviceRequirement)
				|| ServiceRequirement.NO_RESTRICTIONS.equals(serviceRequirement)
				|| ServiceRequirement.NO_RESTRICTIONS_PIN_REQUIRED.equals(serviceRequirement)
				|| ServiceRequirement.NO_RESTRICTIONS_PIN_WHERE_FEASIBLE.equals(serviceRequirement);
	}

	@Override
	public String getServiceCode() {
		return serviceCode;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Unlike the getClass() check in AmexMagstripeServiceCode, instanceof lets a subclass
		// instance holding the same string compare equal.
		if (!(o instanceof DefaultMagstripeServiceCode)) return false;

		DefaultMagstripeServiceCode that = (DefaultMagstripeServiceCode) o;

		return !(serviceCode != null ? !serviceCode.equals(that.serviceCode) : that.serviceCode != null);

	}

	@Override
	public int hashCode() {
		return serviceCode != null ? serviceCode.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "DefaultMagstripeServiceCode{" +
				"mServiceCode='" + serviceCode + '\'' +
				", mInterchangeRequirement=" + interchangeRequirement +
				", mAuthorizationRequirement=" + authorizationRequirement +
				", mServiceRequirement=" + serviceRequirement +
				'}';
	}

	@SuppressWarnings("unused")
	public enum InterchangeRequirement {
		INTERNATIONAL_EXCHANGE_OK(1),
		INTERNATIONAL_EXCHANGE_OK_USE_ICC(2),
		NATIONAL_INTERCHANGE_ONLY_EXCEPT_UNDER_BILATERAL_AGREEMENT(5),
		NATIONAL_INTERCHANGE_ONLY_EXCEPT_UNDER_BILATERAL_AGREEMENT_USE_ICC(6),
		NO_INTERCHANGE_EXCEPT_UNDER_BILATERAL_AGREEMENT(7),
		TEST(9),
		UNKNOWN(-1);

		final int code;

		InterchangeRequirement(int code) {
			this.code = code;
		}
	}

	@SuppressWarnings("unused")
	public enum AuthorizationRequirement {
		NORMAL(0),
		ONLINE(2),
		ONLINE_EXCEPT_UNDER_BILATERAL_AGREEMENT(4),
		UNKNOWN(-1);

		final int code;

		AuthorizationRequirement(int code) {
			this.code = code;
		}
	}

	public enum ServiceRequirement {
		NO_RESTRICTIONS_PIN_REQUIRED(0),
		NO_RESTRICTIONS(1),
		GOODS_AND_SERVICES_ONLY(2),
		ATM_ONLY_PIN_REQUIRED(3),
		CASH_ONLY(4),
		GOODS_AND_SERVICES_ONLY_PIN_REQUIRED(5),
		NO_RESTRICTIONS_PIN_WHERE_FEASIBLE(6),
		GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE(7),
		UNKNOWN(-1);

		final int code;

		ServiceRequirement(int code) {
			this.code = code;
		}
	}

	/**
	 * The first constant whose code matches is stored and the method returns early. Otherwise a
	 * warning is logged and UNKNOWN is stored, as for digit 3 here.
	 */
	private void setInterchangeRequirement(int code) {
		for (final InterchangeRequirement interchangeRequirement : InterchangeRequirement
				.values()) {
			if (interchangeRequirement.code == code) {
				this.interchangeRequirement = interchangeRequirement;
				return;
			}
		}

		Log.w(DefaultMagstripeServiceCode.class.getSimpleName(),"Unknown InterchangeRequirement: " + code);
		interchangeRequirement = InterchangeRequirement.UNKNOWN;

	}

	/**
	 * Only digits 0, 2 and 4 are known, so "211" leaves authorization UNKNOWN. No query reads this
	 * field.
	 */
	private void setAuthorizationRequirement(int code) {
		for (final AuthorizationRequirement authorizationRequirement : AuthorizationRequirement
				.values()) {
			if (authorizationRequirement.code == code) {
				this.authorizationRequirement = authorizationRequirement;
				return;
			}
		}
		Log.w(DefaultMagstripeServiceCode.class.getSimpleName(),"Unknown AuthorizationRequirement: " + code);
		authorizationRequirement = AuthorizationRequirement.UNKNOWN;
	}

	/**
	 * Digits 8 and 9 have no constant and end up UNKNOWN, which makes all three service queries
	 * return false.
	 */
	private void setServiceRequirement(int code) {
		for (final ServiceRequirement serviceRequirement : ServiceRequirement
				.values()) {
			if (serviceRequirement.code == code) {
				this.serviceRequirement = serviceRequirement;
				return;
			}
		}
		Log.w(DefaultMagstripeServiceCode.class.getSimpleName(),"Unknown ServiceRequirement: " + code);
		serviceRequirement = ServiceRequirement.UNKNOWN;
	}
}
