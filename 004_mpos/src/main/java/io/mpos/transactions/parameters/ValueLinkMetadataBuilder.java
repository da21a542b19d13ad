package io.mpos.transactions.parameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Builder for ValueLink metadata
 *
 * <pre><code>
 * final Map<String, String> metadata = new ValueLinkMetadataBuilder()
 *         .transactionPostalCode("12345")
 *         .addUser1("custom value")
 *         .build();
 * </code></pre>
 */
public class ValueLinkMetadataBuilder {
    /**
     * Keys are fixed strings. Calling a setter again overwrites the earlier value for that key,
     * and null values are stored.
     */
    private final Map<String, String> map = new HashMap<>();

    /**
     * Set user1 value
     *
     * @param user1 custom value
     */
    public ValueLinkMetadataBuilder addUser1(String user1) {
        map.put("user1", user1);
        return this;
    }

    /**
     * Set user2 value
     *
     * @param user2 custom value
     */
    public ValueLinkMetadataBuilder addUser2(String user2) {
        map.put("user2", user2);
        return this;
    }

    /**
     * Set transactionPostalCode
     *
     * @param transactionPostalCode postal code
     */
    public ValueLinkMetadataBuilder transactionPostalCode(String transactionPostalCode) {
        map.put("transactionPostalCode", transactionPostalCode);
        return this;
    }

    /**
     * Sets clerkId
     *
     * @param clerkId id
     */
    public ValueLinkMetadataBuilder clerkId(String clerkId) {
        map.put("clerkId", clerkId);
        return this;
    }

    /**
     * Builds a map
     *
     * @return Map containing all the values
     */
    public Map<String, String> build() {
        // Returns the builder's own map, not a copy, so setter calls after build() change the map
        // already returned.
        return map;
    }
}
