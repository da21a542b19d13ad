/*
 * Singleton serializer for receipt line-item keys that uses each constant's getName value in place
 * of its Java name in both directions, and never consults the base class's table or Enum.valueOf.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.transactions.receipts.ReceiptLineItemKey;

import java.util.HashMap;
import java.util.Map;

public final class ReceiptLineItemKeySerializer extends EnumStringSerializer<ReceiptLineItemKey> {

    /**
     * Lookup from each getName value to its constant, built once by the constructor.
     */
    private static Map<String, ReceiptLineItemKey> reverseMap;

    private ReceiptLineItemKeySerializer() {
        super(ReceiptLineItemKey.class);
        populateMap();
    }

    public static ReceiptLineItemKeySerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public String serialize(final ReceiptLineItemKey key) {
        return key == null ? null : key.getName();
    }

    @Override
    public ReceiptLineItemKey deserialize(final String s) {
        if (s == null) {
            return getFallbackValue();
        }
        // Only strings present in reverseMap decode. A string equal to a constant's Java name but
        // not to its getName value falls back to UNKNOWN.
        if (reverseMap.containsKey(s)) {
            return reverseMap.get(s);
        }
        return getFallbackValue();
    }

    @Override
    protected ReceiptLineItemKey getFallbackValue() {
        return ReceiptLineItemKey.UNKNOWN;
    }

    private static void populateMap() {
        reverseMap = new HashMap<>(ReceiptLineItemKey.values().length);
        for (ReceiptLineItemKey key : ReceiptLineItemKey.values()) {
            // If two constants return the same getName value, the later one in values() order
            // replaces the earlier in the lookup.
            reverseMap.put(key.getName(), key);
        }
    }

    private static class LazyHolder {
        static final ReceiptLineItemKeySerializer INSTANCE = new ReceiptLineItemKeySerializer();
    }
}
