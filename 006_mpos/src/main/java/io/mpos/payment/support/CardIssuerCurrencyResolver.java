/*
 * Derives a currency from the card issuer's country. The method reads the ARQC TLV data from the
 * payment details, finds the first issuer country code tag, and parses it as a number. It then
 * maps that ISO country number to a currency. When the tag is absent, the result is
 * Currency.UNKNOWN.
 */
package io.mpos.payment.support;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.CountryWrapper;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagIssuerCountryCode;
import io.mpos.transactions.Currency;

public class CardIssuerCurrencyResolver {

    public Currency resolveCurrency(PaymentDetails paymentDetails) {
        // The cast requires a DefaultPaymentDetails; any other PaymentDetails implementation
        // throws ClassCastException here.
        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) paymentDetails);
        TlvObject[] arqc = paymentDetailsIccWrapper.getDataArqc();

        PrimitiveTlv primitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(TagIssuerCountryCode.TAG_BYTES, arqc);

        if (primitiveTlv != null) {
            // The tag value is parsed as a decimal string; a non-numeric value throws
            // NumberFormatException rather than yielding UNKNOWN.
            int issuerCountryCode = Integer.parseInt(TagIssuerCountryCode.wrap(primitiveTlv).getValueAsString());
            return CountryWrapper.currencyForCountryIsoNumber(issuerCountryCode);
        }

        return Currency.UNKNOWN;
    }

}
