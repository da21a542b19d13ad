/*
 * Translates the first byte of the EMV cardholder verification method results tag into the SDK's
 * customer verification enums. One method gives a coarse result (signature, PIN, both or none);
 * the other gives a detailed one that separates plaintext, enciphered and online PIN. Both
 * switches clear bit 0x40 first, so for example 0x5E and 0x1E both read as signature.
 */
package io.mpos.shared.helper;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagCardholderVerificationMethodResults;

public final class EmvHelper {

    /**
     * The byte is widened with sign extension, so values with 0x80 set stay negative after masking
     * and fall to UNKNOWN. An empty value array throws ArrayIndexOutOfBoundsException.
     */
    public static PaymentDetailsCustomerVerification getPaymentDetailsCustomerVerificationFromTag(TagCardholderVerificationMethodResults tag) {
        // the CVM code is read without the 0x40 flag bit
        switch ((tag.getValue()[0]) & (~(1<<6))) {
            case 0x1E:
                return PaymentDetailsCustomerVerification.SIGNATURE;
            case 0x00:
            case 0x1F:
                return PaymentDetailsCustomerVerification.NONE;
            case 0x01:
            case 0x02:
            case 0x04:
                return PaymentDetailsCustomerVerification.PIN;
            case 0x03:
            case 0x05:
                return PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE;
            default:
                return PaymentDetailsCustomerVerification.UNKNOWN;
        }
    }

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromArqc(TlvObject[] tlvData){
        // Takes the first primitive item carrying the CVM results tag; if none is present the
        // result is UNKNOWN rather than an exception.
        PrimitiveTlv tlvCVR = (PrimitiveTlv) TLVHelper.findFirstPrimitiveItemInArray(TagCardholderVerificationMethodResults.TAG_BYTES, tlvData);
        if (tlvCVR != null){
            return getCustomerVerificationDetailedFromTag(TagCardholderVerificationMethodResults.wrap(tlvCVR));
        }
        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
    }

    /**
     * Same masking as above; 0x00 and 0x1F both map to NONE, and any code not listed, such as
     * 0x06, maps to UNKNOWN.
     */
    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromTag(TagCardholderVerificationMethodResults tag) {
        // the CVM code is read without the 0x40 flag bit
        switch ((tag.getValue()[0]) & (~(1<<6))) {
            // *** implemented values ***
            case 0x00:
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            case 0x01:
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
            case 0x02:
                return PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
            case 0x03:
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
            case 0x04:
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
            case 0x05:
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
            case 0x1E:
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            case 0x1F:
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            default:
                return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
    }

}
