/*
 * Carries the customer's application choice back to the workflow as an action response that does
 * not change after construction.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * The application the customer chose from the ones the card offered.
 */
public class TransactionActionApplicationSelectionResponse extends TransactionActionResponse {

    /**
     * Stored as passed; the constructor does not reject null.
     */
    private final ApplicationInformation mApplicationInformation;

    public TransactionActionApplicationSelectionResponse(ApplicationInformation applicationInformation) {
        mApplicationInformation = applicationInformation;
    }

    public ApplicationInformation getApplicationInformation() {
        return mApplicationInformation;
    }
}
