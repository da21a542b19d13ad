/*
 * Typed access to a signature byte array and its type stored in the map returned by
 * DefaultPaymentDetails.getData(), under the two key constants. The wrapper keeps no state of its
 * own beyond the wrapped details, so every read and write goes through that map.
 */
package io.mpos.shared.paymentdetails;

public class PaymentDetailsSignatureWrapper {

    public enum SignatureType{
        UNKNOWN,
        DIGITAL,
        ON_RECEIPT
    };

    public static final String KEY_SIGNATURE = "signature_payment_details_wrapper_signature";
    public static final String KEY_SIGNATURE_TYPE = "signature_payment_details_wrapper_type";

    DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsSignatureWrapper(DefaultPaymentDetails details){
        if(details != null){
            wrappedDetails = details;
        }else {
            // A null argument is rejected here, so later getData() calls never start from a null
            // wrapper target.
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
    }

    public byte[] getSignature() {
        return (byte[]) this.wrappedDetails.getData().get(KEY_SIGNATURE);
    }

    public void setSignature(byte[] signature) {
        this.wrappedDetails.getData().put(KEY_SIGNATURE, signature);
    }

    /**
     * The type is stored as the enum constant name; an absent entry yields UNKNOWN, and a stored
     * string matching no constant makes valueOf throw IllegalArgumentException.
     */
    public SignatureType getType() {
        String witnessed = (String) this.wrappedDetails.getData().get(KEY_SIGNATURE_TYPE);
        if (witnessed != null) {
            return SignatureType.valueOf(witnessed);
        } else {
            return SignatureType.UNKNOWN;
        }
    }

    public void setType(SignatureType witnessed) {
        // Calls toString on the argument, so null is not accepted.
        this.wrappedDetails.getData().put(KEY_SIGNATURE_TYPE, witnessed.toString());
    }

    /**
     * Copies only meaningful values from the other wrapper: a type that is not UNKNOWN and a
     * signature that is not null. For example, a source with type DIGITAL and no signature sets
     * DIGITAL here and keeps the existing signature.
     */
    public void mergeWithPaymentDetailsSignatureWrapper(PaymentDetailsSignatureWrapper wrapper){
        if(wrapper == null){
            return;
        }
        if(wrapper.getType() != null && wrapper.getType() != SignatureType.UNKNOWN){
            this.setType(wrapper.getType());
        }
        if(wrapper.getSignature() != null){
            this.setSignature(wrapper.getSignature());
        }
    }
}
