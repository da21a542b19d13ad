/*
 * Answers a customer identification request with a single flag, fixed at construction.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * Whether the merchant verified the customer's identity.
 */
public class TransactionActionCustomerIdentificationResponse extends TransactionActionResponse {

    /**
     * A primitive, so the answer is always true or false, never missing.
     */
    private final boolean mVerified;

    public TransactionActionCustomerIdentificationResponse(boolean verified) {
        mVerified = verified;
    }

    public boolean isVerified() {
        return mVerified;
    }
}
