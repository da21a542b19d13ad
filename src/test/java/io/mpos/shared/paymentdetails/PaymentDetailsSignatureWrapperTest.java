package io.mpos.shared.paymentdetails;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper.SignatureType;

import org.junit.Test;

/** A submitted signature, and whether it goes on the receipt, travel in the payment details. */
public class PaymentDetailsSignatureWrapperTest {

    private static PaymentDetailsSignatureWrapper signed(SignatureType type, byte[] signature) {
        PaymentDetailsSignatureWrapper wrapper = new PaymentDetailsSignatureWrapper(new DefaultPaymentDetails());
        if (type != null) {
            wrapper.setType(type);
        }
        wrapper.setSignature(signature);
        return wrapper;
    }

    @Test
    public void signatureIsKeptInTheDetailsAndMergedIntoOthers() {
        DefaultPaymentDetails details = new DefaultPaymentDetails();
        new PaymentDetailsSignatureWrapper(details).setType(SignatureType.ON_RECEIPT);
        assertEquals(SignatureType.ON_RECEIPT, new PaymentDetailsSignatureWrapper(details).getType());
        assertEquals(SignatureType.UNKNOWN, new PaymentDetailsSignatureWrapper(new DefaultPaymentDetails()).getType());

        PaymentDetailsSignatureWrapper target = signed(null, null);
        target.mergeWithPaymentDetailsSignatureWrapper(signed(SignatureType.DIGITAL, new byte[]{1, 2}));
        assertEquals(SignatureType.DIGITAL, target.getType());
        assertArrayEquals(new byte[]{1, 2}, target.getSignature());
    }

    @Test
    public void unsetValuesOfTheOtherDetailsDoNotOverwrite() {
        PaymentDetailsSignatureWrapper target = signed(SignatureType.DIGITAL, new byte[]{3});
        target.mergeWithPaymentDetailsSignatureWrapper(signed(null, null));
        target.mergeWithPaymentDetailsSignatureWrapper(null);
        assertEquals(SignatureType.DIGITAL, target.getType());
        assertArrayEquals(new byte[]{3}, target.getSignature());
    }
}
