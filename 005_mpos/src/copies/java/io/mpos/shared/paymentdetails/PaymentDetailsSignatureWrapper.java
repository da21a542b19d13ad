/*
 * Stores a signature and its type in the data map of a wrapped DefaultPaymentDetails under two
 * fixed keys, so values written through one wrapper are seen by any other over the same details.
 * The type is kept as its enum name string.
 */
package io.mpos.shared.paymentdetails;

public class PaymentDetailsSignatureWrapper {

    private final static String KEY_SIGNATURE_TYPE = "signature_payment_details_wrapper_type";
    private final static String KEY_SIGNATURE = "signature_payment_details_wrapper_signature";

    DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsSignatureWrapper(final DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }

        this.wrappedDetails = wrappedDetails;
    }

    public enum SignatureType {
        UNKNOWN, DIGITAL, ON_RECEIPT
    }

    public byte[] getSignature() {
        return (byte[]) wrappedDetails.getData().get(KEY_SIGNATURE);
    }

    public void setSignature(byte[] signature) {
        wrappedDetails.getData().put(KEY_SIGNATURE, signature);
    }

    /**
     * No stored name gives UNKNOWN; a stored name that is no SignatureType constant makes valueOf
     * throw IllegalArgumentException.
     */
    public SignatureType getType() {
        String typeName = (String) wrappedDetails.getData().get(KEY_SIGNATURE_TYPE);
        if (typeName != null) {
            return SignatureType.valueOf(typeName);
        }

        return SignatureType.UNKNOWN;
    }

    /**
     * type must not be null, since its name is taken with toString.
     */
    public void setType(SignatureType type) {
        wrappedDetails.getData().put(KEY_SIGNATURE_TYPE, type.toString());
    }

    public void mergeWithPaymentDetailsSignatureWrapper(PaymentDetailsSignatureWrapper otherWrapper) {
        if (otherWrapper == null) {
            return;
        }

        // getType never returns null, so the stored type name is checked. A missing type on the
        // other wrapper leaves this type as it is.
        if (otherWrapper.wrappedDetails.getData().get(KEY_SIGNATURE_TYPE) != null) {
            setType(otherWrapper.getType());
        }

        // A non-null signature from the other wrapper replaces this one; null leaves it.
        if (otherWrapper.getSignature() != null) {
            setSignature(otherWrapper.getSignature());
        }
    }
}
