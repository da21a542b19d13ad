/*
 * Builds one merchant-details object with a fixed shop name, address, contact and an empty
 * additional-information field. It also sets a map from four card schemes to acquirer identifier
 * strings, and each call returns a new object.
 */
package io.mpos.mock.support;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.configuration.MerchantDetails;

import java.util.HashMap;
import java.util.Map;

public final class MockMerchantDetailsFactory {

    public MerchantDetails createMerchantDetails(){
        MerchantDetails merchantDetails = new MerchantDetails();
        merchantDetails.setPublicName("Sample Shop");
        merchantDetails.setAddress("Musterstrasse 1");
        merchantDetails.setZip("80000");
        merchantDetails.setCity("Munich");
        merchantDetails.setCountry("Germany");
        merchantDetails.setContact("+49 123 456 78");
        merchantDetails.setAdditionalInformation("");

        // Schemes other than the four put below get no acquirer identifier entry, and the HashMap
        // keeps no order among the entries.
        Map<PaymentDetailsScheme, String> acquirerIdentifiers = new HashMap<>();
        acquirerIdentifiers.put(PaymentDetailsScheme.VISA, "10000123");
        acquirerIdentifiers.put(PaymentDetailsScheme.VISA_ELECTRON, "10000124");
        acquirerIdentifiers.put(PaymentDetailsScheme.MASTERCARD, "10000125");
        acquirerIdentifiers.put(PaymentDetailsScheme.MAESTRO, "10000126");
        merchantDetails.setAcquirerIdentifiers(acquirerIdentifiers);
        return merchantDetails;
    }
}
