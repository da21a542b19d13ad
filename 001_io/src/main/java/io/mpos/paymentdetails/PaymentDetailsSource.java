/*
 * Names where payment details came from; isEmv groups ICC, NFC_ICC and NFC_MAGSTRIPE, isMagstripe
 * only the two MAGNETIC_STRIPE constants, and the rest answer false to both.
 */
package io.mpos.paymentdetails;

public enum PaymentDetailsSource {

    UNKNOWN,

    ICC,

    MAGNETIC_STRIPE,

    MAGNETIC_STRIPE_FALLBACK,

    MANUAL,

    NFC_ICC,

    NFC_MAGSTRIPE,

    
    BARCODE,
    
    
    QR_CODE;
    

	public final boolean isEmv() {
		switch (this) {
		case ICC:
		case NFC_ICC:
		case NFC_MAGSTRIPE:
			return true;
		default:
			return false;
		}
	}
	
	public final boolean isMagstripe() {
		switch (this) {
		case MAGNETIC_STRIPE:
		case MAGNETIC_STRIPE_FALLBACK:
			return true;
		default:
			return false;
		}
	}
}
