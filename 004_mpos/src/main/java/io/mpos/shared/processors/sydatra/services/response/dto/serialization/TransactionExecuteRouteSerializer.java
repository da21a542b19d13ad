/*
 * Singleton serializer for transaction execute routes that relies on the inherited default table
 * and constant names, and decodes null or unknown strings to UNKNOWN.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.shared.transactions.TransactionExecuteRoute;

public final class TransactionExecuteRouteSerializer extends EnumStringSerializer<TransactionExecuteRoute> {

    private TransactionExecuteRouteSerializer() {
        super(TransactionExecuteRoute.class);
    }

    /**
     * LazyHolder builds the instance on the first call.
     */
    public static TransactionExecuteRouteSerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected TransactionExecuteRoute getFallbackValue() {
        return TransactionExecuteRoute.UNKNOWN;
    }

    private static class LazyHolder {
        static final TransactionExecuteRouteSerializer INSTANCE = new TransactionExecuteRouteSerializer();
    }

}
