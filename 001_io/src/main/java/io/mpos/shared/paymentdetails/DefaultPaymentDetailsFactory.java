/*
 * Builds DefaultPaymentDetails in three ways: from the scheme alone, from the scheme with its
 * source and verification, or from those plus a workflow type. The four-argument form reuses the
 * same constructor as the three-argument one and then sets the workflow type, so the two differ
 * only in that field.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.TransactionWorkflowType;

/**
 * Creates {@link DefaultPaymentDetails}.
 */
public class DefaultPaymentDetailsFactory implements PaymentDetailsFactory {

    /**
     * Source and verification stay UNKNOWN.
     */
    @Override
    public PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme) {
        // The no-argument constructor is used, so the scheme is the only value set afterwards.
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setScheme(scheme);
        return paymentDetails;
    }

    public PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source,
                                               PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        // The three values go straight to the constructor; the workflow type is whatever that
        // constructor leaves.
        return new DefaultPaymentDetails(scheme, source, customerVerificationDetailed);
    }

    @Override
    public PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source,
                                               PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed,
                                               TransactionWorkflowType workflowType) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails(scheme, source, customerVerificationDetailed);
        // Set after construction because the constructor takes no workflow type.
        paymentDetails.setWorkflowType(workflowType);
        return paymentDetails;
    }
}
