/*
 * Carries a transaction query's custom identifier between the SDK's FilterParameters and the
 * bridge message model. The FilterParameters constructor copies the identifier out of an SDK
 * object, and asSdkFilterParameters builds a new SDK object from it. The no-argument constructor
 * leaves the identifier null until setCustomIdentifier is called.
 */
package io.sydatra.payserver.bridge.model.message.request.querytransactions;

import io.mpos.transactionprovider.FilterParameters;

/**
 * Bridge-side copy of the SDK filter parameters of a transaction query.
 */
public class QueryTransactionsRequestFilterParameters {
    private String customIdentifier;

    public QueryTransactionsRequestFilterParameters() {
    }

    /**
     * A null filter gives empty filter parameters.
     */
    public QueryTransactionsRequestFilterParameters(FilterParameters filterParameters) {
        if (filterParameters != null) {
            this.customIdentifier = filterParameters.getCustomIdentifier();
        }
    }

    /**
     * Each call builds a new SDK object with only customIdentifier set. A null identifier is
     * passed to the builder unchanged.
     */
    public FilterParameters asSdkFilterParameters() {
        return new FilterParameters.Builder()
                .customIdentifier(customIdentifier)
                .build();
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    @Override
    public String toString() {
        // The identifier is printed in quotes, so a null identifier prints as 'null'.
        return "QueryTransactionsRequestFilterParameters{" +
                "customIdentifier='" + customIdentifier + '\'' +
                '}';
    }
}
