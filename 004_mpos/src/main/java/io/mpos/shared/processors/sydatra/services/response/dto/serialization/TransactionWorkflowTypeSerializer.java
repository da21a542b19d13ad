package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.transactions.TransactionWorkflowType;

/**
 * Transaction workflow types go on the wire under their constant names; an unknown string reads as UNKNOWN.
 */
public final class TransactionWorkflowTypeSerializer extends EnumStringSerializer<TransactionWorkflowType> {

    private TransactionWorkflowTypeSerializer() {
        super(TransactionWorkflowType.class);
    }

    public static TransactionWorkflowTypeSerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected TransactionWorkflowType getFallbackValue() {
        return TransactionWorkflowType.UNKNOWN;
    }

    private static class LazyHolder {
        static final TransactionWorkflowTypeSerializer INSTANCE = new TransactionWorkflowTypeSerializer();
    }
}
