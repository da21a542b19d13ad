/*
 * Singleton serializer for payment-details sources that writes the two magnetic-stripe constants
 * under shortened strings and all others by name, and decodes null or unknown strings to UNKNOWN.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.utils.BiMap;

public final class PaymentDetailsSourceSerializer extends EnumStringSerializer<PaymentDetailsSource> {

    private static BiMap<PaymentDetailsSource, String> distinctMappings;

    private PaymentDetailsSourceSerializer() {
        super(PaymentDetailsSource.class);
        // populateMap writes the static table, so it has to run before any serialize or
        // deserialize call; building the only instance here, inside LazyHolder, ensures that
        // order.
        populateMap();
    }

    public static PaymentDetailsSourceSerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected BiMap<PaymentDetailsSource, String> getDistinctMappings() {
        return distinctMappings;
    }

    @Override
    protected PaymentDetailsSource getFallbackValue() {
        return PaymentDetailsSource.UNKNOWN;
    }

    private static void populateMap() {
        distinctMappings = new BiMap<>();
        distinctMappings.put(PaymentDetailsSource.MAGNETIC_STRIPE, "MAGSTRIPE");
        // For example, deserialize("MAGSTRIPE_AS_FALLBACK") returns MAGNETIC_STRIPE_FALLBACK,
        // while "MAGSTRIPE" alone returns MAGNETIC_STRIPE.
        distinctMappings.put(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK, "MAGSTRIPE_AS_FALLBACK");
    }

    private static class LazyHolder {
        static final PaymentDetailsSourceSerializer INSTANCE = new PaymentDetailsSourceSerializer();
    }

}
