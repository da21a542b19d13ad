/*
 * Maps the cardholder verification method results of an EMV transaction to the SDK's detailed
 * verification kinds. It first finds the tag among the TLV items and then reads its first byte.
 */
package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagCardholderVerificationMethodResults;

import java.util.List;

public final class EmvHelper {

	public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromArqc(List<TlvObject> tagsArray) {
		// Only the first primitive item with the CVM results tag is used; without one the result
		// is UNKNOWN.
		PrimitiveTlv tag = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderVerificationMethodResults.TAG_BYTES, tagsArray);

        if (tag != null) {
            // Wraps the found item so its value can be read as CVM results.
            TagCardholderVerificationMethodResults tcvm = TagCardholderVerificationMethodResults.wrap(tag);

            return getCustomerVerificationDetailedFromTag(tcvm);
        }

        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
	}

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromTag(TagCardholderVerificationMethodResults tag) {
        // Reads only the first value byte; an empty value throws ArrayIndexOutOfBoundsException.
        byte code = tag.getValue()[0];
        // clear bit 7 (0x40) so only the cvm code remains
        byte cvr = (byte)(code & ~0x40);

        // For example, 0x42 becomes 0x02 and gives PIN_ONLINE, and 0x5E becomes 0x1E and gives
        // SIGNATURE. Codes 0 and 0x1f both give NONE, and any code not listed gives UNKNOWN.
        switch(cvr) {
            case 0: // fail cvm processing
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            case 1: // plaintext pin
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
            case 2: // online pin
                return PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
            case 3: // plaintext pin and signature (paper)
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
            case 4: // enciphered pin
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
            case 5: // enciphered pin and signature (paper)
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
            case 0x1e: // signature
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            case 0x1f: // no cvm required
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            default: // reserved for other methods
                return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        }
    }

}
