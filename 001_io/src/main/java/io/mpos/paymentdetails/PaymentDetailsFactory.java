/*
 * Interface for creating payment details. Both overloads take a scheme, and the longer one also
 * takes the card source, the detailed customer verification and the transaction workflow type.
 */
package io.mpos.paymentdetails;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.transactions.TransactionWorkflowType;

/**
 * Creates empty payment details for a scheme.
 */
public interface PaymentDetailsFactory {

    PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme);

    PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source,
                                        PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed,
                                        TransactionWorkflowType workflowType);
}
