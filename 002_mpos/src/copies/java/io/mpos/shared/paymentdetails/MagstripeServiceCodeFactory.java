/*
 * Chooses the service code class for a card scheme: American Express codes get
 * AmexMagstripeServiceCode, and the other listed schemes get DefaultMagstripeServiceCode.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.magstripe.AmexMagstripeServiceCode;
import io.mpos.magstripe.DefaultMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;

public class MagstripeServiceCodeFactory {
    /**
     * A null code returns null before the scheme is checked. A scheme missing from both groups
     * also returns null, and a null scheme throws NullPointerException at the switch.
     */
    public static MagstripeServiceCode build(PaymentDetailsScheme type, String code) {
        if (code == null) {
            return null;
        }
        MagstripeServiceCode result = null;
        switch (type) {
            case UNKNOWN:
            case MASTERCARD:
            case VISA:
            case MAESTRO:
            case VISA_ELECTRON:
            case UNION_PAY:
            case VISA_INTERLINK:
            case VISA_COMMON_DEBIT:
            case MASTERCARD_COMMON_DEBIT:
            case DISCOVER_COMMON_DEBIT:
            case DISCOVER:
            case JCB:
            case DINERS:
            case GH_LINK:
                result = new DefaultMagstripeServiceCode(code);
                break;
            case AMERICAN_EXPRESS:
                result = new AmexMagstripeServiceCode(code);
                break;
        }
        return result;
    }
}
