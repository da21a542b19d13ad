/*
 * Wraps the customer's account-type choice in an action response that cannot change after
 * construction.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

/**
 * The account type (credit or debit) the customer chose.
 */
public class TransactionActionCreditDebitSelectionResponse extends TransactionActionResponse {

    public enum Type {
        CREDIT,
        DEBIT
    }

    /**
     * No null check; a null type is stored as given.
     */
    private final Type mType;

    public TransactionActionCreditDebitSelectionResponse(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
