/*
 * Copies data from an EMV TLV list into payment-detail objects by delegating to the generic EMV
 * extractor and to parsers on the VIPA handler chain. Instances hold no state, so one extractor
 * can be shared between users.
 */
package io.mpos.accessories.vipa.helpers;

import io.mpos.accessories.vipa.VipaAccessoryHandlerChain;
import io.mpos.shared.helper.EmvHelper;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.specs.helper.GenericEmvExtractor;

import java.util.List;

public class EmvDataExtractor {
    /**
     * Runs the generic extraction before the VIPA-specific fill on the same IccInformation, so
     * this order decides which source is applied last.
     */
    public void extractIccInformation(IccInformation iccInformation, List tlvList) {
        GenericEmvExtractor.extractGenericDataToIccInformation(iccInformation, tlvList);
        VipaAccessoryHandlerChain.fillIccInformation(iccInformation, tlvList);
    }

    public void extractIccWrapper(PaymentDetailsIccWrapper iccWrapper, List tlvList) {
        GenericEmvExtractor.extractGenericDataToIccWrapper(iccWrapper, tlvList);
    }

    /**
     * Prefers the customer verification that the handler chain parses from the TLV list. Only when
     * that yields UNKNOWN does it fall back to deriving one from the ARQC data in the same list.
     * The fallback's result is set unconditionally.
     */
    public void applyCustomerVerification(DefaultPaymentDetails paymentDetails, List tlvList) {
        PaymentDetailsCustomerVerificationDetailed customerVerification = VipaAccessoryHandlerChain.parseCustomerVerification(tlvList);
        if (customerVerification != PaymentDetailsCustomerVerificationDetailed.UNKNOWN) {
            paymentDetails.setCustomerVerificationDetailed(customerVerification);
        } else {
            paymentDetails.setCustomerVerificationDetailed(EmvHelper.getCustomerVerificationDetailedFromArqc(tlvList));
        }
    }
}
