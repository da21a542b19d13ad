package io.mpos.paymentdetails;

/**
 * Lists the possible payment details' sources as one of the following.
 */
public enum PaymentDetailsSource {
    /**
     * The source was unknown when the payment details were generated.
     */
    UNKNOWN,

    /**
     * Payment Details are sourced from an ICC payment.
     */
    ICC,

    /**
     * Payment Details are sourced from a Magnetic Stripe payment.
     */
    MAGNETIC_STRIPE,

    /**
     * Payment Details are sourced from a Magnetic Stripe Fallback payment.
     */
    MAGNETIC_STRIPE_FALLBACK,

    /**
     * Payment Details are sourced manually.
     */
    MANUAL,

    /**
     * Payment Details are sourced from an NFC/ICC payment.
     */
    NFC_ICC,

    /**
     * Payment Details are sourced from a NFC/Magnetic Stripe payment.
     */
    NFC_MAGSTRIPE,

    /**
     * Payment Details are sourced from a barcode
     */
    BARCODE,

    /**
     * Payment Details are sourced from a qrCode
     */
    QR_CODE;

    /**
     * True only for the two contactless sources. Every other value, including any added later,
     * reaches default and returns false.
     */
    public boolean isNfc() {
        switch (this) {
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                return true;
            case BARCODE:
            case ICC:
            case MANUAL:
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
            case UNKNOWN:
            case QR_CODE:
            default:
                return false;
        }
    }

    /**
     * Both contactless sources count as EMV, including NFC_MAGSTRIPE, together with contact ICC.
     */
    public boolean isEmv() {
        switch (this) {
            case NFC_ICC:
            case NFC_MAGSTRIPE:
            case ICC:
                return true;
            case BARCODE:
            case UNKNOWN:
            case MANUAL:
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
            case QR_CODE:
            default:
                return false;
        }
    }

    /**
     * Only contact stripe reads, including fallback, count here. NFC_MAGSTRIPE returns false even
     * though it is a stripe-style read.
     */
    public boolean isMagstripe() {
        switch (this) {
            case NFC_ICC:
            case NFC_MAGSTRIPE:
            case ICC:
            case MANUAL:
            case UNKNOWN:
            case BARCODE:
            case QR_CODE:
                return false;
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                return true;
            default:
                return false;
        }
    }
}
