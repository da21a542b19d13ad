/*
 * Turns a service-code string into a MagstripeServiceCode object whose class depends on the card
 * scheme; MagstripeInformation calls it from both of its constructors that take arguments.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.internal.paymentdetails.AmexMagstripeServiceCode;
import io.mpos.internal.paymentdetails.DefaultMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;

public class MagstripeServiceCodeFactory {
    /**
     * Returns null when serviceCodeData is null, before the scheme is examined, so a null scheme
     * is accepted in that case. Otherwise American Express gets an AmexMagstripeServiceCode, and
     * each other named scheme gets a DefaultMagstripeServiceCode built from the same string. A
     * null scheme with non-null data throws NullPointerException from the switch.
     */
    public static MagstripeServiceCode build(PaymentDetailsScheme scheme, String serviceCodeData) {
        if (serviceCodeData == null) {
            return null;
        }
        // Stays null for any scheme constant the switch does not name.
        MagstripeServiceCode result = null;

        switch (scheme) {
            case VISA:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case VISA_ELECTRON:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case MASTERCARD:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case MAESTRO:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case AMERICAN_EXPRESS:
                result = new AmexMagstripeServiceCode(serviceCodeData);
                break;
            case DINERS:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case DISCOVER:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case JCB:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case UNION_PAY:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case VISA_INTERLINK:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case DISCOVER_COMMON_DEBIT:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case MASTERCARD_COMMON_DEBIT:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case VISA_COMMON_DEBIT:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case GH_LINK:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
            case UNKNOWN:
                result = new DefaultMagstripeServiceCode(serviceCodeData);
                break;
        }
        return result;
    }

}
