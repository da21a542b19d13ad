/*
 * Singleton serializer for transaction status detail codes whose wire strings reorder or shorten
 * many constant names. A static two-way table built at construction covers those cases; any other
 * constant is written by name, and null or unknown strings decode to UNKNOWN.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.utils.BiMap;

public final class TransactionStatusDetailsCodesSerializer
        extends EnumStringSerializer<TransactionStatusDetailsCodes> {

    /**
     * populateMap fills this when LazyHolder creates the single instance, and every serialize and
     * deserialize call reads it through getDistinctMappings.
     */
    private static BiMap<TransactionStatusDetailsCodes, String> distinctMappings;

    private TransactionStatusDetailsCodesSerializer() {
        super(TransactionStatusDetailsCodes.class);
        populateMap();
    }

    public static TransactionStatusDetailsCodesSerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected BiMap<TransactionStatusDetailsCodes, String> getDistinctMappings() {
        return distinctMappings;
    }

    @Override
    protected TransactionStatusDetailsCodes getFallbackValue() {
        return TransactionStatusDetailsCodes.UNKNOWN;
    }

    private static void populateMap() {
        distinctMappings = new BiMap<>();
        // Each entry pairs a constant with a string that differs from its name:
        // serialize(INITIALIZED_AT_SERVER) returns "INITIALIZED_SERVER", and deserializing that
        // string returns the constant.
        distinctMappings.put(TransactionStatusDetailsCodes.INITIALIZED_AT_SERVER, "INITIALIZED_SERVER");
        distinctMappings.put(TransactionStatusDetailsCodes.INITIALIZED_AT_PROCESSOR, "INITIALIZED_PROCESSOR");
        distinctMappings.put(TransactionStatusDetailsCodes.INITIALIZED_WITH_REPLACEMENT, "INITIALIZED_TRANSACTION_REPLACED");
        distinctMappings.put(TransactionStatusDetailsCodes.PENDING_AWAITING_FINALIZATION, "PENDING_WAITING_FOR_FINALIZATION");
        distinctMappings.put(TransactionStatusDetailsCodes.DECLINED_INVALID_TERMINAL_CONFIGURATION, "DECLINED_INVALID_TERMINAL_CONFIG");
        distinctMappings.put(TransactionStatusDetailsCodes.DECLINED_INVALID_SESSION_EXPIRED, "DECLINED_SESSION_EXPIRED");
        // In the processor error entries, PROCESSOR moves ahead of the condition;
        // ERROR_INVALID_PROCESSOR_NONCE, for example, is sent as "ERROR_PROCESSOR_INVALID_NONCE".
        // Decoding the constant's own name still works through Enum.valueOf.
        distinctMappings.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_FORMAT, "ERROR_PROCESSOR_INVALID_FORMAT");
        distinctMappings.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_STATUS, "ERROR_PROCESSOR_INVALID_STATUS");
        distinctMappings.put(TransactionStatusDetailsCodes.ERROR_MISSING_PROCESSOR_SESSION, "ERROR_PROCESSOR_MISSING_SESSION");
        distinctMappings.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_SESSION, "ERROR_PROCESSOR_INVALID_SESSION");
        distinctMappings.put(TransactionStatusDetailsCodes.ERROR_INVALID_PROCESSOR_NONCE, "ERROR_PROCESSOR_INVALID_NONCE");
    }

    private static class LazyHolder {
        static final TransactionStatusDetailsCodesSerializer INSTANCE = new TransactionStatusDetailsCodesSerializer();
    }
}
