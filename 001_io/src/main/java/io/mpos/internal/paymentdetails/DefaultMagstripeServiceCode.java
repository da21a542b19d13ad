/*
 * Parses a three-digit magstripe service code one digit at a time. The constructor splits the
 * digits and passes each to its own parse method, which sets one enum field or falls back to
 * UNKNOWN with a warning. Chip presence comes from the interchange digit, and the PIN and
 * goods-and-services answers come from the service digit. The authorization digit is only stored
 * and shown by toString. Equality and hashing use just the raw string.
 */
package io.mpos.internal.paymentdetails;

import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public final class DefaultMagstripeServiceCode implements MagstripeServiceCode {

    private String serviceCode;

    private InterchangeRequirement interchangeRequirement;
    private AuthorizationRequirement authorizationRequirement;
    private DefaultServiceRequirement serviceRequirement;

    /**
     * Constructs a new DefaultMagstripeServiceCode representing a three digit service code specified in the magstripe data of payment card.
     * The first digit represents {@link InterchangeRequirement}, the second {@link AuthorizationRequirement} and the third digit the {@link DefaultServiceRequirement}
     *
     * @param serviceCode the string representing a three digit service code, a valid code should be between 000 and 999
     * @throws IllegalArgumentException if the serviceCode argument is not three digits long
     */
    public DefaultMagstripeServiceCode(String serviceCode) {
        // A null code throws NullPointerException here, and a character that is not a digit later
        // makes Integer.parseInt throw NumberFormatException.
        if (serviceCode.length() != 3) {
            throw new IllegalArgumentException("The parameter serviceCode must have length 3");
        }
        this.serviceCode = serviceCode;

        Log.d("DefaultMagstripeServiceCode", "Parsing service code: " + this.serviceCode);

        // Example: for "201", the digit 2 gives INTERNATIONAL_EXCHANGE_OK_USE_ICC, 0 gives NORMAL
        // and 1 gives NO_RESTRICTIONS. The code then reports a chip, no PIN requirement, and goods
        // and services allowed.
        final int firstCodeDigit = Integer.parseInt(String.valueOf(this.serviceCode.charAt(0)));
        parseInterchangeRequirement(firstCodeDigit);
        final int secondCodeDigit = Integer.parseInt(String.valueOf(this.serviceCode.charAt(1)));
        parseAuthorizationRequirement(secondCodeDigit);
        final int thirdCodeDigit = Integer.parseInt(String.valueOf(this.serviceCode.charAt(2)));
        parseServiceRequirement(thirdCodeDigit);
    }

    @Override
    public final boolean serviceCodeIndicatesChipPresent() {
        // A chip is reported for a first digit of 2 or 6, the two interchange values marked with
        // ICC.
        if (InterchangeRequirement.INTERNATIONAL_EXCHANGE_OK_USE_ICC.equals(interchangeRequirement)
                || InterchangeRequirement.NATIONAL_INTERCHANGE_ONLY_EXCEPT_UNDER_BILATERAL_AGREEMENT_USE_ICC.equals(interchangeRequirement)) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesPINRequired() {
        // A PIN is required for third digits 0, 3 and 5.
        if (DefaultServiceRequirement.ATM_ONLY_PIN_REQUIRED.equals(serviceRequirement) ||
                DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_REQUIRED.equals(serviceRequirement) ||
                DefaultServiceRequirement.NO_RESTRICTIONS_PIN_REQUIRED.equals(serviceRequirement)) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesPINWhenFeasible() {
        // PIN where feasible covers third digits 6 and 7 only, so it never overlaps with the
        // PIN-required digits.
        if (DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE.equals(serviceRequirement) ||
                DefaultServiceRequirement.NO_RESTRICTIONS_PIN_WHERE_FEASIBLE.equals(serviceRequirement)) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // Goods and services are allowed for third digits 0, 1, 2, 5, 6 and 7. They are refused
        // for 3 (ATM only), 4 (cash only), 8, 9 and UNKNOWN.
        if (DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY.equals(serviceRequirement) ||
                DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_REQUIRED.equals(serviceRequirement) ||
                DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE.equals(serviceRequirement) ||
                DefaultServiceRequirement.NO_RESTRICTIONS.equals(serviceRequirement) ||
                DefaultServiceRequirement.NO_RESTRICTIONS_PIN_REQUIRED.equals(serviceRequirement) ||
                DefaultServiceRequirement.NO_RESTRICTIONS_PIN_WHERE_FEASIBLE.equals(serviceRequirement)) {
            return true;
        }

        return false;
    }

    @Override
    public final String getServiceCode() {
        return serviceCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so this instanceof check accepts exactly the same objects as a
        // getClass comparison.
        if (!(o instanceof DefaultMagstripeServiceCode)) return false;

        DefaultMagstripeServiceCode that = (DefaultMagstripeServiceCode) o;

        return !(serviceCode != null ? !serviceCode.equals(that.serviceCode) : that.serviceCode != null);

    }

    @Override
    public final int hashCode() {
        return serviceCode != null ? serviceCode.hashCode() : 0;
    }

    @Override
    public final String toString() {
        return "DefaultMagstripeServiceCode{" +
                "mServiceCode='" + serviceCode + '\'' +
                ", mInterchangeRequirement=" + interchangeRequirement +
                ", mAuthorizationRequirement=" + authorizationRequirement +
                ", mServiceRequirement=" + serviceRequirement +
                '}';
    }

    /**
     * Each digit is in the range 0 to 9, so it can never match UNKNOWN's -1; UNKNOWN is reached
     * only through the fallback below. The loop variable shadows the serviceRequirement field, but
     * only interchangeRequirement is written.
     */
    private void parseInterchangeRequirement(int codeToFind) {
        for (InterchangeRequirement serviceRequirement : InterchangeRequirement.values()) {
            if (serviceRequirement.code == codeToFind) {
                interchangeRequirement = serviceRequirement;
                return;
            }
        }

        Log.w("DefaultMagstripeServiceCode", "Unknown InterchangeRequirement: " + codeToFind);
        interchangeRequirement = InterchangeRequirement.UNKNOWN;
    }

    private void parseAuthorizationRequirement(int codeToFind) {
        for (AuthorizationRequirement authorizationRequirement : AuthorizationRequirement.values()) {
            if (authorizationRequirement.code == codeToFind) {
                // The loop variable shadows the field, so "this." is needed here. After the loop
                // the bare name at the fallback refers to the field again.
                this.authorizationRequirement = authorizationRequirement;
                return;
            }
        }

        Log.w("DefaultMagstripeServiceCode", "Unknown AuthorizationRequirement: " + codeToFind);
        authorizationRequirement = AuthorizationRequirement.UNKNOWN;
    }

    private void parseServiceRequirement(int codeToFind) {
        for (DefaultServiceRequirement serviceRequirement : DefaultServiceRequirement.values()) {
            if (serviceRequirement.code == codeToFind) {
                this.serviceRequirement = serviceRequirement;
                return;
            }
        }

        Log.w("DefaultMagstripeServiceCode", "Unknown ServiceRequirement: " + codeToFind);
        this.serviceRequirement = DefaultServiceRequirement.UNKNOWN;
    }

    /**
     * Interchange digits 0, 3, 4 and 8 have no constant and map to UNKNOWN.
     */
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

    /**
     * Only digits 0, 2 and 4 are recognised, and every other authorization digit maps to UNKNOWN.
     */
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

    /**
     * Service digits 8 and 9 have no constant and map to UNKNOWN.
     */
    public enum DefaultServiceRequirement {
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

        DefaultServiceRequirement(int code) {
            this.code = code;
        }
    }
}
