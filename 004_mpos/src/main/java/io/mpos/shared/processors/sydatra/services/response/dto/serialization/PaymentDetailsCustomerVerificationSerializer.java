/*
 * Singleton serializer for customer-verification values that sends CUSTOMER_DEVICE as
 * "SHOPPER_DEVICE" and every other constant by its own name, and decodes null or unrecognised
 * strings to UNKNOWN.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.utils.BiMap;

public final class PaymentDetailsCustomerVerificationSerializer
        extends EnumStringSerializer<PaymentDetailsCustomerVerification> {

    /**
     * The constructor fills this static table, so it is null until LazyHolder creates the single
     * instance.
     */
    private static BiMap<PaymentDetailsCustomerVerification, String> distinctMappings;

    private PaymentDetailsCustomerVerificationSerializer() {
        super(PaymentDetailsCustomerVerification.class);
        populateMap();
    }

    public static PaymentDetailsCustomerVerificationSerializer getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    protected BiMap<PaymentDetailsCustomerVerification, String> getDistinctMappings() {
        return distinctMappings;
    }

    @Override
    protected PaymentDetailsCustomerVerification getFallbackValue() {
        return PaymentDetailsCustomerVerification.UNKNOWN;
    }

    private static void populateMap() {
        distinctMappings = new BiMap<>();
        // This works both ways: serialize(CUSTOMER_DEVICE) gives "SHOPPER_DEVICE" and
        // deserialize("SHOPPER_DEVICE") gives CUSTOMER_DEVICE, while
        // deserialize("CUSTOMER_DEVICE") still resolves through Enum.valueOf.
        distinctMappings.put(PaymentDetailsCustomerVerification.CUSTOMER_DEVICE, "SHOPPER_DEVICE");
    }

    private static class LazyHolder {
        static final PaymentDetailsCustomerVerificationSerializer INSTANCE = new PaymentDetailsCustomerVerificationSerializer();
    }
}
