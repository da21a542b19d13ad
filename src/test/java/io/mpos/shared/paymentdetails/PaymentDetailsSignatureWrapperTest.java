/*
 * signed wraps a fresh DefaultPaymentDetails and sets the type only when one is given. It always
 * sets the signature, including null. The test shows that a merge copies a type and signature that
 * are set on the other wrapper. Merging an unset wrapper, or null, leaves the earlier values in
 * place.
 */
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
    public void mergeTakesTheOtherDetailsSetValuesOnly() {
        PaymentDetailsSignatureWrapper target = signed(null, null);
        // With no type set, getType reports UNKNOWN rather than null.
        assertEquals(SignatureType.UNKNOWN, target.getType());
        target.mergeWithPaymentDetailsSignatureWrapper(signed(SignatureType.DIGITAL, new byte[]{1, 2}));
        assertEquals(SignatureType.DIGITAL, target.getType());
        assertArrayEquals(new byte[]{1, 2}, target.getSignature());

        // This wrapper has type UNKNOWN and a null signature, and neither replaces DIGITAL or the
        // bytes {1, 2}.
        target.mergeWithPaymentDetailsSignatureWrapper(signed(null, null));
        // A null argument is accepted without an exception and changes nothing.
        target.mergeWithPaymentDetailsSignatureWrapper(null);
        assertEquals(SignatureType.DIGITAL, target.getType());
        assertArrayEquals(new byte[]{1, 2}, target.getSignature());
    }
}
