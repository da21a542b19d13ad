/*
 * Parses a three-character American Express magstripe service code into two parts. The first digit
 * gives an interchange designator, and the last two digits, read as one number, give a service
 * requirement. The MagstripeServiceCode questions are answered from those two values. Both are
 * decoded once in the constructor and never change afterwards, and an unmatched code is logged as
 * a warning and becomes UNKNOWN. Equality and hashing rest on the raw string alone.
 */
package io.mpos.magstripe;

import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public class AmexMagstripeServiceCode implements MagstripeServiceCode {
    private String serviceCode;
    private AmexInterchangeDesignator interchangeDesignator;
    private AmexServiceRequirement serviceRequirement;

    /**
     * Null input throws NullPointerException, and any length other than 3 throws
     * IllegalArgumentException. A non-digit in either part makes Integer.parseInt throw
     * NumberFormatException. Example: "201" gives designator 2, which is CHIP_CARD, and
     * requirement "01", parsed as 1, which is NO_RESTRICTIONS.
     */
    public AmexMagstripeServiceCode(String serviceCode) {
        if (serviceCode.length() != 3) {
            throw new IllegalArgumentException("The parameter serviceCode must have length 3");
        }

        this.serviceCode = serviceCode;
        this.interchangeDesignator = AmexInterchangeDesignator.fromCode(Integer.parseInt(serviceCode.substring(0, 1)));
        this.serviceRequirement = AmexServiceRequirement.fromCode(Integer.parseInt(serviceCode.substring(1, 3)));
    }

    @Override
    public String getServiceCode() {
        return serviceCode;
    }

    @Override
    public boolean serviceCodeIndicatesChipPresent() {
        return interchangeDesignator == AmexInterchangeDesignator.CHIP_CARD;
    }

    @Override
    public boolean serviceCodeIndicatesPINRequired() {
        // American Express service codes are not evaluated for PIN requirements.
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesPINWhenFeasible() {
        // American Express service codes are not evaluated for PIN requirements.
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // Five requirement values pass, while ATM_SERVICE_ONLY and UNKNOWN do not. So "203"
        // (requirement 3) returns false, while "210" (requirement 10, NO_CASH_ADVANCE) returns
        // true.
        return (serviceRequirement == AmexServiceRequirement.NO_RESTRICTIONS
                || serviceRequirement == AmexServiceRequirement.NO_ATM_SERVICE
                || serviceRequirement == AmexServiceRequirement.NO_CASH_ADVANCE
                || serviceRequirement == AmexServiceRequirement.NO_CASH_ADVANCE_OR_ATM_SERVICE
                || serviceRequirement == AmexServiceRequirement.REQUIRES_POSITIVE_AUTHORIZATION_BY_ISSUER_OR_AGENT);
    }

    @Override
    public String toString() {
        return "AmexMagstripeServiceCode{" +
                "mServiceCode='" + serviceCode + '\'' +
                ", mInterchangeDesignator=" + interchangeDesignator +
                ", mServiceRequirement=" + serviceRequirement +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Because the check uses getClass(), an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        AmexMagstripeServiceCode that = (AmexMagstripeServiceCode) o;

        // Only the raw string is compared, since both enum fields are derived from it in the
        // constructor.
        return !(serviceCode != null ? !serviceCode.equals(that.serviceCode) : that.serviceCode != null);

    }

    @Override
    public int hashCode() {
        return serviceCode != null ? serviceCode.hashCode() : 0;
    }

    @SuppressWarnings("unused")
    public enum AmexInterchangeDesignator {
        AVAILABLE_FOR_INTERNATIONAL_INTERCHANGE(1),
        CHIP_CARD(2),
        AVAILABLE_FOR_INTERCHANGE_ONLY_IN_COUNTRY_OF_ISSUE(5),
        NOT_AVAILABLE_FOR_GENERAL_INTERCHANGE(7),
        SYSTEM_TEST_CARD(9),
        UNKNOWN(-1);

        final int code;

        AmexInterchangeDesignator(int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(). A digit without a matching constant, such as 3, is logged and
         * mapped to UNKNOWN.
         */
        public static AmexInterchangeDesignator fromCode(int value) {
            for (AmexInterchangeDesignator interchangeDesignator : AmexInterchangeDesignator.values()) {
                if (interchangeDesignator.code == value) {
                    return interchangeDesignator;
                }
            }

            Log.w("AmexMagstripeServiceCode", "Unknown InterchangeDesignator: " + value);
            return UNKNOWN;
        }

    }

    @SuppressWarnings("unused")
    public enum AmexServiceRequirement {
        NO_RESTRICTIONS(1),
        NO_ATM_SERVICE(2),
        ATM_SERVICE_ONLY(3),
        NO_CASH_ADVANCE(10),
        NO_CASH_ADVANCE_OR_ATM_SERVICE(11),
        REQUIRES_POSITIVE_AUTHORIZATION_BY_ISSUER_OR_AGENT(20),
        UNKNOWN(-1);

        final int code;

        AmexServiceRequirement(int code) {
            this.code = code;
        }

        /**
         * Same lookup as for the designator. A requirement part of "-1" parses to -1 and matches
         * UNKNOWN directly, without the warning.
         */
        public static AmexServiceRequirement fromCode(int value) {
            for (AmexServiceRequirement serviceRequirement : AmexServiceRequirement.values()) {
                if (serviceRequirement.code == value) {
                    return serviceRequirement;
                }
            }

            Log.w("AmexMagstripeServiceCode", "Unknown ServiceRequirement: " + value);
            return UNKNOWN;
        }

    }

}
