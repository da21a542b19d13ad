/*
 * Immutable query filter built through its Builder, which carries only an optional custom
 * identifier. A Builder with nothing set yields a null identifier, and equals is not overridden,
 * so filters compare by identity.
 */
package io.mpos.transactionprovider;

public class FilterParameters {

    private String mCustomIdentifier;

    private FilterParameters(Builder builder) {
        mCustomIdentifier = builder.customIdentifier;
    }

    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    public static class Builder {

        private String customIdentifier;

        public Builder() {

        }

        public Builder customIdentifier(String customIdentifier) {
            this.customIdentifier = customIdentifier;
            return this;
        }

        public FilterParameters build() {
            return new FilterParameters(this);
        }

    }

}
