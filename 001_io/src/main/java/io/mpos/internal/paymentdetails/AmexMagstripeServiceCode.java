/*
 * Parses a three-character magstripe service code in the Amex layout. The first digit is mapped to
 * an interchange designator, and the next two digits, read together as one number, are mapped to a
 * service requirement. Each lookup goes through its nested enum's fromCode, which logs a warning
 * and falls back to UNKNOWN. The query methods then read only these two parsed values. Equality
 * and hashing use just the raw string.
 */
package io.mpos.internal.paymentdetails;

import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public final class AmexMagstripeServiceCode implements MagstripeServiceCode {

    private String serviceCode;
    private AmexInterchangeDesignator interchangeDesignator;
    private AmexServiceRequirement serviceRequirement;

    /**
     * A null code throws NullPointerException at the length check, and a non-numeric character
     * makes Integer.parseInt throw. Example: for "201", the digit 2 gives CHIP_CARD and "01"
     * parses to 1, giving NO_RESTRICTIONS.
     */
    public AmexMagstripeServiceCode(String serviceCode) {
        if (serviceCode.length() != 3) {
            throw new IllegalArgumentException("The parameter serviceCode must have length 3");
        }

        this.serviceCode = serviceCode;

        interchangeDesignator = AmexInterchangeDesignator.fromCode(Integer.parseInt(this.serviceCode.substring(0, 1)));
        // The two characters are parsed as one integer, so "10" gives NO_CASH_ADVANCE, while "00"
        // gives 0, which is not in the table and yields UNKNOWN.
        serviceRequirement = AmexServiceRequirement.fromCode(Integer.parseInt(this.serviceCode.substring(1, 3)));
    }

    @Override
    public final String getServiceCode() {
        return serviceCode;
    }

    @Override
    public final boolean serviceCodeIndicatesChipPresent() {
        // Only a first digit of 2 reports a chip; UNKNOWN and every other designator report none.
        if (interchangeDesignator == AmexInterchangeDesignator.CHIP_CARD) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesPINRequired() {
        // The Amex layout carries no PIN information here, so both PIN queries answer false
        // whatever the digits.
        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesPINWhenFeasible() {
        return false;
    }

    @Override
    public final boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // Requirement codes 1, 2, 10, 11 and 20 allow goods and services, while ATM_SERVICE_ONLY
        // (3) and UNKNOWN do not.
        if (serviceRequirement == AmexServiceRequirement.NO_RESTRICTIONS ||
                serviceRequirement == AmexServiceRequirement.NO_ATM_SERVICE ||
                serviceRequirement == AmexServiceRequirement.NO_CASH_ADVANCE ||
                serviceRequirement == AmexServiceRequirement.NO_CASH_ADVANCE_OR_ATM_SERVICE ||
                serviceRequirement == AmexServiceRequirement.REQUIRES_POSITIVE_AUTHORIZATION_BY_ISSUER_OR_AGENT) {
            return true;
        }

        return false;
    }

    @Override
    public final String toString() {
        return "AmexMagstripeServiceCode{" +
                "mServiceCode='" + serviceCode + '\'' +
                ", mInterchangeDesignator=" + interchangeDesignator +
                ", mServiceRequirement=" + serviceRequirement +
                '}';
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AmexMagstripeServiceCode that = (AmexMagstripeServiceCode) o;

        // The two parsed fields are derived only from the string, so comparing the string alone
        // also makes the parsed state equal.
        return !(serviceCode != null ? !serviceCode.equals(that.serviceCode) : that.serviceCode != null);
    }

    @Override
    public final int hashCode() {
        return serviceCode != null ? serviceCode.hashCode() : 0;
    }

    public enum AmexServiceRequirement {
        NO_RESTRICTIONS(1),
        NO_ATM_SERVICE(2),
        ATM_SERVICE_ONLY(3),
        NO_CASH_ADVANCE(10),
        NO_CASH_ADVANCE_OR_ATM_SERVICE(11),
        REQUIRES_POSITIVE_AUTHORIZATION_BY_ISSUER_OR_AGENT(20),
        UNKNOWN(-1);

        private int code;

        AmexServiceRequirement(int code) {
            this.code = code;
        }

        /**
         * Scans every constant linearly and returns the first code match, logging and returning
         * UNKNOWN when nothing matches.
         */
        public static AmexServiceRequirement fromCode(int codeToFind) {
            for (AmexServiceRequirement amexServiceRequirement : values()) {
                if (amexServiceRequirement.code == codeToFind) {
                    return amexServiceRequirement;
                }
            }
            Log.w("AmexMagstripeServiceCode", "Unknown ServiceRequirement: " + codeToFind);
            return UNKNOWN;
        }


    }

    public enum AmexInterchangeDesignator {
        AVAILABLE_FOR_INTERNATIONAL_INTERCHANGE(1),
        CHIP_CARD(2),
        AVAILABLE_FOR_INTERCHANGE_ONLY_IN_COUNTRY_OF_ISSUE(5),
        NOT_AVAILABLE_FOR_GENERAL_INTERCHANGE(7),
        SYSTEM_TEST_CARD(9),
        UNKNOWN(-1);

        private int code;

        AmexInterchangeDesignator(int code) {
            this.code = code;
        }

        public static AmexInterchangeDesignator fromCode(int codeToFind) {
            for (AmexInterchangeDesignator amexInterchangeDesignator : values()) {
                if (amexInterchangeDesignator.code == codeToFind) {
                    return amexInterchangeDesignator;
                }
            }
            Log.w("AmexMagstripeServiceCode", "Unknown InterchangeDesignator: " + codeToFind);
            return UNKNOWN;
        }
    }
}
