/*
 * Holds a transaction's result code plus a user-facing and a developer-facing description, all
 * mutable. mergeWithStatusDetails overlays another details object onto this one, so status can be
 * refined step by step while earlier values survive wherever the newer source leaves a field null.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;

public class DefaultTransactionStatusDetails implements TransactionStatusDetails {

    private TransactionStatusDetailsCodes mCode;
    private String mDescription;
    private String mDeveloperDescription;

    public DefaultTransactionStatusDetails()
{
    // Starts from the NONE code and empty strings rather than nulls, so the getters return
    // non-null values until a setter or a merge replaces them.
    this(TransactionStatusDetailsCodes.NONE, "", "");
}

    public DefaultTransactionStatusDetails(TransactionStatusDetailsCodes code, String description, String developerDescription) {
        this.mCode = code;
        this.mDescription = description;
        this.mDeveloperDescription = developerDescription;
    }

    /**
     * A field is copied only when the incoming value is non-null, so null means "keep mine", while
     * an empty string does overwrite. A null argument throws NullPointerException at the first
     * getter call.
     */
    public void mergeWithStatusDetails(TransactionStatusDetails details) {
        if (details.getCode() != null) {
            this.mCode = details.getCode();
        }
        if (details.getDescription() != null) {
            this.mDescription = details.getDescription();
        }
        if (details.getDeveloperDescription() != null) {
            this.mDeveloperDescription = details.getDeveloperDescription();
        }
    }

    @Override
    public TransactionStatusDetailsCodes getCode() {
        return this.mCode;
    }

    @Override
    public String getDescription() {
        return this.mDescription;
    }

    @Override
    public String getDeveloperDescription() {
        return this.mDeveloperDescription;
    }

    public void setCode(TransactionStatusDetailsCodes code) {
        this.mCode = code;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setDeveloperDescription(String developerDescription) {
        this.mDeveloperDescription = developerDescription;
    }

    @Override
    public String toString() {
        // The descriptions are labelled mInfo and mDeveloperInfo here, not by their field names.
        return "DefaultTransactionStatusDetails{" +
                "mCode=" + mCode +
                ", mInfo='" + mDescription + '\'' +
                ", mDeveloperInfo='" + mDeveloperDescription + '\'' +
                '}';
    }
}
