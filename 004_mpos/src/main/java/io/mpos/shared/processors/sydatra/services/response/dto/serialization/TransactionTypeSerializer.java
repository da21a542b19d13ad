package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.transactions.TransactionType;

/**
 * Transaction types go on the wire under their constant names; an unknown string reads as UNKNOWN.
 */
public final class TransactionTypeSerializer extends EnumStringSerializer<TransactionType> {

    private TransactionTypeSerializer() {
        super(TransactionType.class);
    }

    public static TransactionTypeSerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected TransactionType getFallbackValue() {
        return TransactionType.UNKNOWN;
    }

    private static class LazyHolder {
        static final TransactionTypeSerializer INSTANCE = new TransactionTypeSerializer();
    }
}
