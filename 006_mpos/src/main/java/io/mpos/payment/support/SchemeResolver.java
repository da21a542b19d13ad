/*
 * Picks the card scheme for a transaction from its magstripe masked account number and writes the
 * result back to the payment details. The first lookup passes true to CardHelper. If the options
 * disallow that scheme for the source, or reject co-branding for it, a second lookup passes false.
 * If that scheme is also disallowed, the result becomes UNKNOWN.
 */
package io.mpos.payment.support;

import io.mpos.emv.priority.ProcessingOptionsContainer;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.provider.CardHelper;
import io.mpos.transactions.Transaction;

public class SchemeResolver {

    public static PaymentDetailsScheme resolveScheme(ProcessingOptionsContainer pro, Transaction transaction) {
        // The transaction's payment details must be a DefaultPaymentDetails, or the cast throws.
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(paymentDetails);

        String maskedAccountNumber = magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber();

        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(maskedAccountNumber, true);

        if (!pro.isSchemeAllowed(scheme, paymentDetails.getSource())
                || !pro.supportsCoBranding(scheme, paymentDetails.getSource())) {

            scheme = CardHelper.schemeForAccountNumber(maskedAccountNumber, false);

            if (!pro.isSchemeAllowed(scheme, paymentDetails.getSource())) {
                scheme = PaymentDetailsScheme.UNKNOWN;
            }
        }

        // set scheme to payment details and magstripe information
        magstripeWrapper.setSchemeName(PaymentDetailsSchemesContainer.schemeNameForScheme(scheme));
        // The scheme name in the magstripe information and the scheme enum are both set from the
        // same value.
        paymentDetails.setScheme(scheme);

        return scheme;
    }

}
