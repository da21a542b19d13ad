/*
 * Maps a card scheme and a service-code string to the matching MagstripeServiceCode class:
 * AmexMagstripeServiceCode for American Express and DefaultMagstripeServiceCode for each other
 * listed scheme.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.core.magstripe.AmexMagstripeServiceCode;
import io.mpos.core.magstripe.DefaultMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;

public class MagstripeServiceCodeFactory {

    public static MagstripeServiceCode build(PaymentDetailsScheme scheme, String serviceCodeValue) {
        // A null value returns null before the scheme is looked at.
        if (serviceCodeValue == null) {
            return null;
        }

        MagstripeServiceCode code = null;

        switch (scheme) {
            case AMERICAN_EXPRESS:
                code = new AmexMagstripeServiceCode(serviceCodeValue);
                break;
            case UNKNOWN:
            case JCB:
            case MAESTRO:
            case VISA_ELECTRON:
            case UNION_PAY:
            case UNION_PAY_COMMON_DEBIT:
            case VISA_INTERLINK:
            case DISCOVER_COMMON_DEBIT:
            case VISA_COMMON_DEBIT:
            case MASTERCARD_COMMON_DEBIT:
            case GH_LINK:
            case DISCOVER:
            case DINERS:
            case VISA:
            case MASTERCARD:
                code = new DefaultMagstripeServiceCode(serviceCodeValue);
                break;
            // Schemes not listed, such as ALIPAY or CYBERSOURCE_TOKEN, return null, so callers
            // must allow a null code.
            default:
                break;
        }

        return code;
    }
}
