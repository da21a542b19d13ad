/*
 * Finds the cardholder verification method results tag in a list of EMV TLV objects and maps the
 * method code in its first value byte to a verification outcome. A missing tag and codes outside
 * the handled set both map to UNKNOWN.
 */
package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagCardholderVerificationMethodResults;

import java.util.List;

import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.NONE;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
import static io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed.UNKNOWN;

public final class EmvHelper {
    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromArqc(List<TlvObject> tags) {
        // Only the first matching primitive tag is used; later duplicates are ignored.
        PrimitiveTlv tag = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderVerificationMethodResults.TAG_BYTES, tags);
        if (tag != null) {
            TagCardholderVerificationMethodResults cvmResultTag = TagCardholderVerificationMethodResults.wrap(tag);
            return getCustomerVerificationDetailedFromTag(cvmResultTag);
        } else {
            return UNKNOWN;
        }
    }

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromTag(TagCardholderVerificationMethodResults emvTagCvmResults) {
        // Assumes at least one value byte. Clearing 0x40 folds paired codes together: 0x42 becomes
        // 0x02 and maps to PIN_ONLINE, and 0x5E becomes 0x1E and maps to SIGNATURE. Bit 0x80 is
        // kept, so 0x82 stays a negative byte and falls to UNKNOWN.
        byte cvmCode = (byte) (emvTagCvmResults.getValue()[0] & ~(0x40)); //the 0x40 bit is ignored
        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed;
        switch (cvmCode) {
            case 0x00:
                customerVerificationDetailed = NONE;
                break;
            case 0x1E:
                customerVerificationDetailed = SIGNATURE;
                break;
            case 0x02:
                customerVerificationDetailed = PIN_ONLINE;
                break;
            case 0x1F:
                //---0x1F is treated the same as no verification
                customerVerificationDetailed = NONE;
                break;
            case 0x01:
                customerVerificationDetailed = PIN_OFFLINE_PLAINTEXT;
                break;
            case 0x03:
                customerVerificationDetailed = PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
                break;
            case 0x04:
                customerVerificationDetailed = PIN_OFFLINE_ENCIPHERED;
                break;
            case 0x05:
                customerVerificationDetailed = PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
                break;
            default:
                customerVerificationDetailed = UNKNOWN;
        }
        return customerVerificationDetailed;
    }
}
